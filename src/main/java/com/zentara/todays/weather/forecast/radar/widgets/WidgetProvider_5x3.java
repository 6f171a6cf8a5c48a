/*
 * Draws the 5x3 weather widget for the address each widget has selected: current conditions,
 * clock, sunrise and sunset, and the hourly and daily lists. updateAppWidget resolves the widget's
 * address through WidgetAddressHelper, then runs a WeatherLoadTask that reads cached weather off
 * the main thread. In onPostExecute the task hands the result to bindWeatherData, which fills the
 * RemoteViews, requests a refresh when data is missing or stale, wires the buttons and pushes the
 * full update. refreshWidget is the lightweight path that only toggles the refresh icon against
 * the loading state in WidgetPrefs. The time format, temperature unit, address count and navigator
 * are inherited fields read during binding.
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
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherIconMapper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWidgetProvider {
    /**
     * Shared by every widget of this provider; a new load cancels only a load still running for
     * the same widget.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getReceiverClass() {
        return WidgetProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    public int getLayoutResId(Context context) {
        int layout = R.layout.view_widget_5x3;
        // The first matching check wins, in the order max height, min height, small; a screen that
        // matches none keeps the default layout.
        if (isAboveMaxHeight(context)) {
            layout = R.layout.view_widget_5x3_note8;
        } else if (isAboveMinHeight(context)) {
            layout = R.layout.view_widget_5x3_s8;
        } else if (shouldUseSmallLayout(context)) {
            layout = R.layout.view_widget_5x3_hl;
        }
        return layout;
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        // Only the two refresh icons are set, and partiallyUpdateAppWidget merges them into the
        // widget's current views, so the weather content already shown stays.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId(context));
        if (WidgetPrefs.isLoading(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            // Created on first use, so an instance that has not set a helper still has one here.
            navigator = new WidgetAddressHelper();
        }
        int addressPosition = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
        // Also persists the clamped position; null means the address list is empty.
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);
        // These views stay blank until bindWeatherData fills them once the task has loaded the
        // weather.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            String addressKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressKey);
            // The String[] is passed as the varargs array itself, so doInBackground can cast its
            // Object[] back to String[]; loadWeather ignores the element.
            loadTask.execute(new String[]{""});
        }
    }

    private void bindWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressKey, WeatherEntity weatherData) {
        // Set when this call starts a fetch for missing data, so the spinner shows even if
        // WidgetPrefs does not report the widget as loading.
        boolean needsRefresh = false;
        // The device-time clock and default header are shown first; when weather is present they
        // are overwritten with the location's local time.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, getDateHeader(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));
        if (weatherData != null) {
            int parsedOffset = 0;
            // Today is the first daily entry, so the daily list must not be empty; it supplies
            // sunrise and sunset below.
            DataDay todayWeather = weatherData.getDaily().getData().get(0);
            int timezoneOffset;
            // The offset computed from the time zone is the one used; parsedOffset only takes over
            // when a step in this block throws, and it stays 0 if its own parse failed. For
            // example "5.5" hours parses to 19,800,000 ms.
            try {
                // Offset given in hours, converted to milliseconds
                parsedOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60.0f * 60.0f * 1000.0f);
                // For the current location the device's default zone is used: raw offset plus DST
                // savings when daylight time is in effect now.
                if (address.isCurrentAddress) {
                    timezoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        timezoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (parsedOffset == timezoneOffset) {
                        timezoneOffset = parsedOffset;
                    }
                } else {
                    // Other addresses use the zone id from the weather data; TimeZone.getTimeZone
                    // returns GMT for an id it does not recognise, which gives offset 0 rather
                    // than an exception.
                    TimeZone tz = TimeZone.getTimeZone(weatherData.getTimezone());
                    timezoneOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        timezoneOffset += tz.getDSTSavings();
                    }
                    if (parsedOffset == timezoneOffset) {
                        timezoneOffset = parsedOffset;
                    }
                }
            } catch (Exception e) {
                timezoneOffset = parsedOffset;
                DebugLog.loge(e);
            }
            // Once data is present, the header date uses the location's zone instead of the
            // device's.
            views.setTextViewText(R.id.tv_widget_date, getDateHeader(context, weatherData.getTimezone()));
            // Humidity is a fraction: 0.63 becomes "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100.0d)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherData.getCurrently().getUvIndex()));
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(weatherData.getCurrently().getIcon()));
            // Sunrise and sunset come in seconds, hence the factor 1000, and are shifted by the
            // computed offset so they show the location's local time, as the clock does.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_sunrise, DateHelper.formatWithPattern(todayWeather.getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
                views.setTextViewText(R.id.tv_sunset, DateHelper.formatWithPattern(todayWeather.getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(timezoneOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatNow(timezoneOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_sunrise, DateHelper.formatWithPattern(todayWeather.getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_sunset, DateHelper.formatWithPattern(todayWeather.getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(timezoneOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
            }
            // Temperatures are stored in Fahrenheit; for Celsius each value is rounded, converted,
            // then rounded again.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherData.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder precipString = new StringBuilder();
            // With a known type and probability "0.5" this builds "(type) 50%"; an unknown type
            // drops the parentheses and leaves " 50%", and a null or unparseable probability
            // yields " 0%".
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherData.getCurrently().getPrecipType())) {
                precipString.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType())).append(")");
            }
            try {
                precipString.append(" ").append((int) (Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100.0f));
            } catch (NumberFormatException e) {
                precipString.append(" 0");
            }
            precipString.append("%");
            views.setTextViewText(R.id.tv_rain_probability, precipString.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherData.getCurrently().getWindSpeed()));
            // Data older than 30 minutes is refreshed when online
            if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
            // The list adapters are bound only on this data path; the no-data branch leaves the
            // lists as they were.
            bindRemoteAdapters(context, views, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // Starts a fetch only when online and when no fetch for this key is already listed in
            // fetchingAddressKeys, so repeated redraws do not stack requests.
            if (!(WidgetPrefs.fetchingAddressKeys.contains(addressKey) || !UtilsLib.isNetworkConnect(context))) {
                requestWidgetRefresh(context, address);
                needsRefresh = true;
            }
            // Every field shows "--" until data arrives.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_sunrise, "--");
            views.setTextViewText(R.id.tv_sunset, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }
        // Next, previous and refresh clicks, and taps on hourly and daily rows through the
        // templates, each get their own action string built with this widget's id.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
        PendingIntent prevIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
        PendingIntent hourlyTemplate = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT");
        PendingIntent dailyTemplate = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyTemplate);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyTemplate);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The arrows are hidden with at most one address, since stepping would land on the same
        // one.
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
        // Overrides the loading check above when this call has just started a fetch.
        if (needsRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's PendingIntent distinct, because request code
        // 0 is shared and Intent.filterEquals compares actions, not extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With PendingIntent.FLAG_UPDATE_CURRENT the extras of an existing matching
        // intent are replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        // A full update replaces everything on the widget, including the click handlers set above.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // Weekday abbreviation plus DateHelper's date, both from device time, since the empty
        // layout shows no weather.
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateHelper.formatDate(context, System.currentTimeMillis()));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike the data layout, this intent passes the widget id as an extra, and without
        // FLAG_ACTIVITY_CLEAR_TASK an existing task is kept.
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Loads cached weather for one widget off the main thread and binds it on the main thread; the
     * widgetId field lets updateAppWidget cancel a pending load for the same widget.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Address address;
        private Context context;
        private String locationKey;
        private AppWidgetManager manager;
        private RemoteViews views;
        private int widgetId;

        @Override
        protected Object doInBackground(Object[] objArr) {
            return loadWeather((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // A cancelled AsyncTask does not reach onPostExecute, so a superseded load never
            // overwrites the newer load's views.
            applyWeather((WeatherEntity) obj);
        }

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.manager = appWidgetManager;
            this.widgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = addressKey;
        }

        protected WeatherEntity loadWeather(String... executeArgs) {
            // Runs on the background thread; a null result sends bindWeatherData down its no-data
            // path.
            return WidgetProvider_5x3.this.navigator.getWeatherData(this.context, this.locationKey);
        }

        protected void applyWeather(WeatherEntity result) {
            WidgetProvider_5x3.this.bindWeatherData(this.context, this.manager, this.widgetId, this.views, this.address, this.locationKey, result);
        }
    }
}
