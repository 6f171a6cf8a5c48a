/*
 * Shows a transparent two-row weather widget for each widget id: it resolves the address saved for
 * that widget, loads its weather on a background AsyncTask and fills a RemoteViews with current
 * conditions, today's high and low, local time, rain chance and wind. It then hands the views to
 * AppWidgetManager. If no address resolves, a placeholder with dashes and a not-found label is
 * shown instead. When weather is missing or stale, a refresh is requested for the address. The
 * navigator, temperatureUnit and timeFormat fields come from BaseWidgetProvider and are shared by
 * every widget this provider serves.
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
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One provider instance serves every widget id of this type, so its single task field is shared
 * between them.
 */
public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider {

    /**
     * Holds only the most recently started fetch, whichever widget it belongs to; starting a fetch
     * for another widget replaces the reference without cancelling the earlier task.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * The checks run in order and the first true one wins, so a context meeting several conditions
     * gets the earliest layout; the last layout is the default when none match.
     */
    public int selectLayout(Context context) {
        if (isAboveMaxHeight(context)) {
            return R.layout.view_widget_transparent_5x2_note8;
        } else if (isAboveMinHeight(context)) {
            return R.layout.view_widget_transparent_5x2_s8;
        } else if (shouldUseSmallLayout(context)) {
            return R.layout.view_widget_transparent_5x2_hl;
        } else {
            return R.layout.view_widget_transparent_5x2;
        }
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), selectLayout(context));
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
        // Created lazily because the base class field may still be null when the first update
        // arrives.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        // The stored position selects which saved address this widget shows; resolveAddress may
        // return null, for example when nothing is saved there.
        int position = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), selectLayout(context));

        if (address == null) {
            // The fallback uses its own layout and needs no weather data, so it is applied at once
            // without a background task.
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
        } else {
            // The key derived from latitude and longitude identifies the cached weather and is
            // also checked against the set of keys being fetched.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only one fetch runs per widget; a newer update cancels the previous task
            // so an old result does not draw over newer data.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // The string argument is ignored by doInBackground; every input the task needs is
            // passed through its constructor.
            loadTask.execute("");
        }
    }

    /**
     * Carries everything populateViews needs so the result can be drawn on the main thread once
     * the background load ends; a cancelled AsyncTask skips onPostExecute, so it never draws.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread; a null result means no weather is available for the key
            // and makes populateViews show placeholders.
            return navigator.getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);
        }
    }

    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {
        // Set to 1 only when this call itself asks for a refresh, so the spinner shows even if the
        // loading flag is not yet set.
        int needToRefreshData = 0;
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Uses the device time zone first; the header is overwritten with the weather's own zone
        // when data exists.
        views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, TimeZone.getDefault().getID()));
        if (weatherEntity != null) {
            int timeOffset = 0;
            try {
                // The offset is in hours, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000 ms. If
                // parsing throws, the catch leaves timeOffset at 0 and the times are formatted
                // with that offset.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The parsed value is replaced by a zone-based one: the device zone for the
                // current address, otherwise the weather's zone id. Both include DST when it is in
                // effect now, so a +1 h zone in summer time gives 7,200,000 ms.
                if (address.isCurrentAddress) {
                    int rawOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != rawOffset) {
                        timeOffset = rawOffset;
                    }
                } else {
                    // An unknown zone id makes TimeZone.getTimeZone return GMT, so the offset
                    // becomes 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int rawOffsetSecond = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffsetSecond += timeZone.getDSTSavings();
                    }
                    if (timeOffset != rawOffsetSecond) {
                        timeOffset = rawOffsetSecond;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, so 0.63 becomes 63 and is shown as "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // The moon phase and the high and low below all read the first daily entry, so an
            // empty daily list throws here.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            if (temperatureUnit.equals("C")) {
                // The temperature is rounded to a whole number before conversion and the converted
                // value is rounded again; the other branch shows the rounded value unchanged.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            if (timeFormat.equals("12h")) {
                // The 12-hour branch puts the AM/PM marker in its own view; the 24-hour branch
                // clears that view so an old marker is not left behind.
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatNow(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            StringBuilder rainString = new StringBuilder();
            // The precipitation name in parentheses is added only for a known type, so output
            // looks like "(Rain) 40%" or " 40%".
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherEntity.getCurrently().getPrecipType())) {
                rainString.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                // A null probability is read as "0"; "0.4" becomes 40 by truncation to int, and
                // text that cannot be parsed gives " 0".
                rainString.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100f));
            } catch (NumberFormatException numberFormatException) {
                rainString.append(" 0");
            }
            rainString.append("%");
            views.setTextViewText(R.id.tv_rain_probability, rainString.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Cached data older than 30 minutes triggers a refresh when online
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= (60 * 1000 * 60 * 0.5) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else {
            // Skips the request while the same location key is already being fetched, so repeated
            // updates do not queue duplicate requests for one address.
            if (!WidgetPrefs.fetchingAddressKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                needToRefreshData = 1;
                requestWidgetRefresh(context, address);
            }
            // Without data there is no weather time zone, so the date and times below use the
            // device clock.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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

        // The widget id as request code keeps each widget's refresh PendingIntent distinct.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH"));
        // Tapping the spinning icon sends a different action from the refresh button, so it does
        // not start a second refresh.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Runs after the loading-flag check so a refresh started in this call overrides it and
        // shows the animation.
        if (needToRefreshData == 1) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent activityIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent compare unequal, so
        // FLAG_UPDATE_CURRENT with request code 0 does not overwrite another widget's extras.
        activityIntent.setAction(String.valueOf(appWidgetId));
        activityIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A full update replaces every view of the widget, unlike the partial update in
        // refreshWidget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        // Always inflates the 4x2 transparent layout rather than the layout selectLayout would
        // pick.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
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
        Intent activityIntent = new Intent(context, SettingActivity.class);
        activityIntent.setAction(String.valueOf(appWidgetId));
        // Passes the widget id instead of an address name, since no address resolved; unlike
        // populateViews it omits FLAG_ACTIVITY_CLEAR_TASK.
        activityIntent.putExtra("appWidgetId", appWidgetId);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    @Override
    public Class getReceiverClass() {
        return WidgetTransparentProvider_5x2.class;
    }

}
