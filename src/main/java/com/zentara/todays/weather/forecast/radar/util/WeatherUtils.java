/*
 * Collects static helpers shared by screens and widgets. Most of them turn raw weather values into
 * display units, resource ids and text by pure lookups and arithmetic. Others read preferences,
 * bundled assets and system services such as location, activity and widget managers. The one piece
 * of shared state is the static loadingDialog: showLoadingDialog always dismisses the previous
 * dialog before showing a new one, and hideLoadingDialog clears the field. The lookup tables for
 * moon phases and wind directions are indexed by rounded fractions, so their order must match the
 * phase or compass order exactly.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Layout;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.service.LockScreen;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetProviderTrans;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetProvider_4x1;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetProvider_4x2;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetProvider_4x3;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetProvider_5x1;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetProvider_5x2;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetProvider_5x3;
import com.zentara.todays.weather.forecast.radar.widgets.hourly.WidgetProvider_4x4;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_4x1;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_4x2;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_4x3;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_4x4;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x1;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x2;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x3;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x4;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: cache keys, the proxy codec, text, bundled data, parsing and unit conversions.
 * Weather data come in °F, mph, inches and mbar. Icons are Dark Sky's: clear-day, clear-night,
 * rain, snow, sleet, wind, fog, cloudy, partly-cloudy-day, partly-cloudy-night.
 */
public class WeatherUtils {

    /**
     * The 16 provider classes, opaque and transparent, that updateAllWidgets walks. A provider
     * missing from this list is never refreshed by it.
     */
    private static final Class[] WIDGET_PROVIDERS = {WidgetProvider_4x1.class, WidgetProvider_4x2.class,
            WidgetProvider_4x3.class, WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class,
            WidgetProviderTrans.class, WidgetProvider_4x4.class, WidgetTransparentProvider_4x1.class,
            WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class,
            WidgetTransparentProvider_5x4.class};

    /**
     * Eight icons in phase order from new moon, indexed the same way as MOON_PHASE_NAMES, so both
     * arrays must keep the same order and length.
     */
    private static final int[] MOON_PHASE_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    private static final int[] MOON_PHASE_NAMES = {R.string.moon_phase_new, R.string.moon_phase_waxing_crescent,
            R.string.moon_phase_first_quarter, R.string.moon_phase_waxing_gibbous, R.string.moon_phase_full,
            R.string.moon_phase_waning_gibbous, R.string.moon_phase_last_quarter, R.string.moon_phase_waning_crescent};

    /**
     * Sixteen compass points clockwise from north, one per 22.5°, indexed by getWindDirection.
     */
    private static final int[] WIND_DIRECTIONS = {R.string.wind_direction_n, R.string.wind_direction_nne,
            R.string.wind_direction_ne, R.string.wind_direction_ene, R.string.wind_direction_e, R.string.wind_direction_ese,
            R.string.wind_direction_se, R.string.wind_direction_sse, R.string.wind_direction_s, R.string.wind_direction_ssw,
            R.string.wind_direction_sw, R.string.wind_direction_wsw, R.string.wind_direction_w, R.string.wind_direction_wnw,
            R.string.wind_direction_nw, R.string.wind_direction_nnw};

    /**
     * Holds at most one dialog, so showing a new one replaces and dismisses the old one.
     */
    private static ProgressDialog loadingDialog;

    /**
     * The weather cache key of a place, e.g. "48.85,2.35".
     */
    public static String buildLocationKey(double lat, double lng) {
        // Uses Double's own text form without rounding, e.g. 48.850 and 2.35 give "48.85,2.35".
        // The same coordinates always give the same key, but points differing in any digit get
        // separate keys.
        return lat + "," + lng;
    }

