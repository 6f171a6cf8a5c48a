/*
 * Draws one stored location's current weather into a 3x2 home-screen widget. updateAppWidget
 * resolves the widget's saved address position to an Address. With no address it pushes static
 * placeholder views. Otherwise it builds a latitude/longitude key and starts a WeatherLoadTask,
 * which fetches data off the main thread and then calls renderWeather to fill the RemoteViews and
 * replace the widget. refreshWidget only swaps the refresh button and its animation according to
 * WidgetPrefs' loading flag. When data is missing, or older than thirty minutes, and the network
 * is up, renderWeather asks for a background refresh through requestWidgetRefresh.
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
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.util.WeatherIconMapper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends BaseWidgetProvider {

    /**
     * Only the latest load is kept; a new update of the same widget cancels its previous task so
     * an older result cannot overwrite a newer one.
     */
    private WeatherLoadTask currentTask = null;

    @Override
    public Class getReceiverClass() {
        return WidgetProviderTrans.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }


    /**
     * Returns the same 3x2 layout whatever the context, so partial refreshes and full renders work
     * on one view tree.
     */
    public int getLayoutId(Context context) {
        return R.layout.view_widget_trans_3x2;
    }

    /**
     * partiallyUpdateAppWidget merges just these two visibility changes into the views already on
     * screen, so the weather text shown stays untouched.
     */
    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPrefs.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateAppWidget(Context context,
                                 AppWidgetManager appWidgetManager,
                                 int appWidgetId) {
        // The navigator is created on first use, so an update can arrive before anything else has
        // set it.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        // The saved position picks which stored address this widget shows; resolveAddress turns it
        // into an Address, or null when there is none to show.
        int address_position = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, address_position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address there is nothing to fetch, so placeholder views go out at once and no
        // task is started.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildNoLocationViews(context, appWidgetId));
        } else {
            // Lay day du thong tin thoi tiet
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Only a task for this same widget is cancelled. A task for another widget is simply
            // replaced in the field and still finishes and draws its own widget. After cancel,
            // AsyncTask calls onCancelled instead of onPostExecute, so the older result is never
            // rendered.
            if (currentTask != null && currentTask.appWidgetId == appWidgetId) {
                currentTask.cancel(true);
            }

            // The task takes the RemoteViews built above and fills and pushes them later, on the
            // main thread.
            currentTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, location);
            currentTask.execute("");
        }
    }

    /**
     * Holds everything renderWeather needs, so the fetch runs in doInBackground off the main
     * thread and the drawing runs in onPostExecute back on it; the string argument passed to
     * execute is ignored, and the key in location is used instead.
     */
    private class WeatherLoadTask extends AsyncTask<String, Long, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews views, Address address, String location) {
            super();
            this.context = context;
            this.manager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return getWeatherData(params);
        }

        /**
         * The result may be null, which renderWeather treats as no data yet.
         */
        protected WeatherEntity getWeatherData(String... params) {
            return navigator.getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyWeather(weatherEntity);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            renderWeather(context, manager, appWidgetId, views, address, location, weatherEntity);
        }
    }

    /**
     * Fills the views in a fixed order: first clock, day and address, then the weather fields
     * chosen by the data, then click intents and the refresh indicator. A single updateAppWidget
     * call at the end replaces the whole widget.
     */
    private void renderWeather(Context context,
                               AppWidgetManager manager, int appWidgetId,
                               RemoteViews views, Address address, String location,
                               WeatherEntity weatherEntity) {

        boolean requestWidgetRefreshed = false;
        String day = DateHelper.formatNowWithPattern(context, "EEE") + " " + DateHelper.formatNowLocalized(context);

        // Device offset from UTC in milliseconds, with daylight saving included when it is in
        // effect now. For example, a raw offset of -5h (-18,000,000) plus 1h of DST gives
        // -14,400,000.
        int time_offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            time_offset += TimeZone.getDefault().getDSTSavings();
        }

        String hour_raw = DateHelper.formatNow(time_offset, "HH:mm");
        views.setTextViewText(R.id.tv_date_time, timeFormat.equals("12h") ? DateHelper.formatNow(time_offset, "hh:mm a") : hour_raw);

        views.setTextViewText(R.id.tv_day_widget, day);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (weatherEntity != null) {
            int offset = 0;

            try {
                // The forecast offset is given in hours as text; for example, "5.5" times
                // 3,600,000 gives 19,800,000 ms. A parse failure is logged and leaves 0.
                offset = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            // Whatever was parsed, offset ends up equal to time_offset, so every time below is
            // formatted in the device's local time.
            if (offset != time_offset)
                offset = time_offset;

            String hour = DateHelper.formatNow(offset, "HH:mm");
            if (timeFormat.equals("12h")) {
                hour = DateHelper.formatNow(offset, "hh:mm a");
            }

            // Both keys have hour precision (yyMMddHH). If now is 14:35 and the current entry is
            // stamped 13:50, the keys end in 14 and 13, so the hourly list is searched for the 14
            // o'clock entry.
            String cache_hour = DateHelper.formatNow(offset, "yyMMddHH");
            String currently_cache_hour = DateHelper.formatWithPattern(weatherEntity.getCurrently().getTime() * 1000L, offset, "yyMMddHH");

            if (currently_cache_hour == null || !cache_hour.equals(currently_cache_hour)) {

                List<DataHour> hourlyList = new ArrayList<>();
                boolean isFound = false;
                DataHour hourlyItem = null;

                // Takes the first non-null hourly entry whose hour key matches now. If none
                // matches, the weather fields keep whatever the layout shows and no refresh is
                // requested.
                for (int i = 0; i < weatherEntity.getHourly().getData().size(); i++) {
                    DataHour item = weatherEntity.getHourly().getData().get(i);
                    if (item != null) {
                        String item_cache_hour = DateHelper.formatWithPattern(item.getTime() * 1000L, offset, "yyMMddHH");
                        if (cache_hour.equals(item_cache_hour)) {
                            isFound = true;
                            hourlyItem = item;
                            break;
                        }
                    }
                }

                //Lay thoi tiet hien tai
                if (isFound) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hourlyItem.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(hourlyItem.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        // The reading is rounded to whole degrees before conversion and rounded
                        // again afterwards, so 71.6 becomes 72 first and the label is always a
                        // whole number.
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(hourlyItem.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hourlyItem.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    // A null bitmap clears any image set earlier on the background view.
                    views.setImageViewBitmap(R.id.iv_background_widget, null);

                    // 1,800,000 ms is thirty minutes. Stale data starts a background refresh only
                    // when the network is up, and this draw still uses the old data.
                    if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                        requestWidgetRefresh(context, address);
                    }
                }
            } else {
                //Lay thoi tiet hien tai
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

                // The current entry already belongs to the present hour, so it is shown directly
                // without searching the hourly list.
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                views.setImageViewBitmap(R.id.iv_background_widget, null);
            }
        } else {
            // Skips the request while this address key is already being fetched, or offline, so
            // repeated updates do not queue duplicate loads.
            if (!WidgetPrefs.fetchingAddressKeys.contains(location) && UtilsLib.isNetworkConnect(context)) {
                // The flag set next makes the spinner show below, even before the loading state is
                // recorded.
                requestWidgetRefresh(context, address);
                requestWidgetRefreshed = true;
            }
            // Without data, every weather field gets a dash or is emptied, so values from an
            // earlier render do not linger.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));

            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // The next, previous and refresh taps each get an intent built from this widget's id and
        // its own action string.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        DebugLog.loge("isWidgetRefreshing: " + WidgetPrefs.isLoading(appWidgetId));
        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This check must follow the loading check so that it overrides it: a refresh started in
        // this call shows the spinner at once.
        if (requestWidgetRefreshed) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals. Every PendingIntent here uses request code 0, so without this,
        // widgets would share one PendingIntent and FLAG_UPDATE_CURRENT would overwrite another
        // widget's location extra.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds fresh views that show a not-found label, today's date, the clock and dashes. A tap
     * opens SettingActivity with the widget id as an extra in place of a location, and without
     * CLEAR_TASK.
     */
    public RemoteViews buildNoLocationViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans_3x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, " + "MMMM dd"));

        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // In 12h mode the clock and the AM/PM marker go into separate views; in 24h mode the
        // marker view is emptied.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type,"");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }
}
