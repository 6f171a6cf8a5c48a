/*
 * Draws a 4x4 home-screen weather widget. updateAppWidget resolves the widget's saved address,
 * cancels any earlier load still running for the same widget, and starts a WeatherLoadTask that
 * reads weather for a lat/lng key off the main thread, then hands the result to fillViews on the
 * main thread. fillViews sets text, icons, list adapters and click intents. When no data exists it
 * shows placeholders and may request a fetch, and then it pushes the whole layout. refreshWidget
 * only toggles the refresh spinner, and createNotFoundViews builds the fallback used when no
 * address resolves.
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

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {

    /**
     * Holds the most recent load started by this provider instance. A new update replaces it, and
     * only a task for the same widget id is cancelled first, so loads for other widgets keep
     * running.
     */
    private WeatherLoadTask loadTask = null;

    // Get provider class
    @Override
    public Class getReceiverClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Picks the layout from screen height checks taken in order: the tallest variant first, then
     * the mid variant, then the compact one. The first check that passes wins, and the plain 4x4
     * layout is used when none does.
     */
    public int chooseLayoutId(Context context) {
        int layout_id = R.layout.view_widget_transparent_4x4;;
        if (isAboveMaxHeight(context)) {
            layout_id = R.layout.view_widget_transparent_4x4_note8;
        } else if (isAboveMinHeight(context)) {
            layout_id = R.layout.view_widget_transparent_4x4_s8;
        } else if (shouldUseSmallLayout(context)) {
            layout_id = R.layout.view_widget_transparent_4x4_hl;
        }
        return layout_id;
    }

    /**
     * Works from WidgetPrefs.isLoading: while a load is marked, the static refresh icon is hidden
     * and the animated one shown, and the reverse otherwise, so exactly one of the two is visible.
     */
    @Override
    public void refreshWidget(Context context, int widgetId) {
        // This redraws only the refresh icon state. partiallyUpdateAppWidget keeps the weather
        // fill as it was.
        RemoteViews views = new RemoteViews(context.getPackageName(), chooseLayoutId(context));
        if (WidgetPrefs.isLoading(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Instruct the widget manager to update the widget
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The address helper is created on first use and kept in the navigator field, which
        // WeatherLoadTask also reads.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        int addressPos = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);

        // The stored position for this widget id selects which address to show; a null result
        // means none could be resolved.
        Address address = navigator.resolveAddress(context, addressPos, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), chooseLayoutId(context));
        if (address == null) {
            // Falls back to the not-found layout and returns before any task is started, so
            // fillViews is never reached without an address.
            appWidgetManager.updateAppWidget(appWidgetId, createNotFoundViews(context, appWidgetId));
            return;
        }
        // The key built from latitude and longitude is used both to read cached weather and to
        // check whether a fetch for that location is already in progress.
        String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

        // Only the latest load for this widget may fill the views. An older task still
        // running would otherwise overwrite a newer result.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            // cancel(true) on an AsyncTask means its onPostExecute is not run, so the cancelled
            // task cannot call fillViews.
            loadTask.cancel(true);
        }

        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, key);
        // The string argument is ignored by doInBackground; the task reads everything from its own
        // fields.
        loadTask.execute("");
    }

    /**
     * Captures the widget id, views, address and key at construction, so the result is applied to
     * the widget it was started for even after loadTask points to a newer task.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private RemoteViews views = null;
        private Address address = null;
        private String key = "";
        private Context context = null;
        private AppWidgetManager appWidgetManager = null;
        private int appWidgetId = -1;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread; a null return sends fillViews down the placeholder path.
            return navigator.getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread, where the finished RemoteViews are pushed to the
            // AppWidgetManager.
            WidgetTransparentProvider_4x4.this.fillViews(context, appWidgetManager, appWidgetId, views, address, key, weatherEntity);
        }
    }

    private void fillViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String key, WeatherEntity weatherEntity) {
        boolean loadData = false;
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Uses the device time zone first; when weather data is present this header is replaced
        // with one for the weather's own time zone.
        views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, TimeZone.getDefault().getID()));

        if (weatherEntity != null) {
            int offset = 0;
            try {
                // The offset arrives in hours and is turned into milliseconds, so "5.5" gives 5.5
                // × 3,600,000 = 19,800,000. Both branches below then replace it with a time zone's
                // current offset, including daylight saving when in effect, so the parsed value
                // only stands if they match. If any step throws, offset keeps the last value
                // assigned, which is 0 if parsing itself failed.
                offset = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));
                // For the device's own location the device time zone is used. For any other
                // address the time zone named in the weather data is looked up, and an unknown id
                // makes TimeZone.getTimeZone return GMT, offset 0.
                if (address.isCurrentAddress) {
                    int nowOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        nowOffset = nowOffset + TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != nowOffset) {
                        offset = nowOffset;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int nowOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        nowOffset = nowOffset + timeZone.getDSTSavings();
                    }

                    if (offset != nowOffset) {
                        offset = nowOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Index 0 of the daily list is taken as today, so the list must have at least one
            // entry; the moon phase string is parsed as a double for the icon lookup.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // Temperatures are converted from Fahrenheit only for "C". Each value is rounded
            // before conversion and again after it, so 71.6 becomes 72, then about 22.2 °C, shown
            // as 22.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Clock text uses the offset computed above through DateHelper.formatNow. 12-hour mode
            // puts the AM/PM marker in its own view, and 24-hour mode clears that view.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatNow(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds the precipitation text as the type name in brackets followed by the
            // percentage. With an unknown type nothing is added here, so the text starts with a
            // space, as " 25%".
            StringBuilder precipitation = new StringBuilder();
            if (WeatherUtils.isPrecipTypeUnknown(context, weatherEntity.getCurrently().getPrecipType())) {
                precipitation.append("");
            } else {
                precipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            int precipPercentage = 0;
            try {
                // A null probability counts as "0", and "0.25" becomes 25. The float product is
                // cast to int, so fractions are truncated, not rounded, and text that is not a
                // number shows 0.
                precipPercentage = (int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100);
                precipitation.append(" ").append(precipPercentage);
            } catch (NumberFormatException e) {
                precipitation.append(" 0");
            }
            precipitation.append("%");
            views.setTextViewText(R.id.tv_rain_probability, precipitation.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Cached data older than 30 minutes is refreshed in the background
            long diff = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
            // 30 × 60 × 1000 = 1,800,000 ms. With no network the stale data is still shown and no
            // refresh is requested.
            if (diff >= (30 * 60 * 1000)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                }
            }

            // Only reached with weather data; on the placeholder path these adapters are not
            // bound.
            bindRemoteAdapters(context, views, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // A key already in fetchingAddressKeys means a fetch for this location is underway, so
            // no second request is made. loadData records that this call did start one.
            if (!WidgetPrefs.fetchingAddressKeys.contains(key)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    loadData = true;
                }
            }
            // Placeholders use the device clock, since no weather time zone is known.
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

        PendingIntent actionIntentRefresh = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
        PendingIntent actionIntentHourly = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT");
        PendingIntent actionIntentDaily = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT");

        // The hourly and daily lists get PendingIntent templates, which their items fill in; the
        // refresh icon gets a direct click intent.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, actionIntentRefresh);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, actionIntentHourly);
        views.setPendingIntentTemplate(R.id.widget_daily_list, actionIntentDaily);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        if (WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Checked after the prefs state, so a fetch started in this call shows the spinner even if
        // WidgetPrefs does not yet report loading.
        if (loadData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent bIntent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id keeps each widget's PendingIntent distinct. With
        // request code 0 and FLAG_UPDATE_CURRENT, intents differing only in extras would share one
        // PendingIntent and overwrite each other's location extra.
        bIntent.setAction(String.valueOf(appWidgetId));
        bIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        bIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, bIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A full update replaces everything the widget shows with this layout, unlike the partial
        // update in refreshWidget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always uses the 4x2 transparent layout with "--" placeholders and a location-not-found
     * label. Its tap opens settings with the widget id as an extra instead of an address.
     */
    public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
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

        Intent bIntent = new Intent(context, SettingActivity.class);
        bIntent.setAction(String.valueOf(appWidgetId));
        bIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Unlike the intent set in fillViews, this one omits FLAG_ACTIVITY_CLEAR_TASK.
        bIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, bIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }
}