    public static String encodeRequest(String query) {
        // The URL-safe alphabet, with no padding and no line breaks, lets the result sit in a URL,
        // e.g. "ab" encodes to "YWI" instead of "YWI=".
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns null when the body is not in the proxy's encoding.
     */
    public static String decodeResponse(String body) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // and logged below.
            return new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static String urlEncode(String text) {
        try {
            // Spaces become "+" and other reserved characters become %XX, e.g. "New York" gives
            // "New+York". If encoding throws, the raw text is returned.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Lower case without accents, the form place names are searched in.
     */
    public static String normalizeText(String text) {
        // NFD splits each accented letter into its base letter plus combining marks, and \p{M}
        // removes the marks, e.g. " Zürich" gives "zurich". Locale.US keeps the lower-casing
        // independent of the device language.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.US).trim();
    }

    public static WeatherEntity parseWeatherEntity(String json) {
        return JsonHelper.fromJson(json, WeatherEntity.class);
    }

    /**
     * The text of a bundled asset, or "" when it cannot be read.
     */
    public static String readStoredJson(Context context, String name) {
        // try-with-resources closes the asset stream on success and on failure. A missing asset
        // lands in the catch and yields "".
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String readCityData(Context context, String countryCode) {
        // The country code is upper-cased, e.g. "gb" reads the asset "Local_Cities_GB".
        return readStoredJson(context, "Local_Cities_" + countryCode.toUpperCase(Locale.US));
    }

    public static String formatTime(long millis, String pattern) {
        return UtilsLib.getDateTime(millis, pattern);
    }

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Example: 68°F gives (68 - 32) * 5 / 9 = 20°C.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        return mph * 0.44704;
    }

    public static double mphToKnot(double mph) {
        return mph * 0.868976;
    }

    public static double mphToFts(double mph) {
        // Example: 10 mph gives 10 * 5280 / 3600 ≈ 14.67 ft/s.
        return mph * 5280 / 3600;
    }

    public static double mbarToMmHg(double mbar) {
        return mbar * 0.750062;
    }

    public static double mbarToInHg(double mbar) {
        return mbar * 0.0295300;
    }

    public static double inchesToMillimeters(double inches) {
        return inches * 25.4;
    }

    /**
     * A wind speed in the unit chosen in WIND_SPEED_UNIT (default km/h), rounded, with its label.
     */
    public static String formatWindSpeed(Context context, double mph) {
        // WindSpeed.valueOf throws IllegalArgumentException if the stored text is not an enum
        // constant name. Its default matches what prepareFirstSetup stores.
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        // Any unit other than the four listed leaves the value in mph. Example: 10 mph in Kmh
        // gives 16.09, which rounds to "16 " plus the km/h label.
        double value = unit == WindSpeed.Kmh ? mphToKmh(mph) : unit == WindSpeed.Ms ? mphToMs(mph)
                : unit == WindSpeed.Knot ? mphToKnot(mph) : unit == WindSpeed.Fts ? mphToFts(mph) : mph;
        return Math.round(value) + " " + getWindSpeedUnitText(context, unit);
    }

    public static String getWindSpeedUnitText(Context context, WindSpeed windSpeed) {
        switch (windSpeed) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                // Every unit not listed above, mph among them, gets the miles label.
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getPressureUnitText(Context context, Pressure pressure) {
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                // mbar, and any value not listed above, gets the mbar label.
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationUnitText(Context context, Precipitation precipitation) {
        // Anything other than inches, null included, is labelled mm.
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /**
     * The summary through the string resource "summary_" + its words (e.g. "Partly Cloudy" ->
     * summary_partly_cloudy), or the summary itself when there is none.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) return "";
        // Runs of characters other than lowercase letters and digits become a single "_", so
        // spaces and hyphens map alike. getIdentifier returns 0 when no such string exists.
        int id = context.getResources().getIdentifier("summary_" + summary.toLowerCase(Locale.US).trim().replaceAll("[^a-z0-9]+", "_"),
                "string", context.getPackageName());
        return id == 0 ? summary : context.getString(id);
    }

    /**
     * True when the precipitation type is missing or none of rain, snow and sleet.
     */
    public static boolean isPrecipTypeUnknown(Context context, String type) {
        // The comparisons are case-sensitive, so "Rain" or null count as unknown.
        return !"rain".equals(type) && !"snow".equals(type) && !"sleet".equals(type);
    }

    public static String getPrecipTypeName(Context context, String type) {
        if ("rain".equals(type)) return context.getString(R.string.precip_type_rain);
        if ("snow".equals(type)) return context.getString(R.string.precip_type_snow);
        if ("sleet".equals(type)) return context.getString(R.string.precip_type_sleet);
        // Unknown types are shown as given, and null becomes "".
        return type == null ? "" : type;
    }

    public static int getPrecipIcon(String type) {
        // Every type other than "snow", null included, gets the rain icon.
        return "snow".equals(type) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    /**
     * The icon of a Dark Sky icon string; unknown or empty ones get the cloudy icon.
     */
    public static int getWeatherIconResource(String icon) {
        if (icon == null) return R.drawable.ic_weather_cloudy;
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            // "cloudy" has no case of its own and lands here, so it gets the same icon as unknown
            // strings.
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    /**
     * A summary containing "Humid" gets the humidity icon, as in BaseWidgetProvider.getWeatherIcon.
     */
    public static int getWeatherIconResource(String summary, String icon) {
        // The match is case-sensitive, so only summaries containing "Humid" with a capital H
        // switch icons.
        return summary != null && summary.contains("Humid") ? R.drawable.humidity : getWeatherIconResource(icon);
    }

    /**
     * The full-screen background of a Dark Sky icon string; unknown or empty ones get bg1.
     */
    public static int getBackgroundResource(String icon) {
        if (icon == null) return R.drawable.bg1;
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_weather_clear_day;
            case "clear-night":
                return R.drawable.bg_weather_clear_night;
            case "rain":
                return R.drawable.bg_weather_rain;
            case "snow":
                return R.drawable.bg_weather_snow;
            case "sleet":
                return R.drawable.bg_weather_sleet;
            case "wind":
                return R.drawable.bg_weather_wind;
            case "fog":
                return R.drawable.bg_weather_fog;
            case "cloudy":
                return R.drawable.bg_weather_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_weather_partly_cloudy_night;
            default:
                return R.drawable.bg1;
        }
    }

    /**
     * The background shown behind the widget previews.
     */
    public static int getBackgroundResId() {
        return R.drawable.bg1;
    }

    /**
     * Dark Sky's moon phase runs from 0 (new) through 0.5 (full) to 1; it is split into 8 phases.
     */
    public static int getMoonPhaseIcon(double moonPhase) {
        // Rounding to the nearest eighth, then taking modulo 8, folds 1.0 back into new moon.
        // Example: 0.5 gives 4, the full moon, and 0.95 gives round(7.6) = 8, which is 0, the new
        // moon.
        return MOON_PHASE_ICONS[(int) Math.round(moonPhase * 8) % 8];
    }

    public static String getMoonPhaseName(double moonPhase, Context context) {
        // Uses the same index as getMoonPhaseIcon, so a name always matches its icon.
        return context.getString(MOON_PHASE_NAMES[(int) Math.round(moonPhase * 8) % 8]);
    }

    public static String getUvIndexLevel(Context context, double uvIndex) {
        // Bands: below 3 is low, 3 up to 6 is moderate, 6 up to 8 is high, 8 up to 11 is very
        // high, and 11 and above is extreme. For example, 5.9 is moderate and 6 is high.
        return context.getString(uvIndex < 3 ? R.string.uv_low : uvIndex < 6 ? R.string.uv_moderate
                : uvIndex < 8 ? R.string.uv_high : uvIndex < 11 ? R.string.uv_very_high : R.string.uv_extreme);
    }

    /**
     * The 16-point compass name of a bearing in degrees (0 = wind from the north).
     */
    public static String getWindDirection(double bearing, Context context) {
        // Example: 100° gives round(4.44) = 4, which is E, and 350° gives round(15.56) = 16, which
        // wraps to 0, N.
        return context.getString(WIND_DIRECTIONS[(int) Math.round(bearing / 22.5) % 16]);
    }

    public static boolean is12HourFormat(Context context) {
        // parseBoolean is true only for "true" in any case; a missing or other value means
        // 24-hour.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFahrenheitUnit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static String getTimePattern(Context context) {
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /**
     * The date pattern chosen in DATE_FORMAT; the system choice (or none) gives "MMM dd, yyyy".
     */
    public static String getDateFormat(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // "SYSTEM_DATE_FORMAT" matches in any letter case.
        return pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT") ? "MMM dd, yyyy" : pattern;
    }

    public static String formatDayLabel(long millis, String timeZoneId, String pattern) {
        // A new formatter on each call keeps the non-thread-safe SimpleDateFormat unshared. Day
        // and month names follow the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // An unrecognised zone id makes TimeZone.getTimeZone fall back to GMT instead of throwing.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /**
     * The weekday of a time in seconds, in the place's time zone, e.g. "Monday".
     */
    public static String getDayName(long seconds, String timeZoneId, Context context) {
        // The multiplication is done in long, e.g. 1,700,000,000 s gives 1,700,000,000,000 ms
        // without overflow.
        return formatDayLabel(seconds * 1000L, timeZoneId, "EEEE");
    }

    /**
     * The date of a time in seconds, in the place's time zone and the chosen date format.
     */
    public static String formatDate(long seconds, String timeZoneId, Context context) {
        return DateHelper.formatDateInZone(context, seconds * 1000L, timeZoneId);
    }

    /**
     * The address name is always the short form: no setting offers the full one.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return false;
    }

    public static boolean isLocationServiceReady(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; with both GPS and network location off, this returns false.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the overlay permission screen; the result comes back under request code 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        // The "package:" URI opens this app's own entry on the overlay permission screen.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1102);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name of each running service.
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            // Compares against process names, which for an app's main process is its package name.
            if (packageName.equals(process.processName)) return true;
        }
        return false;
    }

    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreen.class));
    }

    /**
     * Sends APPWIDGET_UPDATE to every widget of every provider, so all redraw.
     */
    public static void updateAllWidgets(Context context) {
        WidgetAddressHelper helper = new WidgetAddressHelper();
        for (Class provider : WIDGET_PROVIDERS) {
            helper.broadcastWidgetUpdate(context, provider);
        }
    }

    /**
     * Makes the widget's hourly and daily lists reload their rows.
     */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Both lists of the same widget id are invalidated, so their row factories refetch.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /**
     * First run: stores the default units, so every screen reads the same ones.
     */
    public static void prepareFirstSetup(Context context) {
        // Overwrites whatever is stored, so calling this after the user has chosen units resets
        // them.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        SharedPreference.setString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
    }

    public static MaterialDialog createMaterialDialog(Activity activity) {
        // The dialog is only built here; the caller must show it.
        return new MaterialDialog.Builder(activity).content(R.string.lbl_loading).build();
    }

    public static void showLoadingDialog(Context context, String message) {
        // Dismisses any dialog still showing, so two never stack and the old one is not left on
        // screen.
        hideLoadingDialog();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public static void hideLoadingDialog() {
        // The field is cleared even when the dialog was already gone, so later calls start fresh.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        loadingDialog = null;
    }

    public static void setBackgroundImage(Activity activity, int resId, ImageView imageView) {
        imageView.setImageResource(resId);
    }

    /**
     * Sizes a dialog's view to a percentage of the screen; -1 leaves that side as it is.
     */
    public static void resizeDialogView(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The view must already have layout params, e.g. from being inflated into a parent.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Multiplying before dividing keeps the integer math exact enough, e.g. 1080 px at 90%
        // gives 972. With the division first, 90 / 100 would be 0.
        if (widthPercent > 0) params.width = metrics.widthPixels * widthPercent / 100;
        if (heightPercent > 0) params.height = metrics.heightPixels * heightPercent / 100;
        view.setLayoutParams(params);
    }

    public static boolean isTextTruncated(TextView textView) {
        Layout layout = textView.getLayout();
        // Before layout the view has no Layout and this returns false; otherwise only the ellipsis
        // on the last line is checked.
        return layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * In a right-to-left layout the hourly row starts at its end.
     */
    public static boolean shouldScrollToEnd(Context context) {
        // Compares against the current configuration, so it follows the locale's layout direction
        // after a configuration change.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
