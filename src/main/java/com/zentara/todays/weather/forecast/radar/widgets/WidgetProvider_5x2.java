/*
 * Renders a 5x2 home-screen weather widget for one saved address per widget id. updateAppWidget
 * resolves the address through the shared navigator helper. With no address it pushes a
 * placeholder layout; otherwise it starts a WeatherFetchTask that loads weather for a lat/lng key
 * off the main thread, and then bindWeatherViews fills text, icons, click intents and
 * refresh-spinner state before pushing the full RemoteViews. refreshWidget only swaps the refresh
 * icon and its animation through a partial update. The layout is chosen again from the height
 * checks on every build, and one refreshTask field is shared by all widgets this provider instance
 * updates.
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
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherIconMapper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x2 extends BaseWidgetProvider {

    /**
     * Holds only the most recently started task. updateAppWidget cancels it only when it belongs
     * to the same widget id, so starting a fetch for another widget just replaces this reference.
     */
    private WeatherFetchTask refreshTask = null;

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public Class getReceiverClass() {
        return WidgetProvider_5x2.class;
    }

    /**
     * The checks run in order and the first match wins, so the tallest height test takes priority.
     * The default layout is used when none of them match.
     */
    public int selectLayout(Context context) {
        if (isAboveMaxHeight(context)) {
            return R.layout.view_widget_5x2_note8;
        } else if (isAboveMinHeight(context)) {
            return R.layout.view_widget_5x2_s8;
        } else if (shouldUseSmallLayout(context)) {
            return R.layout.view_widget_5x2_hl;
        }
        return R.layout.view_widget_5x2;
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        // Fresh views are built here with only the two refresh views set, because the partial
        // update below merges them into what is already on screen.
        RemoteViews views = new RemoteViews(context.getPackageName(), selectLayout(context));
        if (WidgetPrefs.isLoading(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A partial update leaves the widget's other content as it is. A full updateAppWidget with
        // these nearly empty views would replace everything displayed.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // navigator is also read by WeatherFetchTask.fetchWeather, so it must exist before a task
        // is started below.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        int addressPosition = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
        // A null address means no location is stored for this position, and the placeholder branch
        // is taken.
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);

        // These views go to the task and are filled only later in bindWeatherViews; the
        // placeholder branch builds its own views instead.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                selectLayout(context));
        if (address == null) {
            // no location added yet
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            // The same key is used to look up weather in fetchWeather and to check
            // fetchingAddressKeys when no weather is available.
            String locationKey = WeatherUtils.buildLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()
            );
            // Only one fetch per widget is kept. A newer update cancels the earlier
            // task, so its onPostExecute will not bind stale results over the new ones.
            if (refreshTask != null && refreshTask.appWidgetId == appWidgetId) {
                refreshTask.cancel(true);
            }
            refreshTask = new WeatherFetchTask(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    views,
                    address,
                    locationKey
            );
            // The string argument is never read; fetchWeather uses only the locationKey captured
            // in the task.
            refreshTask.execute("");
        }
    }

    /**
     * Binds one widget from a possibly null WeatherEntity. It first writes device-time values,
     * then overwrites them with location-specific values when weather exists, or with "--"
     * placeholders when it does not. The views are pushed with a full update at the end, and
     * address must be non-null because its name is read unconditionally.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {

        // Set when this call itself requests a refresh, so the spinner shows even if the stored
        // loading flag is not yet set.
        boolean fetchStarted = false;

        // The 24-hour device time is the default; the 12h branch overwrites it and fills the AM/PM
        // field, which otherwise stays empty.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, getDateHeader(context, TimeZone.getDefault().getID()));

        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        // An empty icon key gives the default background; it is replaced once weather data is
        // bound.
        views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));

        if (weatherEntity != null) {

            // Offset in milliseconds used for sunrise, sunset and the clock. It stays 0 (UTC) if
            // the first parse below throws.
            int temptimeZone = 0;
            // The daily list must hold at least one day; an empty list throws here, outside the
            // try.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            try {
                // The offset is in hours as text, e.g. "5.5" gives 5.5 * 3,600,000 = 19,800,000
                // ms.
                temptimeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The device's current location uses the device zone; saved places use the zone id
                // from the weather data.
                if (address.isCurrentAddress) {
                    TimeZone tz = TimeZone.getDefault();
                    temptimeZone = tz.getRawOffset();
                    // DST savings are added only when the zone is in daylight time now. For
                    // example, a raw -18,000,000 ms becomes -14,400,000 ms during DST.
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        temptimeZone += tz.getDSTSavings();
                    }
                    if (temptimeZone == (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000)) {
                        temptimeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    }

                } else {
                    // Java's TimeZone returns GMT for an unrecognised id, which gives an offset of
                    // 0 here.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    temptimeZone = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        temptimeZone += tz.getDSTSavings();
                    }
                    if (temptimeZone == (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000)) {
                        temptimeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Replaces the device-zone date header written above with one for the location's own
            // zone.
            views.setTextViewText(R.id.tv_widget_date, getDateHeader(context, weatherEntity.getTimezone()));

            // Humidity comes as a fraction, e.g. 0.64 rounds to "64%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
            double uvIndex = weatherEntity.getCurrently().getUvIndex();
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, uvIndex));
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_sunrise, DateHelper.formatWithPattern(dataDay.getSunriseTime() * 1000L, temptimeZone, "hh:mm a"));
                views.setTextViewText(R.id.tv_sunset, DateHelper.formatWithPattern(dataDay.getSunsetTime() * 1000L, temptimeZone, "hh:mm a"));
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(temptimeZone, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatNow(temptimeZone, "a"));
            } else {
                views.setTextViewText(R.id.tv_sunrise, DateHelper.formatWithPattern(dataDay.getSunriseTime() * 1000L, temptimeZone, "HH:mm"));
                views.setTextViewText(R.id.tv_sunset, DateHelper.formatWithPattern(dataDay.getSunsetTime() * 1000L, temptimeZone, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(temptimeZone, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
            }
            // Values are taken as Fahrenheit. In Celsius mode each is rounded to a whole degree
            // before conversion and rounded again after, so Celsius comes from the rounded value.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));

            }

            // Clears any bitmap previously set on this background view.
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            // The text becomes "(type) N%" when the precipitation type is known, or " N%" with a
            // leading space when it is not.
            StringBuilder builder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherEntity.getCurrently().getPrecipType())) {
                builder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }

            int i = 0;
            try {
                String rainProb = weatherEntity.getCurrently().getPrecipProbability();
                if (rainProb == null) {
                    rainProb = "0";
                }
                // Probability is a fraction as text, e.g. "0.4" becomes 40. Null becomes 0, and
                // unparseable text also falls back to 0 through the catch.
                float perFloat = Float.parseFloat(rainProb);
                i = (int) (perFloat * 100);
            } catch (NumberFormatException e) {
                i = 0;
            }

            builder.append(" ").append(i).append("%");

            views.setTextViewText(R.id.tv_rain_probability, builder.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // The old values stay bound on the widget while the refresh is requested; nothing is
            // requested when offline.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // Data is at least 30 minutes old
                requestWidgetRefresh(context, address);
            }

        } else {
            // Skips the request when a fetch for this location key is already recorded or there is
            // no network, so repeated updates do not start duplicates.
            if (!WidgetPrefs.fetchingAddressKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                fetchStarted = true;
                requestWidgetRefresh(context, address);
            }
            // The address name is dashed here too, overwriting the formatted address set earlier.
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


        // Each action is built per widget id, so next, previous and refresh taps act on this
        // widget only.
        PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // addressCount of 0 or 1 leaves nothing to page through, so both arrows are hidden.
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
        // Applied last so a refresh started in this call overrides the stored loading state.
        if (fetchStarted) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's PendingIntent separate. Intent
        // matching compares actions but not extras, so with request code 0 and FLAG_UPDATE_CURRENT
        // they would otherwise share one intent.
        intent.setAction(String.valueOf(appWidgetId));
        // The settings screen receives the displayed address name; CLEAR_TASK starts it in a fresh
        // task.
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shown when a widget has no address. It uses the 4x2 layout with date, clock and dashes, and
     * opens settings with the widget id as an extra instead of an address.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        // Date text is the short weekday followed by the app's formatted date, e.g. "Mon, " plus
        // that date.
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateHelper.formatDate(context, System.currentTimeMillis()));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            // In 12h mode the AM/PM marker is part of the hour text, since the hour-type field is
            // cleared above.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Inner task that loads weather off the main thread and binds it on the main thread through
     * the enclosing provider. AsyncTask skips onPostExecute for a cancelled task, which is how
     * updateAppWidget keeps superseded results from being bound.
     */
    private class WeatherFetchTask extends AsyncTask<String, String, WeatherEntity> {

        /**
         * The fields hold the arguments of the update that started the task, so binding uses those
         * views and that address even after later updates.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onWeatherLoaded(result);
        }

        protected WeatherEntity fetchWeather(String... params) {
            // Runs on the background thread and reads the provider's shared navigator; the result
            // may be null, which bindWeatherViews shows as placeholders.
            return navigator.getWeatherData(context, locationKey);
        }

        protected void onWeatherLoaded(WeatherEntity result) {
            // Runs on the main thread after doInBackground, filling and pushing the views captured
            // when the task was created.
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, locationKey, result);
        }
    }

}
