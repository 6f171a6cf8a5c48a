/*
 * Drives a 4x3 home-screen weather widget. updateAppWidget resolves the widget's saved address
 * position to an Address and shows an empty layout when none resolves. Otherwise it starts a
 * WeatherLoadTask that loads weather for a lat/lng key off the main thread and hands the result to
 * populateViews. populateViews binds time, date, temperatures, precipitation, humidity, click
 * intents and the refresh spinner, then pushes a full update. refreshWidget only swaps the refresh
 * icon and spinner. Base-class fields such as navigator, timeFormat, temperatureUnit and
 * addressCount are read as shared state while binding.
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

import java.util.TimeZone;

public class WidgetProvider_4x3 extends BaseWidgetProvider {

    /**
     * Holds one task for all widget ids. Starting a load for a different widget replaces this
     * reference without cancelling the earlier task, which still runs to completion.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getReceiverClass() {
        return WidgetProvider_4x3.class;
    }



    @Override
    public int getRowCount() {
        return 3;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Uses the same layout choice as the full update, so the two visibility targets exist in
        // the inflated views.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Swaps only the refresh icon and the spinner. The partial update keeps the other views
        // as they were bound.
        if (WidgetPrefs.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    public int getLayoutId(Context context) {
        // The checks run in order and the first true one decides, so a device passing both height
        // checks gets the note8 layout. The plain 4x3 layout is used only when none holds.
        if (isAboveMaxHeight(context)) {
            return R.layout.view_widget_4x3_note8;
        } else if (isAboveMinHeight(context)) {
            return R.layout.view_widget_4x3_s8;
        } else if (shouldUseSmallLayout(context)) {
            return R.layout.view_widget_4x3_hl;
        } else {
            return R.layout.view_widget_4x3;
        }
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily on the first update. WeatherLoadTask reads this same field from its
        // background thread, so it must be set before the task is executed.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        // The stored position for this widget id selects which saved address is shown; the next
        // and previous actions change it.
        int currentPosition = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, currentPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address, the empty layout replaces the whole widget and no load is started.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createEmptyViews(context, appWidgetId));
        } else {
            // The key identifies the location both for the weather lookup and for the in-flight
            // check against WidgetPrefs.fetchingAddressKeys in populateViews.
            String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat()
                    , address.getGeometry().getLocation().getLng());
            // Only one load runs per widget. A newer update cancels the pending one, so
            // a slow earlier result cannot overwrite the views for the latest address.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, key);
            // The string argument is ignored by doInBackground. The result reaches populateViews
            // through onPostExecute on the main thread.
            loadTask.execute("");
        }

    }

    /**
     * Binds fallback values from the device clock and default time zone first, then overwrites
     * them when weather is present. It ends with a full updateAppWidget, so every view the layout
     * needs must be set here, not only the changed ones.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager
            , int appWidgetId, RemoteViews remoteViews, Address address, String key, WeatherEntity weather) {

        boolean isFetchingData = false;

        // Device-clock time, used as is only when no weather is loaded; the weather branch
        // recomputes it with the location's offset.
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

        remoteViews.setTextViewText(R.id.tv_widget_date, getDateHeader(context, TimeZone.getDefault().getID()));

        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        if (weather != null) {
            int offset;
            try {
                // offset is given in hours; convert to milliseconds
                offset = (int) (Float.parseFloat(weather.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception e) {
                offset = 0;
                DebugLog.loge(e);
            }

            // The header switches from the device time zone to the zone reported with the weather.
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateHeader(context, weather.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(offset, "HH:mm"));

            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateHelper.formatNow(offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateHelper.formatNow(offset, "a"));
            }

            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(weather.getCurrently().getIcon()));

            if (this.temperatureUnit.equals("C")) {
                // Each value is rounded to a whole Fahrenheit degree before conversion and rounded
                // again after it. The daily list is read at index 0 and must be non-empty, or this
                // line throws.
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                // Fahrenheit values are shown as stored, only rounded.
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            // Clears any bitmap on the other background view, so only the resource chosen above
            // from the current icon shows.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

            StringBuilder sb = new StringBuilder();
            // Builds text such as "(<type name>) 50%" from a probability of "0.5". When the type
            // is unknown the prefix is skipped and the text starts with a space, as in " 50%".
            if (!WeatherUtils.isPrecipTypeUnknown(context, weather.getCurrently().getPrecipType())) {
                sb.append("(" + WeatherUtils.getPrecipTypeName(context, weather.getCurrently().getPrecipType()) + ")");
            }
            try {
                // A null probability is read as "0". A non-numeric one is caught and also shows 0.
                // The cast truncates rather than rounds.
                sb.append(" " + (int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100.0F));
            } catch (NumberFormatException ignored) {
                sb.append(" 0");
            }
            sb.append("%");
            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, sb.toString());
            // Humidity is a fraction, so 0.63 becomes "63%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round((weather.getCurrently().getHumidity() * 100.0))) + "%");

            long timeUpdate = System.currentTimeMillis() - weather.getUpdatedTime();
            // refresh data older than 30 minutes
            if (timeUpdate >= 1800000L) {
                // Stale data stays on screen; the refresh request is sent only when a network is
                // available.
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                }
            }
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // Without data, a fetch is requested only when none is already running for this key
            // and the device is online. Only then is isFetchingData set, which forces the spinner
            // below.
            if (!WidgetPrefs.fetchingAddressKeys.contains(key)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    isFetchingData = true;
                }
            }
            // Placeholders replace the address, summary and temperature, so the widget shows no
            // stale values for a location it has no data for.
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherIconMapper.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        }


        // Each control gets its own PendingIntent built from this widget id and a distinct action
        // string, so taps can be told apart per button and per widget.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");

        PendingIntent itemsClickIntentTemplate_Hourly = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT");

        PendingIntent itemsClickIntentTemplate_Daily = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        // List rows supply fill-in intents that merge into these templates, so one template serves
        // every row of each list.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, itemsClickIntentTemplate_Hourly);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, itemsClickIntentTemplate_Daily);

        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // With at most one saved address there is nothing to step to, so both arrows are hidden.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        if (WidgetPrefs.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the loading-state check so that a fetch started in this pass shows the
        // spinner even before WidgetPrefs reports loading.
        if (isFetchingData) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent launchMain = new Intent(context, SettingActivity.class);
        // The action makes the Intent differ per widget. Because the request code is always 0,
        // without it every widget would share one PendingIntent and FLAG_UPDATE_CURRENT would
        // overwrite the location extra.
        launchMain.setAction(String.valueOf(appWidgetId));
        launchMain.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK with CLEAR_TASK clears any existing task for the activity before
        // SettingActivity starts.
        launchMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingLaunchIntentMain = PendingIntent.getActivity(context, 0, launchMain,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingLaunchIntentMain);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Builds the layout for a widget with no resolved address, using only the device clock and
     * default time zone. Unlike the populated layout, its tap passes the widget id as an extra
     * instead of an address name.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateHelper.formatDate(context, System.currentTimeMillis()));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent launchMain = new Intent(context, SettingActivity.class);
        // The action string keeps each widget's PendingIntent distinct despite the shared request
        // code of 0.
        launchMain.setAction(String.valueOf(appWidgetId));
        launchMain.putExtra("appWidgetId", appWidgetId);
        launchMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingLaunchIntentMain = PendingIntent.getActivity(context, 0, launchMain,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingLaunchIntentMain);

        return remoteViews;
    }

    /**
     * Captures every argument of the updateAppWidget call that created it, so populateViews binds
     * the views and address of that call. As an inner class it also reads the provider's navigator
     * field.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private RemoteViews remoteViews;
        private Address address;
        private AppWidgetManager appWidgetManager;
        private String locationKey;
        private int appWidgetId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId
                , RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... voids) {
            // Runs on a background thread. A null result is allowed and leads populateViews into
            // its placeholder branch.
            return navigator.getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // AsyncTask skips onPostExecute for a cancelled task, which is what lets the cancel in
            // updateAppWidget stop an older result from being bound.
            populateViews(context, appWidgetManager, appWidgetId
                    , remoteViews, address, locationKey, weatherEntity);
        }
    }

}
