/*
 * Renders a 4x2 transparent home-screen weather widget. updateAppWidget resolves the widget's
 * saved address through the inherited navigator. With no address, it pushes the placeholder views
 * from buildNotFoundViews. Otherwise a WeatherLoadTask fetches the weather off the main thread and
 * hands the result to populateViews. That method fills text, icons, local time and click targets,
 * and may request a refresh when data is missing or stale. refreshWidget separately flips only the
 * refresh and loading icons according to WidgetPrefs.isLoading.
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

public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {

    /**
     * Holds only the most recently started load; starting a load for any widget replaces this
     * reference.
     */
    private WeatherLoadTask weatherTask = null;

    @Override
    public Class getReceiverClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    /**
     * The widget occupies two rows.
     */
    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Checks run in priority order, so a screen passing isAboveMaxHeight gets the note8 layout
     * even if it also passes isAboveMinHeight; only when all three checks fail does the default
     * layout stay.
     */
    public int getLayoutId(Context context) {
        int resId = R.layout.view_widget_transparent_4x2;

        if (isAboveMaxHeight(context)) {
            resId = R.layout.view_widget_transparent_4x2_note8;
        } else if (isAboveMinHeight(context)) {
            resId = R.layout.view_widget_transparent_4x2_s8;
        } else if (shouldUseSmallLayout(context)) {
            resId = R.layout.view_widget_transparent_4x2_hl;
        }

        return resId;
    }

    @Override
    public void refreshWidget(Context context, int widgetId) {
        // A fresh RemoteViews holding only visibility changes is applied with
        // partiallyUpdateAppWidget, so text and images already on the widget are kept rather than
        // cleared.
        RemoteViews widget = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPrefs.isLoading(widgetId)) {
            widget.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            widget.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            widget.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            widget.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(widgetId, widget);
    }

    /**
     * Resolves the widget's address and loads its weather in the background.
     */
    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The inherited navigator is created lazily on the first update, since every later step
        // resolves addresses and weather through it.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        // load or auto resolve passed address
        int addressPosition = WidgetPrefs.loadWidgetAddressPosition(context, widgetId);
        // A null result means no address could be resolved for this widget, which selects the
        // not-found branch below.
        Address address = navigator.resolveAddress(context, addressPosition, widgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            views = buildNotFoundViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, views);
        } else {
            // The weather lookup is keyed by this coordinate-based key, which is also checked
            // against WidgetPrefs.fetchingAddressKeys in populateViews.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Stop old task
            if (weatherTask != null && weatherTask.widgetId == widgetId) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(context, appWidgetManager, widgetId, views, address, locationKey);
            // The string argument is ignored by doInBackground; the task carries all it needs in
            // its fields.
            weatherTask.execute("");
        }
    }

    /**
     * A non-static inner class, so it reaches the provider's navigator and populateViews directly.
     * It captures everything needed to finish the update once the fetch returns.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private RemoteViews views;
        private Address address;
        private Context context;
        private AppWidgetManager appWidgetManager;
        private String locationKey;
        private int widgetId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {

            // Runs off the main thread; a null return is allowed and leads populateViews into its
            // placeholder branch.
            return navigator.getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread after the fetch, where the RemoteViews can be filled and
            // pushed to the widget.
            populateViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }
    }

    private void populateViews(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {

        // Set when this call itself starts a refresh, so the loading icon shows even before
        // WidgetPrefs reports the widget as loading.
        boolean isSetupLoading = false;

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        String timeZoneId = TimeZone.getDefault().getID();
        // Provisional header from the device zone; it is replaced at the weather branch with the
        // entity's own time zone when data exists.
        views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, timeZoneId));

        int offset;
        if (weatherEntity != null) {
            int serverOffset = 0;
            try {
                // The entity's offset is in hours and is converted to milliseconds, e.g. "5.5"
                // gives 5.5 × 3,600,000 = 19,800,000 and "-4" gives -14,400,000. A null or
                // unparsable offset throws, and the catch falls back to a serverOffset of 0.
                serverOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // For the device's current location the device zone is used; other addresses use
                // the time zone named by the weather data.
                if (address.isCurrentAddress) {
                    offset =
                            TimeZone.getDefault().getRawOffset();
                    // Daylight saving is added only when the present moment falls in it, e.g. a
                    // raw +3,600,000 zone with a one-hour DST becomes 7,200,000 in summer.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }

                    if (offset == serverOffset) {
                        offset = serverOffset;
                    }
                } else {
                    // Time zone IDs that TimeZone does not recognise yield GMT, giving an offset
                    // of 0 here.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());

                    offset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += timeZone.getDSTSavings();
                    }

                    if (offset == serverOffset) {
                        offset = serverOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
                // Any failure in the offset work leaves the clock at the parsed server offset, or
                // 0 if parsing itself failed.
                offset = serverOffset;
            }

            views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity comes as a fraction, e.g. 0.63 becomes "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context,weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Reads the first daily entry, so the daily data list must hold at least one item or
            // this throws.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // Any unit other than "C" shows the stored values unconverted.
            if (temperatureUnit.equals("C")) {
                // Stored temperatures are rounded to whole degrees before the Celsius conversion
                // and rounded again after it.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Any value other than "12h" falls through to the 24-hour format with an empty AM/PM
            // field.
            if (timeFormat.equals("12h")) {
                // The clock shows the time at the derived offset rather than the device's own time
                // zone.
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateHelper.formatNow(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // dien text hien chay mua
            StringBuilder precipitation = new StringBuilder();
            // The precipitation type is prefixed in parentheses only when it is known, giving text
            // such as "(name) 50%".
            if (!WeatherUtils.isPrecipTypeUnknown(context, weatherEntity.getCurrently().getPrecipType())) {
                precipitation.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                // The probability is a fractional string; null counts as "0" and "0.5" becomes 50.
                // The cast to int truncates rather than rounds.
                precipitation.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipitation.append(" ").append(0);
            }
            precipitation.append("%");

            views.setTextViewText(R.id.tv_rain_probability, precipitation.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Check if data is older than 30 minutes, then update new data
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                }
            }
        } else {
            // If weather not found
            // auto call update weather to server, another reset all value to default
            if (!WidgetPrefs.fetchingAddressKeys.contains(locationKey)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    isSetupLoading = true;
                }
            }

            // Without weather data the date and clock fall back to the device's current time.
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

            // thiet lap time
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // refresh button
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, widgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH"));
        // The loading icon gets its own action with request code 11, so tapping it does not send
        // the refresh action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // The loading icon and refresh icon are always set as a pair, so exactly one of them is
        // visible.
        if (WidgetPrefs.isLoading(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the WidgetPrefs check so a refresh started in this call always shows the
        // loading icon.
        if (isSetupLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Add action launch settings
        Intent intentSetting = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct, so the
        // PendingIntents sharing request code 0 below are not merged across widgets.
        intentSetting.setAction(String.valueOf(widgetId));
        String addressName = address.getFormatted_address();
        intentSetting.putExtra("KEY_LOCATION_WIDGET", addressName);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, keeping
        // the address name current.
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT));
        // A full update replaces every view on the widget, so all fields must be set in both
        // branches above.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    public RemoteViews buildNotFoundViews(Context context, int widgetId) {
        // Always uses the default layout, ignoring the size checks in getLayoutId.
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

        // thiet lap time
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        // Add action launch settings
        PendingIntent pendingIntent = null;
        Intent launchMain = new Intent(context, SettingActivity.class);
        // As in populateViews, the widget id as the action keeps this PendingIntent separate per
        // widget. The extra here is the widget id under "appWidgetId" rather than the address
        // name.
        launchMain.setAction(String.valueOf(widgetId));
        launchMain.putExtra("appWidgetId", widgetId);
        launchMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        pendingIntent = PendingIntent.getActivity(context, 0, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        // The caller must push these views itself; this method does not update the widget.
        return views;
    }
}
