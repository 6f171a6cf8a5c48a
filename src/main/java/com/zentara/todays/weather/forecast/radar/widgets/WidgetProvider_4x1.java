/*
 * Draws one stored location's current weather into a 4x1 widget, using a layout picked by screen
 * height. updateAppWidget resolves the saved address position. With no address it shows
 * placeholders. Otherwise it starts a WeatherLoadTask, whose background fetch feeds renderWeather
 * on the main thread. renderWeather first writes the device clock and date, then, if data arrived,
 * rewrites time and date in the forecast location's zone and fills summary, icon, background and
 * temperature. Missing or thirty-minute-old data triggers requestWidgetRefresh when online.
 * refreshWidget toggles only the refresh button and its animation from WidgetPrefs' loading flag.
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
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x1 extends BaseWidgetProvider {

    /**
     * Tracks only the most recently started load, so that a newer update of the same widget can
     * cancel it before its result is drawn.
     */
    private WeatherLoadTask currentTask = null;

    @Override
    public Class getReceiverClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run in order and the first true one wins: a screen above the maximum height gets
     * the note8 layout even if the later checks would also hold. When none holds, the base 4x1
     * layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x1;
        if (isAboveMaxHeight(context)) {
            layoutId = R.layout.view_widget_4x1_note8;

        } else if (isAboveMinHeight(context)) {
            layoutId = R.layout.view_widget_4x1_s8;
        } else if (shouldUseSmallLayout(context))
            layoutId = R.layout.view_widget_4x1_hl;

        return layoutId;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // This uses the same height-chosen layout as the full render, so the partial update
        // applies to the view tree already on screen.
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

        int address_position = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);

        // The saved position picks which stored address this widget shows; a null result means
        // there is nothing to show.
        Address address = navigator.resolveAddress(context, address_position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // With no address there is nothing to fetch, so placeholders are pushed at once and no
            // task is started.
            appWidgetManager.updateAppWidget(appWidgetId, buildNoLocationViews(context, appWidgetId));
        } else {
            // Lay day du thong tin thoi tiet
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Only a task for this same widget is cancelled. A cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so its older result never overwrites the newer
            // one. A task for another widget keeps running.
            if (currentTask != null && currentTask.appWidgetId == appWidgetId) {
                currentTask.cancel(true);
            }

            currentTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, location);
            currentTask.execute("");

        }
    }

    /**
     * Carries the widget's views, address and location key, so the fetch runs in doInBackground
     * and the drawing runs in onPostExecute; the execute argument is not used.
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
     * The clock, date and address written first from the device are fallbacks; the data branch
     * below overwrites them in the forecast location's zone.
     */
    private void renderWeather(Context context,
                               AppWidgetManager manager, int appWidgetId,
                               RemoteViews views, Address address, String location,
                               WeatherEntity weatherEntity) {
        boolean requestWidgetRefreshed = false;
        //time
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        // The date header is first computed for the device's time zone id and is recomputed later
        // for the forecast's zone.
        String day = getDateHeader(context, TimeZone.getDefault().getID());

        views.setTextViewText(R.id.tv_widget_date, day);

        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

        views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));

        if (weatherEntity != null) {
            int offset = 0;

            try {
                // The parsed offset (hours times 3,600,000, so "7" gives 25,200,000) is then
                // replaced. For the device's current address, the device zone's offset now is
                // used; for any other address, the offset of the forecast's timezone ID is used,
                // with DST included. If parsing fails, the catch skips both branches and offset
                // stays 0, so the time shows in UTC.
                offset = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));
                //địa điểm hiện tại
                if (address.isCurrentAddress) {
                    int time_offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        time_offset += TimeZone.getDefault().getDSTSavings();
                    }

                    if (offset != time_offset)
                        offset = time_offset;
                } else {
                    //Địa điểm hỗ trợ
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so such a
                    // forecast is shown in UTC.
                    int time_offset = timeZone.getRawOffset();

                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        time_offset += timeZone.getDSTSavings();
                    }

                    if (offset != time_offset)
                        offset = time_offset;
                }

            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            // Re-reading the date in the forecast's zone lets a location already past midnight
            // show its own date.
            day = getDateHeader(context, weatherEntity.getTimezone());

            views.setTextViewText(R.id.tv_widget_date, day);

            // In 24h mode the marker view is emptied. In 12h mode the hour and the AM/PM marker
            // are split across two views, both in the same offset.
            String hour = DateHelper.formatNow(offset, "HH:mm");
            views.setTextViewText(R.id.tv_widget_hour, hour);
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                hour = DateHelper.formatNow(offset, "hh:mm");
                views.setTextViewText(R.id.tv_widget_hour, hour);
                views.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatNow(offset, "a"));
            }

            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // The status icon is chosen from the summary text and the icon code together; the
            // background is chosen from the icon code alone.
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            if (temperatureUnit.equals("C")) {
                // The reading is rounded before conversion and rounded again after, so a value
                // like 71.6 is converted from 72 and the label is a whole number.
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            // A null bitmap clears any image set earlier on the background view.
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            StringBuilder stringBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherEntity.getCurrently().getPrecipType())) {
                stringBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                stringBuilder.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                stringBuilder.append(" ").append("0");
            }
            stringBuilder.append("%");

            // 1,800,000 ms is thirty minutes. Unlike the no-data branch, this path neither checks
            // whether the address is already being fetched nor forces the spinner on, and the old
            // data stays on screen.
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L) {
                if (UtilsLib.isNetworkConnect(context))
                    requestWidgetRefresh(context, address);
            }
        } else {
            // No refresh is requested while this location key is already being fetched, or while
            // offline, so repeated updates do not start duplicate loads.
            if (!WidgetPrefs.fetchingAddressKeys.contains(location)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    requestWidgetRefreshed = true;
                }
            }

            // Every weather field gets a dash or is emptied, so values from an earlier render do
            // not remain.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));

            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // The next, previous and refresh taps each get an intent built from this widget's id and
        // an action string.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");

        //Set action cho animation
        PendingIntent animationIntent = createActionIntent(context, 11, "fake"); // Khong lam gi ca

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, animationIntent);

        // When addressCount is one or less there is no other address to step to, so both arrows
        // are hidden.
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

        // This must come after the loading check so that a refresh started in this call shows the
        // spinner even before the loading state is recorded.
        if (requestWidgetRefreshed) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's intent distinct under
        // Intent.filterEquals. With request code 0 everywhere, FLAG_UPDATE_CURRENT would otherwise
        // overwrite one widget's location extra with another's.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        manager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always uses the base 4x1 layout rather than the height-chosen one. A tap opens
     * SettingActivity with the widget id as an extra and without CLEAR_TASK.
     */
    public RemoteViews buildNoLocationViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);
        //time
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateHelper.formatDate(context, System.currentTimeMillis()));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");

        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");

        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        // Here the 12h clock and its AM/PM marker share one view, and the separate marker view
        // stays empty.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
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
