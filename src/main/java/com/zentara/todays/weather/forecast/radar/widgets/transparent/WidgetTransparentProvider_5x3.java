/*
 * Renders a three-row transparent weather widget. updateAppWidget resolves the widget's saved
 * address through the navigator helper and builds RemoteViews from a layout chosen by screen
 * height. It then starts WeatherLoadTask, which reads cached weather for a lat/lng key off the
 * main thread and hands the result to bindWeatherData. bindWeatherData fills the views with
 * weather or "--" placeholders, wires the click intents and pushes a full widget update.
 * refreshWidget only swaps the refresh icon and the loading animation by partial update, and the
 * loadTask field is the one piece of state shared between calls.
 */
package com.zentara.todays.weather.forecast.radar.widgets.transparent;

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
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {

    @Override
    public Class getReceiverClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The checks run in order and the first match wins, so a device that passes both height checks
     * gets the note8 layout. The plain layout is used only when none of the three checks hold.
     */
    public int getLayoutId(Context context) {
        if (isAboveMaxHeight(context))
            return R.layout.view_widget_transparent_5x3_note8;
        else if (isAboveMinHeight(context))
            return R.layout.view_widget_transparent_5x3_s8;
        else if (shouldUseSmallLayout(context))
            return R.layout.view_widget_transparent_5x3_hl;
        else
            return R.layout.view_widget_transparent_5x3;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // The layout is chosen the same way as in updateAppWidget, so the view ids set here exist
        // in whichever layout the full update used.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPrefs.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A partial update changes only these two visibilities and leaves the text, images and
        // intents from the last full update in place.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * One task slot for this provider instance, replaced on each updateAppWidget call.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily on first use and then reused for both address lookup and the weather load
        // in WeatherLoadTask.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        int addressPosition = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);

        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no resolvable address no load is started, and the widget shows the not-found views
        // at once.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildNotFoundViews(context, appWidgetId));
            return;
        }

        // The key is built from the address coordinates and is used both to read cached weather
        // and to check WidgetPrefs.fetchingAddressKeys in bindWeatherData.
        String addressKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address
                .getGeometry().getLocation().getLng());
        // Only one load runs per widget; a newer update cancels the pending one so an
        // older result cannot overwrite fresher views. The cancelled task's onPostExecute is then
        // not called.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId)
            loadTask.cancel(true);
        // The views are created on the caller's thread but filled only in onPostExecute, so
        // nothing is shown until the load finishes. The string passed to execute is not read; the
        // load uses only context and addressKey.
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressKey);
        loadTask.execute("");
    }

    /**
     * Runs on the main thread from onPostExecute. A null weatherEntity takes the placeholder path,
     * which may request a fetch. Either way the intents and refresh-icon state are set and the
     * full RemoteViews replace the widget.
     */
    private void bindWeatherData(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId, RemoteViews views, Address address, String addressKey,
                                 WeatherEntity weatherEntity) {
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // A header from the device time zone is set first. It stays only when there is no data,
        // because the data branch overwrites it with the location's time zone.
        views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, TimeZone.getDefault().getID()));

        boolean isFetching;

        if (weatherEntity != null) {
            isFetching = false;
            int offset = 0;
            int offsetLocal;
            try {
                // getOffset is read as hours and scaled to milliseconds, for example "5.5" ×
                // 3,600,000 = 19,800,000 ms. A value that fails to parse jumps to the catch with
                // offset still 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
                // For the device's own location, the shown clock uses the device zone's raw offset
                // plus DST savings when DST is in effect now.
                if (address.isCurrentAddress) {
                    offsetLocal = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        offsetLocal += TimeZone.getDefault().getDSTSavings();
                    if (offset == offsetLocal) {
                        offsetLocal = offset;
                    }
                } else {
                    // For other locations the zone comes from the entity's time zone id. Java's
                    // TimeZone.getTimeZone returns GMT for an id it does not know, which gives an
                    // offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    offsetLocal = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                        offsetLocal += timeZone.getDSTSavings();
                    if (offset == offsetLocal) {
                        offsetLocal = offset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
                // Falls back to the parsed offset, or to 0 if parsing itself failed. In that case
                // the clock shows UTC time.
                offsetLocal = offset;
            }
            views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently
                    ().getSummary(), context));
            // Humidity is read as a fraction and scaled, for example 0.634 × 100 = 63.4, which
            // rounds to "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Needs at least one daily entry, and index 0 supplies today's moon phase and min/max.
            // The phase string must parse as a double or this call throws.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // Source temperatures are treated as Fahrenheit. For "C" the value is rounded first,
            // then passed to fahrenheitToCelsius, then rounded again. For example 71.6 becomes 72
            // before conversion.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils
                        .fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils
                        .fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax
                                ())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils
                        .fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin
                                ())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity
                        .getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0)
                        .getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get
                        (0).getTemperatureMin()))));
            }
            // In 12h mode the AM/PM marker goes into its own text view. In 24h mode that view is
            // cleared so a marker from an earlier update does not stay.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offsetLocal, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatNow(offsetLocal, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offsetLocal, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // Builds the rain text as an optional "(type)" followed by " N%". With an unknown
            // precip type and a probability of "0.5" the result is " 50%".
            StringBuilder sub = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherEntity.getCurrently().getPrecipType()))
                sub.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")").toString();

            try {
                float pro = 0;
                // A missing probability counts as "0", giving " 0%".
                String txtPro = (weatherEntity.getCurrently().getPrecipProbability() == null) ? "0" :
                        weatherEntity.getCurrently().getPrecipProbability();
                pro = Float.parseFloat(txtPro);
                // The cast truncates rather than rounds, so 0.257 gives 25.
                int chanceOfRain = (int) (pro * 100);
                sub.append(" ").append(chanceOfRain).toString();
            } catch (NumberFormatException e) {
                // A probability that is not a number shows as 0%, so the text view is always
                // filled.
                sub.append(" ").append(0).toString();
            }
            views.setTextViewText(R.id.tv_rain_probability, sub.append("%").toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            long now = System.currentTimeMillis();
            long lastUpdate = weatherEntity.getUpdatedTime();

            // refresh when the data is at least 30 minutes old
            if (now - lastUpdate >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
            // List adapters are bound only when data is present. The placeholder path leaves the
            // lists unbound.
            bindRemoteAdapters(context, views, appWidgetId);

            // Mark widget as updated
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // A fetch starts only if no fetch for this location key is already listed and the
            // device is online. This avoids duplicate requests from repeated updates, and
            // isFetching later forces the loading animation.
            if (!WidgetPrefs.fetchingAddressKeys.contains(addressKey) && UtilsLib.isNetworkConnect(context)) {
                isFetching = true;
                requestWidgetRefresh(context, address);
            } else {
                isFetching = false;
            }
            // With no data there is no location time zone, so date and time come from the device
            // clock.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(),
                    "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // action manual update weather
        PendingIntent refreshWidget = createActionIntent(context, appWidgetId,
                "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
        // Tapping the refresh icon sends the widget-refresh action for this widget id.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshWidget);

        // action next day detail weather
        PendingIntent intentDaily = createActionIntent(context, appWidgetId,
                "com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT");
        // A template is needed because clicks on collection items in RemoteViews must be filled in
        // by each item.
        views.setPendingIntentTemplate(R.id.widget_daily_list, intentDaily);

        // animation while updating
        PendingIntent refreshAnimation = createActionIntent(context, 11, "fake");
        // Taps on the loading animation send the "fake" action with request code 11 instead of the
        // refresh action, so a tap during loading does not start a refresh.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshAnimation);

        // The visibility set here mirrors refreshWidget, so a full update and a partial update
        // agree on which icon shows.
        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Checked after the loading flag so a fetch started in this call shows the animation even
        // though isLoading was false.
        if (isFetching) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Intent.filterEquals ignores extras. Making the action the widget id keeps each widget's
        // PendingIntent separate under request code 0. Otherwise FLAG_UPDATE_CURRENT would
        // overwrite one shared intent's address with the last widget's.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds from view_widget_transparent_4x2 rather than getLayoutId, fills every field with "--"
     * and wires only the settings tap. No refresh or daily intents are set.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout
                .view_widget_transparent_4x2);

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(),
                "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Passes the widget id instead of an address, since none was resolved. As in
        // bindWeatherData, the action set to the id keeps these intents distinct per widget.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return views;
    }

    /**
     * Holds everything bindWeatherData needs, captured when updateAppWidget starts it, so the
     * result is bound to the views and widget id of the call that started it.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        /**
         * Runs on a background thread and reads weather through the provider's navigator by
         * addressKey. It may return null, which bindWeatherData treats as no data.
         */
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        protected WeatherEntity loadWeather(String... params) {
            return navigator.getWeatherData(context, addressKey);
        }

        /**
         * Runs on the main thread after a load that was not cancelled, so only the latest task for
         * a widget id reaches bindWeatherData.
         */
        protected void onPostExecute(WeatherEntity result) {
            applyWeather(result);
        }

        protected void applyWeather(WeatherEntity result) {
            bindWeatherData(context, appWidgetManager, appWidgetId, views, address, addressKey,
                    result);
        }
    }

}
