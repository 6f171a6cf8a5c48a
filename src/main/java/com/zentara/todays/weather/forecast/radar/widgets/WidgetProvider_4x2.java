/*
 * Drives a 4x2 home-screen weather widget. updateAppWidget resolves the widget's saved address; if
 * none resolves it pushes placeholder views, otherwise it starts a background load keyed by the
 * address's coordinates. When the load finishes, bindWeather fills in clock, date, place,
 * conditions, temperatures, rain chance and humidity, wires the click intents, and pushes a full
 * update. refreshWidget only swaps the static refresh icon for its animation through a partial
 * update. navigator, timeFormat, temperatureUnit and addressCount are read here but not declared
 * in this class.
 */
package com.zentara.todays.weather.forecast.radar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.activities.SettingActivity;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherIconMapper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x2 extends BaseWidgetProvider {

  /**
   * Holds only the most recently started load. A load for a different widget id replaces it here
   * without being cancelled, so only a repeat update for the same widget cancels its predecessor.
   */
  private WeatherLoadTask loadTask = null;

  /**
   * Captures everything bindWeather needs, so the fetched result can be bound after the fetch
   * completes. doInBackground runs the fetch off the main thread, and onPostExecute delivers the
   * result on the main thread, where RemoteViews are pushed.
   */
  private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {

    private final Context context;
    private final AppWidgetManager manager;
    private final int widgetId;
    private final RemoteViews views;
    private final Address address;
    private final String key;


    public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String key) {
      this.context = context;
      this.manager = manager;
      this.widgetId = widgetId;
      this.views = views;
      this.address = address;
      this.key = key;
    }

    @Override
    protected WeatherEntity doInBackground(String... params) {
      return fetchWeather(params);
    }

    @Override
    protected void onPostExecute(WeatherEntity weather) {
      deliverWeather(weather);
    }


    /**
     * The varargs are ignored; the lookup depends only on the location key given to the
     * constructor. A null result is handled by the no-data branch of bindWeather.
     */
    protected WeatherEntity fetchWeather(String... params) {
      return navigator.getWeatherData(context, key);
    }

    protected void deliverWeather(WeatherEntity weather) {
      bindWeather(context, manager, widgetId, views, address, key, weather);
    }
  }

  @Override
  public int getRowCount() {
    return 2;
  }

  /**
   * The first matching height check wins, so the checks must stay in this order. If none holds,
   * the plain 4x2 layout is used.
   */
  public int getLayoutId(Context context) {
    int layoutId = R.layout.view_widget_4x2;
    if (isAboveMaxHeight(context)) {
      layoutId = R.layout.view_widget_4x2_note8;
    } else if (isAboveMinHeight(context)) {
      layoutId = R.layout.view_widget_4x2_s8;
    } else if (shouldUseSmallLayout(context)) {
      layoutId = R.layout.view_widget_4x2_hl;
    }
    return layoutId;
  }

  @Override
  public Class getReceiverClass() {
    return WidgetProvider_4x2.class;
  }

  @Override
  public void refreshWidget(Context context, int widgetId) {
    // A partial update merges only these visibility changes into the widget already on screen, so
    // texts and images set by earlier full updates stay untouched.
    RemoteViews updateViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
    // While the widget is flagged as loading, the animated icon replaces the tappable refresh
    // button; otherwise the reverse.
    if (WidgetPrefs.isLoading(widgetId)) {
      updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    } else {
      updateViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
      updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
    }
    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, updateViews);
  }

  @Override
  public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
    // The helper is created on first use and then reused by later updates through the same
    // provider instance.
    if (navigator == null) {
      navigator = new WidgetAddressHelper();
    }

    int address_pos = WidgetPrefs.loadWidgetAddressPosition(context, widgetId);
    Address address = navigator.resolveAddress(context, address_pos, widgetId);

    // This instance is discarded when no address resolves; otherwise it is handed to the load task
    // and filled in by bindWeather.
    RemoteViews updateViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
    if (address == null) {
      // The placeholder always uses the base 4x2 layout, whatever getLayoutId would pick.
      updateViews = buildPlaceholderViews(context, widgetId);
      appWidgetManager.updateAppWidget(widgetId, updateViews);
    } else {

      // The same coordinate key selects the cached weather and is checked in bindWeather against
      // keys already being fetched.
      String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
      // cancel a load still running from an earlier update
      if (loadTask != null && loadTask.widgetId == widgetId) {
        // With AsyncTask, a cancelled task gets onCancelled instead of onPostExecute, so a stale
        // result is never bound over a newer one.
        loadTask.cancel(true);
      }
      loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, updateViews, address, key);
      // The argument is a dummy; fetchWeather does not read it.
      loadTask.execute("");
    }

  }

  private void bindWeather(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews updateViews, Address address, String key, WeatherEntity weather) {
    int tz = 0;
    boolean requested = false;
    // The device-time clock is written first as a fallback and is overwritten below when weather
    // data exists. In 12h mode the AM/PM marker goes into its own field.
    updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
    updateViews.setTextViewText(R.id.tv_widget_hour_type, "");
    if (timeFormat.equals("12h")) {
      updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
      updateViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
    }

    // The date starts in the device zone and is replaced with the forecast location's zone once
    // weather is present.
    updateViews.setTextViewText(R.id.tv_widget_date, getDateHeader(context, TimeZone.getDefault().getID()));
    updateViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
    updateViews.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));
    if (weather != null) {
      try {
        // The reported offset is in hours and is converted to milliseconds, e.g. "5.5" gives
        // 19,800,000. That value survives only if the zone lookup below throws; if the parse
        // itself throws, tz stays 0.
        tz = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        // The device's own location uses the device zone, and other places use the zone id sent
        // with the weather. In both cases the offset is the raw offset plus DST savings when DST
        // is in effect now, e.g. +1h raw during summer time gives 7,200,000 ms. An unknown zone id
        // resolves to GMT, giving 0.
        if (address.isCurrentAddress) {
          TimeZone timeZone = TimeZone.getDefault();
          tz = timeZone.getRawOffset();
          if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
            tz += timeZone.getDSTSavings();
          }
        } else {
          TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
          tz = timeZone.getRawOffset();
          if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
            tz += timeZone.getDSTSavings();
          }
        }
      } catch (Exception e) {
        DebugLog.loge(e);
      }
      updateViews.setTextViewText(R.id.tv_widget_date, getDateHeader(context, weather.getTimezone()));
      updateViews.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(tz, "HH:mm"));
      updateViews.setTextViewText(R.id.tv_widget_hour_type, "");
      if (timeFormat.equals("12h")) {
        updateViews.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(tz, "hh:mm"));
        updateViews.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatNow(tz, "a"));
      }
      updateViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
      updateViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
      updateViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
      updateViews.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(weather.getCurrently().getIcon()));
      // Weather temperatures are handled as Fahrenheit. For Celsius they are rounded to whole
      // degrees first, converted, then rounded again. Max and min are shown only in the small
      // layout and are read from the first daily entry, so that list must not be empty.
      if (temperatureUnit.equals("C")) {
        updateViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
        updateViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
        if (shouldUseSmallLayout(context)) {
          updateViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
          updateViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
        }
      } else {
        updateViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
        updateViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
        if (shouldUseSmallLayout(context)) {
          updateViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())));
          updateViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())));
        }
      }
      updateViews.setImageViewBitmap(R.id.iv_background_widget, null);
      // Builds text like "(Rain) 50%", or " 50%" when the precipitation type is unknown. The
      // probability is a fraction string: "0.5" gives 50 after truncation, and a null or
      // unparsable value shows 0.
      StringBuilder stringBuilder = new StringBuilder();
      if (!WeatherUtils.isPrecipTypeUnknown(context, weather.getCurrently().getPrecipType())) {
        stringBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, weather.getCurrently().getPrecipType())).append(")");
      }
      try {
        stringBuilder.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        stringBuilder.append(" ").append(0);
      }
      stringBuilder.append("%");
      updateViews.setTextViewText(R.id.tv_widget_chance_of_rain, stringBuilder.toString());
      // Humidity is a fraction scaled and rounded to a percentage, e.g. 0.63 gives "63%".
      updateViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
      // Data older than 30 minutes (1,800,000 ms) stays on screen while a refresh is requested,
      // but only when a network connection exists.
      if (System.currentTimeMillis() - weather.getUpdatedTime() >= (30 * 60 * 1000)) {
        if (UtilsLib.isNetworkConnect(context)) {
          requestWidgetRefresh(context, address);
        }
      }
    } else {
      // With no cached data, a refresh is requested only if this key is not already being fetched
      // and the device is online. The requested flag forces the loading animation further down.
      if (!WidgetPrefs.fetchingAddressKeys.contains(key)) {
        if (UtilsLib.isNetworkConnect(context)) {
          requestWidgetRefresh(context, address);
          requested = true;
        }
      }
      updateViews.setTextViewText(R.id.tv_widget_address_name, "--");
      updateViews.setTextViewText(R.id.tv_widget_summary, "--");
      updateViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
      updateViews.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));
      updateViews.setTextViewText(R.id.tv_widget_temperature, "--");
      updateViews.setTextViewText(R.id.tv_widget_temp_unit, "");
    }

    PendingIntent nextIntent = createActionIntent(context, widgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
    PendingIntent previousIntent = createActionIntent(context, widgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
    PendingIntent refreshIntent = createActionIntent(context, widgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
    updateViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
    updateViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
    updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
    // The animated icon gets its own click intent, separate from the refresh action, built with
    // the constant id 11 rather than the widget id.
    PendingIntent fakeIntent = createActionIntent(context, 11, "fake");
    updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

    // The previous/next arrows appear only when more than one address is available to cycle
    // through.
    if (addressCount <= 1) {
      updateViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
      updateViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
    } else {
      updateViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
      updateViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
    }

    if (WidgetPrefs.isLoading(widgetId)) {
      updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    } else {
      updateViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
      updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
    }

    // Applied after the loading-flag check, so a refresh requested in this pass shows the
    // animation immediately, whatever the flag says.
    if (requested) {
      updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    }


    // Using the widget id as the action makes each widget's intent distinct under
    // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, this stops one widget's
    // extras from overwriting another's pending intent.
    Intent configIntent = new Intent(context, SettingActivity.class);
    configIntent.setAction(String.valueOf(widgetId));
    configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
    int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    configIntent.setFlags(flag);
    PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    updateViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

    // A full update replaces all widget content with these views, unlike the partial update in
    // refreshWidget.
    appWidgetManager.updateAppWidget(widgetId, updateViews);
  }

  /**
   * Shown when no address resolves: dashes for the values, a fixed cloudy icon, and device-time
   * clock and date. In 12h mode the time and AM/PM go into the hour field as one string, e.g.
   * "03:45 PM", unlike the split fields used in bindWeather.
   */
  public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
    RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
    updateViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateHelper.formatDate(context, System.currentTimeMillis()));
    updateViews.setTextViewText(R.id.tv_widget_hour_type, "");
    updateViews.setTextViewText(R.id.tv_widget_temp_unit, "");
    updateViews.setTextViewText(R.id.tv_widget_address_name, "--");
    updateViews.setTextViewText(R.id.tv_widget_temperature, "--");
    updateViews.setTextViewText(R.id.tv_widget_summary, "--");
    updateViews.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
    if (timeFormat.equals("12h")) {
      updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
    } else {
      updateViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
    }
    Intent configIntent = new Intent(context, SettingActivity.class);
    configIntent.setAction(String.valueOf(widgetId));
    // Unlike bindWeather, which passes the address text, this tap target passes the widget id and
    // omits FLAG_ACTIVITY_CLEAR_TASK.
    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    configIntent.setFlags(flag);
    PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    updateViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
    return updateViews;
  }

}
