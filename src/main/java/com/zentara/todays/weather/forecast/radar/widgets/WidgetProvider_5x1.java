/*
 * Drives a one-row, five-column home-screen weather widget. updateAppWidget looks up the address
 * saved for the widget. If there is none, it shows placeholder views. Otherwise it starts a
 * WeatherLoadTask, which loads weather data off the main thread and hands it to bindWeatherViews
 * to fill the RemoteViews and push them. refreshWidget only swaps the refresh icon and its
 * animation, using the per-widget loading flag in WidgetPrefs. The provider also reads fields
 * inherited from BaseWidgetProvider: navigator, timeFormat, temperatureUnit and addressCount.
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

public class WidgetProvider_5x1 extends BaseWidgetProvider {
    /**
     * Holds the task most recently started by this provider instance; a running task for a
     * different widget is just dropped from this field, not cancelled.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getReceiverClass() {
        return WidgetProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run in order and the first match wins, so a screen that passes both height checks
     * gets the note8 layout; if none match, the default view_widget_5x1 is used.
     */
    public int getLayoutId(Context context) {
        int layout = R.layout.view_widget_5x1;
        if (isAboveMaxHeight(context)) {
            layout = R.layout.view_widget_5x1_note8;
        } else if (isAboveMinHeight(context)) {
            layout = R.layout.view_widget_5x1_s8;
        } else if (shouldUseSmallLayout(context)) {
            layout = R.layout.view_widget_5x1_hl;
        }
        return layout;
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        // Only the two refresh icons are set, and partiallyUpdateAppWidget merges them into what
        // is already shown, so the weather content stays on screen.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPrefs.isLoading(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rv);
    }


    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {

        // The address helper is created lazily on first update and then reused for the address
        // lookup and by the load task.
        if (navigator == null)
            navigator = new WidgetAddressHelper();
        // The saved position picks which of the user's addresses this widget currently shows; the
        // next/previous buttons step through them.
        int addressIndex = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context,
                addressIndex, appWidgetId);
        // These views are built here but stay empty until the task's onPostExecute fills and
        // applies them.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // The placeholder is applied at once, and no load task is started when no address
            // resolves.
            RemoteViews rv = buildPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        } else {
            // The key built from latitude and longitude is what the loader fetches by and what the
            // in-progress fetch set is checked against.
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // Only one load runs per widget; a newer update cancels the older task so a
            // stale result cannot overwrite the widget.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address,
                    location);
            // The argument is ignored; doInBackground reads only the fields captured in the
            // constructor.
            loadTask.execute("");
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weatherData) {
        boolean fetch = false;
        // Device-local time and date are set first as defaults, and are overwritten below when
        // weather data is present.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),
                "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12-hour mode the digits and the AM/PM marker go into separate text views.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),
                    "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(),
                    "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, getDateHeader(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));

        if (weatherData != null) {
            int offset = 0;
            try {
                // The data's offset is in hours and becomes milliseconds, e.g. "5.5" gives
                // 19,800,000. It is then replaced by the live zone offset including DST. If
                // parsing fails, the exception is logged and offset stays 0.
                offset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
                // For the device's own location, the device time zone is used, so the clock
                // matches the phone, e.g. raw +3,600,000 plus 3,600,000 DST gives 7,200,000.
                if (address.isCurrentAddress) {
                    int rawOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        rawOffset += TimeZone.getDefault().getDSTSavings();
                    if (offset != rawOffset)
                        offset = rawOffset;
                } else {
                    // For other locations, the zone ID from the data decides the offset; an ID
                    // TimeZone does not recognise resolves to GMT, giving 0.
                    TimeZone tzRemote = TimeZone.getTimeZone(weatherData.getTimezone());
                    int rawOffset = tzRemote.getRawOffset();
                    if (tzRemote.inDaylightTime(Calendar.getInstance().getTime()))
                        rawOffset += tzRemote.getDSTSavings();
                    if (offset != rawOffset)
                        offset = rawOffset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The date header is recomputed in the location's zone, so a remote city can show a
            // different day than the device.
            views.setTextViewText(R.id.tv_widget_date, getDateHeader(context, weatherData.getTimezone()));
            views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatNow(offset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(weatherData.getCurrently().getIcon()));
            // Stored temperatures are treated as Fahrenheit. In Celsius mode the value is rounded
            // before conversion and again after, e.g. 71.6 is passed to the converter as 72.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                // Index 0 of the daily list supplies today's high and low, so the data must hold
                // at least one daily entry.
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Clearing any bitmap background lets the resource background set above show through.
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder precipString = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherData.getCurrently().getPrecipType()))
                precipString.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType())).append(")");
            try {
                precipString.append(" ").append((int) (Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipString.append(" 0");
            }
            precipString.append("%");

            // data older than 30 minutes is refreshed
            if (((System.currentTimeMillis() - weatherData.getUpdatedTime())
                    >= 1800000L)
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else {
            // Without data, a fetch is requested unless one is already running for this location
            // key, which avoids duplicate requests from repeated updates.
            if (!WidgetPrefs.fetchingAddressKeys.contains(location)
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                fetch = true;
            }
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Each button gets its own action string tied to this widget id, so the receiver can tell
        // next, previous and refresh apart.
        PendingIntent pendingIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
        PendingIntent pendingPrevious = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
        PendingIntent pendingRefresh = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The arrows are hidden when there is at most one address to cycle through.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A fetch started in this call forces the loading animation, even if the loading flag is
        // not set.
        if (fetch) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent clickIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct, because Intent
        // equality compares actions. Without it, FLAG_UPDATE_CURRENT with request code 0 would let
        // widgets overwrite one another's extras.
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK clears any existing task before SettingActivity
        // starts.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        // A full update replaces everything previously shown, including any earlier partial
        // refresh-icon state.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The placeholder always uses the 4x1 layout, whatever the screen height, and passes the
     * widget id instead of an address name to SettingActivity.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_4x1);
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System
                .currentTimeMillis(), "EEE, ")
                + DateHelper.formatDate(context, System.currentTimeMillis()));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary,
                R.drawable.ic_cloudy_max);
        // Unlike the bound views, the placeholder puts time and AM/PM together in a single text
        // view.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System
                    .currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System
                    .currentTimeMillis(), "HH:mm"));
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        return views;
    }

    /**
     * Captures everything needed to bind later, because onPostExecute runs after updateAppWidget
     * has returned.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;


        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs on a worker thread; a null result leads bindWeatherViews into its "--"
            // placeholder branch and a fetch request.
            WeatherEntity entity = navigator.getWeatherData(context, location);
            return entity;
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // AsyncTask runs this on the main thread and skips it for a cancelled task, so a
            // superseded load never reaches the widget.
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, location,
                    entity);
        }

    }
}
