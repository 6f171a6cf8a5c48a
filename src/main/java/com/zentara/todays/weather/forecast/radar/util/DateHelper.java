/*
 * Formats timestamps as text with Joda-Time, in a zone given as a millisecond offset, a zone name,
 * or the device default. Methods that take a Context first read the user's saved DATE_FORMAT
 * preference. An empty value or SYSTEM_DATE_FORMAT selects the device's date format setting, or
 * the medium date style when that setting is unset, while any other value is used as a Joda
 * pattern. Every method catches all exceptions, logs them and returns an empty string, so callers
 * get "" rather than an error for a bad pattern or zone.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateHelper {

    /**
     * tzOffset is in milliseconds, e.g. 3600000 for UTC+1; without withLocale the text comes out
     * in Joda's default locale.
     */
    public static String formatWithPattern(long timestamp, int tzOffset, String pattern) {
        String formattedValue = "";

        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(tzOffset);
            DateTime date = new DateTime(timestamp, dateTimeZone);

            formattedValue = dateTimeFormatter.print(date);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    /**
     * Applies the DATE_FORMAT preference in a fixed-offset zone; formatDate and formatDateInZone
     * repeat this logic for the device zone and for a named zone.
     */
    public static String formatWithOffset(Context context, long timestamp, int tzOffset) {
        String formattedValue = "";

        try {
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(tzOffset);
            DateTime date = new DateTime(timestamp, dateTimeZone);

            String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");

            // The comparison ignores case, so "system_date_format" also selects the device
            // setting.
            if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                java.text.DateFormat formatter;

                String systemDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                // The device setting can be unset, in which case the locale's medium date style is
                // used.
                if (TextUtils.isEmpty(systemDateFormat)) {
                    formatter = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    formatter = new SimpleDateFormat(systemDateFormat);
                }
                // Both formatters start in the device zone, so they are set to dateTimeZone.
                formatter.setTimeZone(dateTimeZone.toTimeZone());

                // java.text formatters accept a Number as epoch milliseconds, so the long is
                // passed directly; trim drops any surrounding whitespace.
                formattedValue = formatter.format(date.getMillis()).trim();
            } else {
                // Any other saved value is treated as a Joda pattern; an invalid one throws, and
                // the result stays empty.
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);
                formattedValue = dateTimeFormatter.print(date);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    /**
     * Same preference rules as formatWithOffset, but in the device's default zone.
     */
    public static String formatDate(Context context, long timestamp) {
        String formattedValue = "";
        try {
            DateTimeZone dateTimeZone = DateTimeZone.getDefault();
            DateTime date = new DateTime(timestamp, dateTimeZone);

            String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");

            if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                Format formatter;

                String systemDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                if (TextUtils.isEmpty(systemDateFormat)) {
                    formatter = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    formatter = new SimpleDateFormat(systemDateFormat);
                }

                // No zone is set in this branch, so the java.text formatter prints in its default
                // zone, the device zone.
                formattedValue = formatter.format(date.getMillis()).trim();
            } else {
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);
                formattedValue = dateTimeFormatter.print(date);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    /**
     * Prints the current instant in the fixed-offset zone with the given pattern.
     */
    public static String formatNow(int tzOffset, String pattern) {
        String formattedValue = "";

        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(tzOffset);
            DateTime dateTime = new DateTime(System.currentTimeMillis(), dateTimeZone);
            formattedValue = dateTimeFormatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    public static String formatDateInZone(Context context, long timestamp, String tzName) {
        String formattedValue = "";

        try {
            // TimeZone.getTimeZone yields GMT for an unrecognized id, so an unknown name gives GMT
            // times rather than an exception.
            DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(tzName));
            DateTime date = new DateTime(timestamp, dateTimeZone);

            String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");

            if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                java.text.DateFormat formatter;

                String systemDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                if (TextUtils.isEmpty(systemDateFormat)) {
                    formatter = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    formatter = new SimpleDateFormat(systemDateFormat);
                }
                // Both formatters start in the device zone, so they are set to the named zone.
                formatter.setTimeZone(dateTimeZone.toTimeZone());

                formattedValue = formatter.format(date.getMillis()).trim();
            } else {
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern);
                formattedValue = dateTimeFormatter.print(date);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    /**
     * Prefixes the short day name unless the formatted date already starts with it: date text
     * beginning "Mon, ..." is kept as is, while a purely numeric date gets "Mon, " in front.
     */
    public static String formatDateTime(Context context, int tzOffset) {
        StringBuilder label = new StringBuilder();

        String pattern = "EEE";
        String dow = formatWithPattern(System.currentTimeMillis(), tzOffset, pattern);
        String date = formatWithOffset(context, System.currentTimeMillis(), tzOffset);
        // The check compares raw text, so it only skips the prefix when the date format prints the
        // same short day name at its very start.
        if (!date.startsWith(dow)) {
            label.append(dow);
            label.append(", ");
        }

        label.append(date);

        return label.toString().trim();
    }

    public static String formatLocalized(long timestamp, int tzOffset, String pattern, Context context) {
        String formattedValue = "";

        try {

            // On Android N and later the first entry of the configuration's locale list is used;
            // older versions read the single locale field.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;

            // Unlike formatWithPattern, day and month names come out in the app's configured
            // locale.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern).withLocale(locale);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(tzOffset);
            DateTime date = new DateTime(timestamp, dateTimeZone);

            formattedValue = dateTimeFormatter.print(date);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    /**
     * Today's date in Joda's medium date style ("M-" means medium date with no time part), in the
     * device zone and the configured locale.
     */
    public static String formatNowLocalized(Context context) {
        String formattedValue = "";

        try {

            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;

            Calendar calendar = Calendar.getInstance();
            Date today = calendar.getTime();
            DateTimeFormatter fmt = DateTimeFormat.forStyle("M-").withLocale(locale);
            formattedValue = fmt.print(today.getTime());
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    /**
     * Like formatNowLocalized but with a caller-supplied Joda pattern; no zone is given, so the
     * device default zone applies.
     */
    public static String formatNowWithPattern(Context context, String pattern) {
        String formattedValue = "";

        try {

            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;

            Calendar calendar = Calendar.getInstance();
            Date today = calendar.getTime();
            DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern).withLocale(locale);
            formattedValue = fmt.print(today.getTime());
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }

    /**
     * Same medium date style as formatNowLocalized, but for a given timestamp in the fixed-offset
     * zone.
     */
    public static String formatStyledDate(long timestamp, int tzOffset, Context context) {
        String formattedValue = "";

        try {

            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;

            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(tzOffset);
            DateTime dateTime = new DateTime(timestamp, dateTimeZone);

            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forStyle("M-").withLocale(locale);

            formattedValue = dateTimeFormatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return formattedValue;
    }
}
