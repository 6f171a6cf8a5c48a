/*
 * Renders a four-row home-screen weather widget. updateAppWidget maps the widget's saved address
 * position to an Address; with no address it pushes an empty layout, otherwise it starts a
 * WeatherLoadTask that loads weather for a lat/lng key off the main thread. bindWeatherData then
 * fills the full layout, wires the buttons and list templates, and pushes it with a full update.
 * refreshWidget only swaps the refresh icon for its loading animation through a partial update.
 * navigator, timeFormat, temperatureUnit and addressCount come from BaseWidgetProvider and are
 * read on every bind.
 */
package com.zentara.todays.weather.forecast.radar.widgets.hourly;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.activities.SettingActivity;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherIconMapper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {

    /**
     * Most recently started load; a single field for every widget id of this provider instance, so
     * a new request cancels it only when it belongs to the same widget.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getReceiverClass() {
        return WidgetProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Checks run in a fixed order and the first match wins: max height, then min height, then the
     * small-layout test. If several are true, e.g. both height checks, the note8 layout is chosen;
     * with none true the default 4x4 layout is kept.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x4;
        if (isAboveMaxHeight(context))
            layoutId = R.layout.view_widget_4x4_note8;
        else if (isAboveMinHeight(context))
            layoutId = R.layout.view_widget_4x4_s8;
        else if (shouldUseSmallLayout(context))
            layoutId = R.layout.view_widget_4x4_hl;
        return layoutId;
    }

    /**
     * Builds views that set only the two refresh visibilities and applies them with
     * partiallyUpdateAppWidget, so text and images already on the widget are kept; while loading,
     * the static icon is hidden and the animation shown.
     */
    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                getLayoutId(context));
        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.GONE);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId,
                views);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // init at first time
        if (navigator == null)
            navigator = new WidgetAddressHelper();

        // The stored position selects which saved address this widget shows; the navigation
        // buttons wired in bindWeatherData move it.
        int position = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);

        // get the address

        Address address = navigator.resolveAddress(context, position, appWidgetId);

        // Created here but filled only later on the main thread by bindWeatherData, after the task
        // finishes.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                getLayoutId(context));

        // With no address the whole widget is replaced by the empty layout and no load starts.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The key built from latitude and longitude is the lookup key for weather data and the
            // value checked against WidgetPrefs.fetchingAddressKeys.
            String key = WeatherUtils.buildLocationKey(address.getGeometry()
                    .getLocation().getLat(), address.getGeometry()
                    .getLocation().getLng());

            // Only one load runs per widget; a newer request cancels the older one so a
            // stale result is less likely to overwrite it.
            if (loadTask != null && loadTask.widgetId == appWidgetId)
                loadTask.cancel(true);

            loadTask = new WeatherLoadTask(context, appWidgetManager,
                    appWidgetId, views, address, key);
            // The single empty string is never used: loadWeather reads the location key stored in
            // the task instead.
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Raw AsyncTask that captures everything bindWeatherData needs, so updateAppWidget can return
     * at once. doInBackground loads the data off the main thread, and onPostExecute casts the
     * result and binds it on the main thread.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager manager,
                               int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        /**
         * Delegates to the shared navigator with the stored key; bindWeatherData treats a null
         * result as having no data.
         */
        protected WeatherEntity loadWeather(String... params) {
            return navigator.getWeatherData(context, location);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWeatherData(context, manager, widgetId, views, address, location, weatherEntity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because execute was called with a String[], which AsyncTask passes
            // through as the varargs array.
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyWeather((WeatherEntity) result);
        }
    }

    /**
     * Works in two passes. It first sets fallback values from the device clock and default time
     * zone, then overwrites them from weatherEntity when present, or sets placeholders when it is
     * null. It then wires clicks and visibilities and replaces the whole widget. The address must
     * be non-null, which updateAppWidget guarantees.
     */
    private void bindWeatherData(Context context,
                                 AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views,
                                 Address address, String location,
                                 WeatherEntity weatherEntity) {

        // Becomes true only when there is no data and a first fetch is requested here; it forces
        // the loading animation near the end.
        boolean shouldUpdate = false;

        // time header
        views.setTextViewText(R.id.tv_widget_hour,
                UtilsLib.getDateTime(System.currentTimeMillis(),
                        "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the hour is rewritten as hh:mm and the AM/PM marker goes in its own view;
        // otherwise the marker is blanked. For 14:05 this gives "02:05" plus the afternoon marker.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(
                    R.id.tv_widget_hour,
                    UtilsLib.getDateTime(System.currentTimeMillis(),
                            "hh:mm"));
            views.setTextViewText(
                    R.id.tv_widget_hour_type,
                    UtilsLib.getDateTime(System.currentTimeMillis(),
                            "a"));
        }

        views.setTextViewText(R.id.tv_widget_date,
                getDateHeader(context, TimeZone.getDefault().getID()));

        // address
        views.setTextViewText(R.id.tv_widget_address_name,
                address.getFormatted_address());

        // background
        views.setImageViewResource(R.id.iv_default_background_widget,
                R.drawable.partly_cloudy_day_widget_bg);

        // if has weather data
        if (weatherEntity != null) {
            // support timezone
            int timezoneOffset = 0;
            // The offset string is in hours and is converted to milliseconds; "5.5" becomes 5.5 *
            // 3,600,000 = 19,800,000. If the string is null or unparseable, the exception is
            // logged and the offset stays 0.
            try {
                timezoneOffset = (int) (Float.parseFloat(weatherEntity
                        .getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // time header
            views.setTextViewText(R.id.tv_widget_date,
                    getDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(
                    R.id.tv_widget_hour,
                    DateHelper.formatNow(timezoneOffset
                            , "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(
                        R.id.tv_widget_hour,
                        DateHelper
                                .formatNow(
                                        timezoneOffset
                                        , "hh:mm"));
                views.setTextViewText(
                        R.id.tv_widget_hour_type,
                        DateHelper.formatNow(
                                timezoneOffset
                                , "a"));
            }

            // address
            views.setTextViewText(R.id.tv_widget_address_name,
                    address.getFormatted_address());

            // Summary text and icon both come from the current conditions; the icon choice uses
            // both the summary and the icon code.
            views.setTextViewText(R.id.tv_widget_summary,
                    WeatherUtils.translateSummary(
                            weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(
                    R.id.iv_widget_summary,
                    getWeatherIcon(
                            weatherEntity.getCurrently().getSummary(),
                            weatherEntity.getCurrently().getIcon()));

            // background

            views.setImageViewResource(
                    R.id.iv_default_background_widget,
                    WeatherIconMapper.getBackgroundResource(
                            weatherEntity.getCurrently().getIcon()));


            // For Celsius each value is rounded to a whole Fahrenheit first, then converted and
            // rounded again. Max and min come from daily entry 0, so the daily list must hold at
            // least one entry or get(0) throws.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature_max, String
                        .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math
                                .round(weatherEntity.getDaily().getData()
                                        .get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_widget_temperature_min, String
                        .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math
                                .round(weatherEntity.getDaily().getData()
                                        .get(0).getTemperatureMin())))));
                views.setTextViewText(R.id.tv_widget_temperature, String
                        .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math
                                .round(weatherEntity.getCurrently()
                                        .getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                // Any unit other than "C" shows the raw values rounded to whole numbers, labelled
                // F.
                views.setTextViewText(R.id.tv_widget_temperature_max, String
                        .valueOf(Math.round(weatherEntity.getDaily().getData()
                                .get(0).getTemperatureMax())));
                views.setTextViewText(R.id.tv_widget_temperature_min, String
                        .valueOf(Math.round(weatherEntity.getDaily().getData()
                                .get(0).getTemperatureMin())));
                views.setTextViewText(R.id.tv_widget_temperature, String
                        .valueOf(Math.round(weatherEntity.getCurrently()
                                .getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            // chance of rain
            StringBuilder chanceOfRain = new StringBuilder();
            // The precipitation type is prefixed in parentheses only when it is known. The
            // probability fraction is then scaled by 100 and truncated to an int, giving "(type)
            // 37%" for "0.37" and " 37%" without a type. Both a null and an unparseable
            // probability yield " 0%".
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherEntity
                    .getCurrently().getPrecipType()))
                chanceOfRain.append("(")
                        .append(WeatherUtils.getPrecipTypeName(
                                context,
                                weatherEntity.getCurrently()
                                        .getPrecipType())).append(")");
            try {
                chanceOfRain
                        .append(" ")
                        .append((int) (Float.parseFloat(weatherEntity
                                .getCurrently().getPrecipProbability() == null ? "0"
                                : weatherEntity.getCurrently()
                                .getPrecipProbability()) * 100));
            } catch (NumberFormatException nfe) {
                chanceOfRain.append(" 0");
            }
            chanceOfRain.append("%");
            views.setTextViewText(R.id.tv_widget_chance_of_rain,
                    chanceOfRain.toString());

            // humidity
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math
                    .round(weatherEntity.getCurrently().getHumidity() * 100.0))
                    + "%");

            // update if necessary
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000
                    && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }

            // Reached only with weather data; the no-data branch binds no adapters but still calls
            // notifyWidgetDataChanged.
            bindRemoteAdapters(context, views, appWidgetId);

            WeatherUtils.notifyWidgetDataChanged(context,
                    appWidgetId);
        } else {

            // if never fetching data
            boolean neverFetchData = !WidgetPrefs.fetchingAddressKeys.contains(location) && UtilsLib.isNetworkConnect(context);
            if (neverFetchData) {
                requestWidgetRefresh(context, address);
                shouldUpdate = true;
            }

            // address
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary,
                    WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget,
                    WeatherIconMapper.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");

            WeatherUtils.notifyWidgetDataChanged(context,
                    appWidgetId);
        }

        // register button events
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
        PendingIntent backIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
        PendingIntent nextHourlyIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT");
        PendingIntent nextDailyIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, backIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, nextHourlyIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, nextDailyIntent);

        PendingIntent fakeIntent = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

        // check is only 1 address
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // check current state
        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.GONE);
        }

        // check should update
        if (shouldUpdate) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        }

        // when user click to widget, open application
        Intent configIntent = new Intent(context, SettingActivity.class);
        // Every widget uses request code 0, so the widget id as action keeps each widget's
        // PendingIntent distinct; FLAG_UPDATE_CURRENT then only replaces extras for the same
        // widget.
        configIntent.setAction(String.valueOf(appWidgetId));

        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());

        configIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentConfig = PendingIntent.getActivity(
                context, 0, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntentConfig);

        // A full update, so every view set above replaces what the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows only the device date and time and opens SettingActivity with the widget id extra.
     * Unlike the data layout, its intent omits FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The pattern is the abbreviated weekday, a comma, then the app's configured date format.
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormat(context)));

        // In 12h mode the AM/PM marker sits in the same text as the time, unlike the data layout,
        // which splits it into its own view.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        // when user click to widget, open application
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentConfig = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntentConfig);

        return views;
    }

}
