/*
 * Drives a one-row transparent home-screen weather widget: each update resolves the widget's saved
 * address, loads weather for that location on a background task, and binds address, date, local
 * time, condition, icon and current, high and low temperatures into a layout picked by screen
 * height. When no address resolves, a placeholder with dashes is pushed instead. When weather is
 * missing, or is older than half an hour and the network is up, a refresh is requested. A loading
 * flag in WidgetPrefs decides whether the refresh button or its animation shows, both in full
 * updates and in the lighter refreshWidget path.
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

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {

    @Override
    public Class getReceiverClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount(){
        return 1;
    }

    public int getLayoutId(Context context) {
        // Checks run from tallest to smallest and the first match wins, so a screen that passes
        // both height checks gets the note8 layout; the plain layout is the fallback when none
        // match.
        if (isAboveMaxHeight(context)) {

            return R.layout.view_widget_transparent_5x1_note8;
        } else if (isAboveMinHeight(context)) {

            return R.layout.view_widget_transparent_5x1_s8;
        } else if (shouldUseSmallLayout(context)) {

            return R.layout.view_widget_transparent_5x1_hl;
        }
        else {

            return R.layout.view_widget_transparent_5x1;
        }
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        // Swap the refresh button for its animation while the widget is loading
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPrefs.isLoading(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A partial update merges only these two visibility changes into the widget's current
        // views, leaving text, images and click intents from the last full update in place.
        appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
    }



    /**
     * Holds only the most recent task across all widgets of this provider instance; it is replaced
     * on every update, so a running task for a different widget is not cancelled.
     */
    private LoadWeatherTask weatherTask = null;

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The address helper is created lazily on the first update and then reused by the tasks
        // through the same field.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        int address_position = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, address_position, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // With no resolvable address, the placeholder layout is pushed at once and no task is
            // started, so no weather is loaded.
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            // The key is built from the address's latitude and longitude, so two widgets at the
            // same coordinates look up the same weather.
            String addressKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Only one task is kept per widget; a newer update cancels the pending one
            // so an older result cannot overwrite the newer views.
            if (weatherTask != null && weatherTask.appWidgetId == appWidgetId) {
                // Cancelling makes AsyncTask skip onPostExecute for the old task, so its views are
                // never pushed over the newer ones.
                weatherTask.cancel(true);
            }
            weatherTask = new LoadWeatherTask(context, appWidgetManager, appWidgetId, views, address, addressKey);
            // The string argument is passed through to fetchWeather, which ignores it; the
            // location key comes from the constructor.
            weatherTask.execute(new String[]{""});
        }
    }





    /**
     * Reads weather on a background thread and binds it on the main thread; every value it needs
     * is captured at construction, so its result is always applied to the widget id it was created
     * for.
     */
    private class LoadWeatherTask extends AsyncTask {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressKey;

        public LoadWeatherTask(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            showWeather((WeatherEntity) object);
        }

        protected WeatherEntity fetchWeather(String... strings) {
            // A null result sends bindWeatherViews down its missing-data branch.
            return navigator.getWeatherData(context, addressKey);
        }

        protected void showWeather(WeatherEntity weatherData) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, addressKey, weatherData);
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views,
                                  Address address, String addressKey, WeatherEntity weatherData) {

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // The date header is first set from the device time zone so it shows even without data; it
        // is overwritten below when weather is present.
        String dayHeader = getDateHeader(context, TimeZone.getDefault().getID());
        views.setTextViewText(R.id.tv_widget_day, dayHeader);

        int offset = 0;
        boolean needDownload = false;
        if (weatherData != null) {
            try {
                // The reported offset is in hours and becomes milliseconds, e.g. "-5" gives -5 ×
                // 3,600,000 = -18,000,000; if parsing throws, offset stays 0.
                offset = (int) (Float.parseFloat(weatherData.getOffset()) * 60f * 60f * 1000f);
                // The parsed value is then replaced by a zone offset: the device zone for the
                // current location, otherwise the zone named in the data, with DST savings added
                // when that zone is in daylight time now, e.g. a raw -18,000,000 plus 3,600,000
                // gives -14,400,000.
                if (address.isCurrentAddress) {
                    int defaultOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        defaultOffset = defaultOffset + TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset == defaultOffset) {
                        defaultOffset = offset;
                    }
                    offset = defaultOffset;
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
                    int defaultOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        defaultOffset = defaultOffset + timeZone.getDSTSavings();
                    }
                    if (offset == defaultOffset) {
                        defaultOffset = offset;
                    }
                    offset = defaultOffset;
                }
            } catch (Exception e) {
                // A failure here leaves offset at whatever was last assigned, and binding carries
                // on.
                DebugLog.loge(e);
            }


            dayHeader = getDateHeader(context, weatherData.getTimezone());
            views.setTextViewText(R.id.tv_widget_day, dayHeader);
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherData.getCurrently().getSummary(),
                    weatherData.getCurrently().getIcon()));

            // Temperatures arrive in Fahrenheit; for Celsius each is rounded to a whole degree,
            // converted, then rounded again, e.g. 71.6 becomes 72 before conversion. High and low
            // come from the first daily entry.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The clock is formatted with the location's offset; in 12h mode the AM/PM marker goes
            // to its own view, and 24h mode clears that view.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatNow(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // 1,800,000 ms is 30 minutes; data at least that old is still shown but also triggers
            // a refresh request, only when the network is connected.
            if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
            }
        } else {
            // Without data, a download is requested only when no fetch for this key is already in
            // flight and the network is up; needDownload then forces the loading animation below.
            if (!WidgetPrefs.fetchingAddressKeys.contains(addressKey) && UtilsLib.isNetworkConnect(context)) {
                needDownload = true;
                requestWidgetRefresh(context, address);
            }
            // Fallback fields use the device clock and dashes, since no location offset is known
            // here.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);


            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

        }



        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));


        // The loading flag picks which of the two refresh views is visible, the same rule
        // refreshWidget applies.
        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Placed after the flag check, so a download just requested shows the animation even if
        // the loading flag is not yet set.
        if (needDownload) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }


        // Tapping the widget opens the settings screen with this widget's address
        Intent intent = new Intent(context, SettingActivity.class);
        // The action carries the widget id so each widget's intent differs under
        // Intent.filterEquals, which ignores extras; with request code 0 and FLAG_UPDATE_CURRENT,
        // widgets would otherwise share and overwrite one PendingIntent.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task, clearing
        // any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.rl_widget, openAppPendingIntent);



        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds the view shown when no address resolves: the transparent 4x2 layout with a not-found
     * label, dashes and the device-clock date and time.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));

        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }


        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        // Unlike the bound widget, this intent passes the widget id as an extra instead of an
        // address, and its flags omit CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.rl_widget, openAppPendingIntent);

        return views;
    }
}
