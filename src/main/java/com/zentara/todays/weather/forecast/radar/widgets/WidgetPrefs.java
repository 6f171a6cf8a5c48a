/*
 * Keeps per-widget state for the weather widgets in two places: static maps and lists that last
 * only as long as the process, and one JSON string in shared preferences that holds each widget's
 * chosen address key and list position. Loading state maps a widget id to the key being fetched,
 * and an empty string means idle. setLoadingAddress marks a widget, clearLoadingFor resets every
 * widget waiting on a key, and isLoading drives the refresh spinner. The save and load methods
 * rewrite or read the whole JSON string on every call. The class also stores a large-resolution
 * flag and registers or unregisters the clock receiver.
 */
package com.zentara.todays.weather.forecast.radar.widgets;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.zentara.todays.weather.forecast.radar.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPrefs {
    private static Map<String, Bitmap> bitmapCache = new HashMap();
    /**
     * Widget id to the location key being loaded; an empty value means idle.
     */
    private static Map<Integer, String> widgetAddressKeys = new HashMap();
    /**
     * Location keys with a fetch in progress; the 5x3 provider skips starting another refresh for
     * a key listed here.
     */
    public static List<String> fetchingAddressKeys = new ArrayList();
    public static List<String> hourlyNextPageWidgetIds = new ArrayList();
    public static List<String> dailyNextPageWidgetIds = new ArrayList();
    private static ClockReceiver clockReceiver;

    public static boolean isLoading(int widgetId) {
        // A widget that was never marked, or was cleared to "", is not loading.
        return widgetAddressKeys.containsKey(widgetId) && !widgetAddressKeys.get(widgetId).isEmpty();
    }

    /**
     * Clears every widget found loading this key, so all widgets waiting on it stop their spinner.
     */
    public static void clearLoadingFor(String addressKey) {
        for (Integer key : widgetAddressKeys.keySet()) {
            // Putting a key that is already present does not change the map's structure, so
            // writing inside this key-set loop is allowed.
            if (widgetAddressKeys.get(key).equals(addressKey)) {
                widgetAddressKeys.put(key, "");
            }
        }
    }

    public static void setLoadingAddress(int widgetId, String addressKey) {
        widgetAddressKeys.put(widgetId, addressKey);
    }

    // Stored as JSON: widget id -> {address_id, address_position}
    public static void saveWidgetAddress(Context context, int widgetId, String addressKey, int addressPosition) {
        try {
            // Read-modify-write of the whole JSON string: other widgets' entries are kept and only
            // this widget's entry is replaced. Any exception drops the write and leaves the stored
            // value as it was.
            String currentPrefs = SharedPreference.getString(context, "com.zentara.todays.weather.forecast.radar.WIDGET_APP_IDS", "");
            if (currentPrefs.isEmpty()) {
                currentPrefs = "{}";
            }
            JSONObject prefs = new JSONObject(currentPrefs);
            JSONObject widgetData = new JSONObject();
            widgetData.put("address_id", addressKey);
            widgetData.put("address_position", addressPosition);
            prefs.put(String.valueOf(widgetId), widgetData);
            SharedPreference.setString(context, "com.zentara.todays.weather.forecast.radar.WIDGET_APP_IDS", prefs.toString());
        } catch (Exception e) {
        }
    }

    public static String loadWidgetAddressId(Context context, int widgetId) {
        try {
            String currentPrefs = SharedPreference.getString(context, "com.zentara.todays.weather.forecast.radar.WIDGET_APP_IDS", "");
            if (currentPrefs.isEmpty()) {
                currentPrefs = "{}";
            }
            // getJSONObject throws for a widget with no entry, so an unknown widget gets "" here.
            return new JSONObject(currentPrefs).getJSONObject(String.valueOf(widgetId)).getString("address_id");
        } catch (Exception e) {
            com.utility.DebugLog.loge(e);
            return "";
        }
    }

    public static int loadWidgetAddressPosition(Context context, int widgetId) {
        try {
            String currentPrefs = SharedPreference.getString(context, "com.zentara.todays.weather.forecast.radar.WIDGET_APP_IDS", "");
            if (currentPrefs.isEmpty()) {
                currentPrefs = "{}";
            }
            return new JSONObject(currentPrefs).getJSONObject(String.valueOf(widgetId)).getInt("address_position");
        } catch (Exception e) {
            // -1 marks a widget with no stored entry or unreadable prefs; WidgetAddressHelper maps
            // it to index 0.
            return -1;
        }
    }

    public static void setLargeResolution(Context context, boolean isLarge) {
        // Stored as a boolean that reads as false until it is set.
        SharedPreference.setBoolean(context, "com.zentara.todays.weather.forecast.radarLARGE_RESOLUTION", isLarge);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.zentara.todays.weather.forecast.radarLARGE_RESOLUTION", false);
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            // TIME_TICK arrives each minute and is delivered only to receivers registered at
            // runtime, which is why this registers in code.
            filter.addAction("android.intent.action.TIME_TICK");
            filter.addAction("android.intent.action.LOCALE_CHANGED");
            clockReceiver = new ClockReceiver();
            // Kept in the static field so unregisterClockReceiver can pass the same instance.
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // The instance registered above, since only that one can be unregistered.
            context.unregisterReceiver(clockReceiver);
        } catch (Exception e) {
            // Reached, for example, when the receiver was never registered or was already removed,
            // since unregisterReceiver throws in that case.
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }
}
