/*
 * Builds and refreshes a 4-column, 3-row transparent home-screen widget that shows current weather
 * for one address per widget. updateAppWidget resolves the widget's saved address through a
 * WidgetAddressHelper, then starts a background WeatherLoadTask whose result is handed back on the
 * main thread to fillWidgetViews, which fills the RemoteViews with values or placeholders and
 * pushes a full update. refreshWidget touches only the refresh icon and its animation, driven by
 * WidgetPrefs.isLoading, through a partial update. A single loadTask field is shared by every
 * widget this provider serves, and the layout is chosen again by screen-height checks on each
 * call.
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
 * Relies on inherited state from BaseWidgetProvider: navigator, temperatureUnit and timeFormat are
 * read here but never assigned, except navigator, which is created lazily in updateAppWidget.
 */
public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {

    @Override
    public Class getReceiverClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        // Reports three rows to the base provider.
        return 3;
    }

    /**
     * Checks run from largest to smallest, so a screen that passes the max-height test gets the
     * note8 layout even if it would also pass the later tests. The default layout is used only
     * when no check matches. refreshWidget and updateAppWidget both call this, so a partial update
     * targets the same layout as the full one.
     */
    public int getLayoutResource(Context context) {
        if (isAboveMaxHeight(context)) {
            return R.layout.view_widget_transparent_4x3_note8;
        } else if (isAboveMinHeight(context)) {
            return R.layout.view_widget_transparent_4x3_s8;
        } else if (shouldUseSmallLayout(context)) {
            return R.layout.view_widget_transparent_4x3_hl;
        } else {
            return R.layout.view_widget_transparent_4x3;
        }
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        // Only the refresh indicators are set here. The partial update applies just these to the
        // widget.
        if (WidgetPrefs.isLoading(widgetId)) {
            // The two refresh views are always set to opposite visibility, so exactly one of them
            // is visible.
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // navigator must exist before the task starts, because WeatherLoadTask.doInBackground
        // calls it.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        // The saved position selects which stored address this widget shows. resolveAddress can
        // return null, which sends the update to the placeholder layout below.
        int position = WidgetPrefs.loadWidgetAddressPosition(context, widgetId);
        Address addressWidget = navigator.resolveAddress(context, position, widgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        // This first header uses the device zone. fillWidgetViews later replaces it with the
        // location's zone when data arrives, or with a device-time string when it does not.
        String timezone = TimeZone.getDefault().getID();
        String dateHeader = getDateHeader(context, timezone);
        views.setTextViewText(R.id.tv_widget_day, dateHeader);

        if (addressWidget == null) {
            // The views built above are discarded here, including the date header. No load task is
            // started for a widget without an address.
            views = buildEmptyViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, views);
        } else {
            // The latitude/longitude key identifies both the stored weather record and the entry
            // in WidgetPrefs.fetchingAddressKeys.
            String keyAddress = WeatherUtils.buildLocationKey(addressWidget.getGeometry().getLocation().getLat(),
                    addressWidget.getGeometry().getLocation().getLng());

            // Only one load runs per widget. Cancelling the earlier task stops its
            // onPostExecute from running, so an older result cannot overwrite the views of a newer
            // request.
            if (loadTask != null && loadTask.widgetId == widgetId) {
                loadTask.cancel(true);
            }

            // loadTask holds one task for all widgets. A load for widget B replaces the reference
            // to widget A's task without cancelling it, so both tasks can still complete and
            // update their own widgets.
            loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, views, addressWidget, keyAddress);
            // The empty string argument is ignored by doInBackground. As with any AsyncTask,
            // execute must be called on the main thread.
            loadTask.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute. With data it fills every field; without data it
     * shows placeholders and may start a fetch. Both paths then wire the click intents and refresh
     * state and do a full update. addressWidget must be non-null because the settings intent reads
     * its formatted address.
     */
    private void fillWidgetViews(Context context, AppWidgetManager appWidgetManager,
                                 int widgetId, RemoteViews views, Address addressWidget,
                                 String keyAddress, WeatherEntity data) {

        views.setTextViewText(R.id.tv_address_name, addressWidget.getFormatted_address());
        boolean requestFetch = false;
        if (data != null) {
            // Millisecond offset used to format the clock. For example, a feed offset of "5.5"
            // gives 5.5 × 3,600,000 = 19,800,000 ms. If parsing throws, it stays 0 and the zone
            // overrides below are skipped.
            int timeOffset = 0;

            try {
                Float offset = Float.parseFloat(data.getOffset());
                timeOffset = (int) (offset * 60 * 60 * 1000);

                // For the device's own address, the device zone replaces the feed offset. For
                // example, a raw offset of +1 h (3,600,000) during DST adds DST savings of
                // 3,600,000, giving 7,200,000.
                if (addressWidget.isCurrentAddress) {
                    int rawOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != rawOffset) {
                        timeOffset = rawOffset;
                    }
                } else {
                    // For other addresses, the feed's zone ID is used, with DST added when it is
                    // in effect now. Java's TimeZone.getTimeZone returns GMT for an unknown ID,
                    // which gives an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(data.getTimezone());
                    int rawOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += timeZone.getDSTSavings();
                    }
                    if (timeOffset != rawOffset) {
                        timeOffset = rawOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The header is now formatted in the location's own zone, replacing the device-zone
            // header.
            String dateHeader = getDateHeader(context, data.getTimezone());
            views.setTextViewText(R.id.tv_widget_day, dateHeader);

            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(data.getCurrently().getSummary(), context));

            // Humidity arrives as a fraction: 0.63 × 100 rounds to 63, shown as "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(data.getCurrently().getHumidity() * 100.0)) + "%");

            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, data.getCurrently().getUvIndex()));

            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(data.getCurrently().getSummary(), data.getCurrently().getIcon()));
            // The first daily entry is treated as today. It supplies the moon phase here and the
            // max/min temperatures below.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(data.getDaily().getData().get(0).getMoonPhase())));

            // Feed temperatures are treated as Fahrenheit. Each is rounded before conversion and
            // again after, so 71.6 becomes 72 before it is converted.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(data.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // "12h" splits the time into hh:mm plus a separate AM/PM view. Any other value uses
            // HH:mm and clears the marker. Both forms use timeOffset rather than device time.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatNow(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds "(type) NN%". The type prefix appears only when the precipitation type is
            // known. A null probability counts as "0", and a non-numeric one shows 0. The cast
            // truncates, so 0.357 becomes 35.
            StringBuilder rainProbability = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeUnknown(context, data.getCurrently().getPrecipType())) {
                rainProbability.append("(").append(WeatherUtils.getPrecipTypeName(context, data.getCurrently().getPrecipType())).append(")");
            }
            try {
                rainProbability.append(" ");
                Float precipProbability = Float.parseFloat(data.getCurrently().getPrecipProbability() == null ? "0" : data.getCurrently().getPrecipProbability());
                rainProbability.append((int) (precipProbability * 100));
            } catch (NumberFormatException e) {
                rainProbability.append(" ").append("0");
            }
            rainProbability.append("%");
            views.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, data.getCurrently().getWindSpeed()));

            long currentTime = System.currentTimeMillis();
            // Data at least 30 minutes old (1,800,000 ms) triggers a refresh request when online.
            // The stale values are still shown until new data arrives.
            if (currentTime - data.getUpdatedTime() >= 30 * 60 * 1000) { //cap 30 min
                if (UtilsLib.isNetworkConnect(context))
                    requestWidgetRefresh(context, addressWidget);
            }

            // The list adapters are bound first and then notified, so the hourly and daily
            // collections reload against these views.
            bindRemoteAdapters(context, views, widgetId);
            WeatherUtils.notifyWidgetDataChanged(context, widgetId);
        } else {
            // A fetch starts only if this key is not already being fetched and the network is up.
            // requestFetch then forces the loading animation below.
            if (!WidgetPrefs.fetchingAddressKeys.contains(keyAddress)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestFetch = true;
                    requestWidgetRefresh(context, addressWidget);
                }
            }

            // With no weather data there is no location zone, so the header falls back to device
            // time.
            String dateHeader = UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd");
            views.setTextViewText(R.id.tv_widget_day, dateHeader);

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

        // Click intents are attached on both the data and placeholder paths, so the widget stays
        // interactive before data exists.
        PendingIntent pendingIntentWidgetRefresh = createActionIntent(context, widgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentWidgetRefresh);

        PendingIntent pendingIntentHourly = createActionIntent(context, widgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT");
        PendingIntent pendingIntentDaily = createActionIntent(context, widgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT");

        // Items in the two lists fill in these templates, so per-row taps send the hourly and
        // daily actions for this widget.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntentHourly);
        views.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentDaily);

        // The animation view gets its own intent with action "fake" and request code 11. A tap
        // while loading therefore does not send the refresh action.
        PendingIntent pendingIntentTap = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingIntentTap);

        //Refreshing states
        if (WidgetPrefs.isLoading(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This must come after the isLoading block because it overrides that state when a fetch
        // was just requested.
        if (requestFetch) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingsIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals. Without it, FLAG_UPDATE_CURRENT with request code 0 would overwrite
        // another widget's address extra.
        settingsIntent.setAction(String.valueOf(widgetId));
        settingsIntent.putExtra("KEY_LOCATION_WIDGET", addressWidget.getFormatted_address());
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A full update replaces the widget's whole view state, unlike the partial update in
        // refreshWidget.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * A non-static inner task that captures everything fillWidgetViews needs. doInBackground runs
     * off the main thread, and onPostExecute runs on it, where RemoteViews are applied.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address addressWidget;
        private String keyAddress;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int widgetId, RemoteViews views, Address addressWidget,
                               String keyAddress) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.addressWidget = addressWidget;
            this.keyAddress = keyAddress;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // May return null, which fillWidgetViews turns into placeholders and possibly a fetch.
            return navigator.getWeatherData(context, keyAddress);
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            fillWidgetViews(context, appWidgetManager, widgetId, views, addressWidget, keyAddress, data);
        }
    }

    /**
     * Shared across every widget id this provider instance updates; see updateAppWidget for how it
     * is replaced.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Placeholder views for a widget with no resolvable address. Every value field shows "--", and
     * the clock uses device time.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));

        String dateHeader = UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd");
        views.setTextViewText(R.id.tv_widget_day, dateHeader);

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

        // Tap action for widget
        Intent intentClick = new Intent(context, SettingActivity.class);
        // The per-widget action keeps each widget's pending intent distinct. This intent carries
        // the widget id extra instead of an address name, and omits FLAG_ACTIVITY_CLEAR_TASK.
        intentClick.setAction(String.valueOf(appWidgetId));
        intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

}
