/*
 * Stores app settings and cached weather text in Android SharedPreferences. Each kind of value
 * gets its own preferences file named after a lock string, and its getter and setter synchronize
 * on that same string. Most getters also migrate: when the value is absent from the new file, they
 * read it from an older location (the default preferences, a per-key file, or the SharedPreference
 * utility), write it into the new file, and return it, so later reads stop consulting the old
 * source. A getter that calls its setter re-enters the same monitor, which Java's reentrant locks
 * allow.
 */
package com.zentara.todays.weather.forecast.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;

public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "preference";
    private static final String RADAR_TYPE = "RADAR_TYPE";
    private static final String WIDGET_APP_IDS = "com.zentara.todays.weather.forecast.radar.WIDGET_APP_IDS";
    private static final String WEATHER_DATA_IS_FIRST_TIME = "WEATHER_DATA_IS_FIRST_TIME";
    private static final String WEATHER_BOOLEAN_SPR = "WEATHER_BOOLEAN_SPR";
    private static final String WEATHER_BOOLEAN_SPR_KEY_UPDATE = "WEATHER_BOOLEAN_SPR_KEY_UPDATE";
    private static final String WEATHER_DATA_IS_FIRST_TIME_UPDATED = "WEATHER_DATA_IS_FIRST_TIME_UPDATED";
    private static final String WEATHER_DATA_KEY_MAP_LAST_UPDATE = "WEATHER_DATA_KEY_MAP_LAST_UPDATE";
    private static final String WEATHER_DATA_KEY_MAP = "WEATHER_DATA_KEY_MAP";
    public static final String WEATHER_DATA_IS_NEED_UPDATE = "WEATHER_DATA_IS_NEED_UPDATE";

    private static String TAG = "PreferenceHelper";
    private static Context context;
    /**
     * Lazily opened handle to the boolean file, cached across calls; it is only assigned while
     * holding the syncSaveBooleanSPR lock.
     */
    static SharedPreferences preferencesBooleanSPR = null;
    /**
     * Each of these strings is both a lock object and the name of the preferences file it guards,
     * so changing one value renames the file and leaves previously saved data unread.
     */
    public static String syncSaveBooleanSPR = "syncSaveBooleanSPR";
    public static String syncSaveStringSPR = "syncSaveStringSPR";
    public static String syncSaveObjectSPR = "syncSaveObjectSPR";
    public static String syncSaveIntSPR = "syncSaveIntSPR";
    public static String syncSaveApiKeyFindLocation = "syncSaveApiKeyFindLocation";
    public static String syncSetRadarType = "syncSetRadarType";

    public static String syncWeatherData = "syncWeatherData";
    public static String syncKeyMapWeatherData = "syncKeyMapWeatherData";
    public static String syncKeyMapLastUpdateWeatherData = "syncKeyMapLastUpdateWeatherData";
    public static String syncKeyWeatherDataCurAllChange = "syncKeyWeatherDataCurAllChange";
    public static String syncWidgetIDUpdateDate = "syncWidgetIDUpdateDate";

    public static String syncHourlyWeatherData = "syncHourlyWeatherData";
    
    private static SharedPreferences getPreference(){
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Writes the value together with a companion key+"_value" flag set to true, which lets getters
     * tell a stored false from a key that was never written. A null context makes this a no-op.
     */
    public static void saveBooleanSPR(String key, boolean value, Context context) {
        synchronized (syncSaveBooleanSPR) {
            if(context != null) {
                if(preferencesBooleanSPR == null) {
                    preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor editor = preferencesBooleanSPR.edit();
                editor.putBoolean(key, value);
                editor.putBoolean(key + "_value", true);
                editor.commit();
            }
        }
    }

    /**
     * Without the companion flag, the value comes from a legacy file named after the key itself
     * and is copied into the shared boolean file. Example: the first call with "KEY_LOCK_SCREEN"
     * reads entry "KEY_LOCK_SCREEN" from file "KEY_LOCK_SCREEN" (false if missing) and saves it,
     * so later calls read only the cached file. A null context returns false.
     */
    public static boolean getBooleanSPR(String key, Context context) {
        synchronized (syncSaveBooleanSPR) {
            boolean result = false;
            if(context != null) {
                if(preferencesBooleanSPR == null) {
                    preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
                }
                boolean hasValue = preferencesBooleanSPR.getBoolean(key + "_value", false);
                if(hasValue) {
                    result = preferencesBooleanSPR.getBoolean(key, false);
                } else {
                    SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                    result = preferences.getBoolean(key, false);
                    saveBooleanSPR(key, result, context);
                }
            }
            return result;
        }

    }

    /**
     * Works like the two-argument form, but defaultValue serves both for a null context and as the
     * fallback in either file; once migrated, the stored value wins over any default passed later.
     */
    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        synchronized (syncSaveBooleanSPR) {
            boolean result = defaultValue;
            if(context != null) {
                if(preferencesBooleanSPR == null) {
                    preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, Context.MODE_PRIVATE);
                }
                boolean hasValue = preferencesBooleanSPR.getBoolean(key + "_value", false);
                if(hasValue) {
                    result = preferencesBooleanSPR.getBoolean(key, defaultValue);
                } else {
                    SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                    result = preferences.getBoolean(key, defaultValue);
                    saveBooleanSPR(key, result, context);
                }
            }
            return result;
        }
    }

    /**
     * Strings go to the file named syncSaveStringSPR; a null context writes nothing.
     */
    public static void saveStringSPR(String key, String value, Context context) {
        synchronized (syncSaveStringSPR) {
            if(context != null) {
                SharedPreferences preferences = context.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    /**
     * When the key is missing, the default preferences supply it with "fail" as the fallback, and
     * that result is saved, so a key missing everywhere returns "fail" from the new file on every
     * later call. A null context throws here.
     */
    public static String getStringKey(String key, Context context) {
        synchronized (syncSaveStringSPR) {
            SharedPreferences preferences = context.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE);
            String result = preferences.getString(key, null);
            if(result == null) {
                SharedPreferences preferencesOld = PreferenceManager.getDefaultSharedPreferences(context);
                result = preferencesOld.getString(key, "fail");
                saveStringSPR(key, result, context);
            }
            return result;
        }
    }

    /**
     * The object is stored as Gson JSON under key; a null object or context writes nothing, and
     * any exception is printed and swallowed.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        try {
            synchronized (syncSaveObjectSPR) {
                if(object != null && context != null) {
                    SharedPreferences preferences = context.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    Gson gson = new Gson();
                    String json  = gson.toJson(object);
                    if(json != null) {
                        editor.putString(key, json);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A missing key is looked up in the default preferences and copied over only if non-empty, so
     * an empty legacy value is looked up again on each call. Malformed JSON is caught and yields
     * null; other exceptions, including from a null context, propagate.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        synchronized (syncSaveObjectSPR) {
            Object result = null;
            try {
                SharedPreferences preferences = context.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE);
                String json = preferences.getString(key, null);
                if(json == null) {
                    SharedPreferences preferencesOld = PreferenceManager.getDefaultSharedPreferences(context);
                    json = preferencesOld.getString(key, "");
                    if(!json.equalsIgnoreCase("")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(key, json);
                        editor.commit();
                    }
                }
                Gson gson = new Gson();
                result = gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                ThrowableExtension.printStackTrace(e);
            }

            return result;
        }
    }

    /**
     * No null check on context here, unlike the string and boolean savers.
     */
    public static void saveIntSPR(String key, int value, Context context) {
        synchronized (syncSaveIntSPR) {
            SharedPreferences preferences = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * -10001 is read as "absent from the new file". The default preferences then supply the value
     * (0 if missing there too) and it is saved, so the legacy lookup runs once per key.
     */
    public static int getIntSPR(String key, Context context) {
        synchronized (syncSaveIntSPR) {
            SharedPreferences preferences = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE);
            int i = preferences.getInt(key, -10001);
            if(i == -10001) {
                SharedPreferences preferencesOld = PreferenceManager.getDefaultSharedPreferences(context);
                i = preferencesOld.getInt(key, 0);
                saveIntSPR(key, i, context);
            }
            return i;
        }
    }

    /**
     * Same migration as above, with defaultValue as the fallback when the legacy store also lacks
     * the key; that fallback is saved, so a later call with a different default still returns the
     * first one.
     */
    public static int getIntSPR(String key, Context context, int defaultValue) {
        synchronized (syncSaveIntSPR) {
            SharedPreferences preferences = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE);
            int i = preferences.getInt(key, -10001);
            if(i == -10001) {
                SharedPreferences preferencesOld = PreferenceManager.getDefaultSharedPreferences(context);
                i = preferencesOld.getInt(key, defaultValue);
                saveIntSPR(key, i, context);
            }
            return i;
        }

    }


    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        synchronized (syncSaveApiKeyFindLocation) {
            SharedPreferences preferences = context.getSharedPreferences(syncSaveApiKeyFindLocation, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("API_KEY", apiKey);
            editor.commit();
        }
    }

    /**
     * Reads the fixed "API_KEY" entry. A missing key is migrated from the default preferences with
     * "" as the fallback, and that empty string is stored.
     */
    public static String getApiKeyFindLocation(Context context) {
        synchronized (syncSaveApiKeyFindLocation) {
            SharedPreferences preferences = context.getSharedPreferences(syncSaveApiKeyFindLocation, Context.MODE_PRIVATE);
            String apiKey = preferences.getString("API_KEY", null);
            if(apiKey == null) {
                SharedPreferences preferencesOld = PreferenceManager.getDefaultSharedPreferences(context);
                apiKey = preferencesOld.getString("API_KEY", "");
                saveApiKeyFindLocation(context, apiKey);
            }
            return apiKey;
        }
    }

    /**
     * Defaults to "TEMPERATURE" when neither store holds RADAR_TYPE, and persists it through
     * setRadarType under the same lock.
     */
    public static String getRadarType(Context context)
    {
        synchronized (syncSetRadarType) {
            SharedPreferences preferences = context.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE);
            String type = preferences.getString(RADAR_TYPE, null);

            if (type == null) {
                SharedPreferences preferencesOld = PreferenceManager.getDefaultSharedPreferences(context);
                type = preferencesOld.getString(RADAR_TYPE, "TEMPERATURE");
                setRadarType(context, type);
            }
            return type;
        }
    }

    public static void setRadarType(Context context, String type)
    {
        synchronized (syncSetRadarType) {
            SharedPreferences preferences = context.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(RADAR_TYPE, type);
            editor.commit();
        }
    }

    public static void saveWeatherData(Context context, String key, String data) {
        synchronized (syncWeatherData) {
            if(context != null) {
                SharedPreferences preferences = context.getSharedPreferences(syncWeatherData, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, data);
                editor.commit();
            }
        }
    }

    /**
     * Unlike most getters, a value missing from both stores is not saved, so the result stays null
     * and the SharedPreference utility is consulted again on every call until saveWeatherData
     * runs. A null context throws here, though saveWeatherData tolerates one.
     */
    public static String getWeatherData(Context context, String key) {
        synchronized (syncWeatherData) {
            SharedPreferences preferences = context.getSharedPreferences(syncWeatherData, Context.MODE_PRIVATE);
            String strData = preferences.getString(key, null);

            if(strData == null) {
                strData = SharedPreference.getString(context, key, null);
                if (strData != null) {
                    saveWeatherData(context, key, strData);
                }
            }
            return strData;
        }
    }

    public static void saveKeyMapWeatherData(Context context, String keyMap) {
        synchronized (syncKeyMapWeatherData) {
            if(context != null) {
                SharedPreferences preferences = context.getSharedPreferences(syncKeyMapWeatherData, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(WEATHER_DATA_KEY_MAP, keyMap);
                editor.commit();
            }
        }
    }

    /**
     * The whole key map is kept as one string. A missing value is taken from the utility with "{}"
     * as its default and saved, so the legacy source is read only once.
     */
    public static String getKeyMapWeatherData(Context context) {
        synchronized (syncKeyMapWeatherData) {
            SharedPreferences preferences = context.getSharedPreferences(syncKeyMapWeatherData, Context.MODE_PRIVATE);
            String keyMap = preferences.getString(WEATHER_DATA_KEY_MAP, null);

            if(keyMap == null) {
                keyMap = SharedPreference.getString(context, WEATHER_DATA_KEY_MAP, "{}");
                saveKeyMapWeatherData(context, keyMap);
            }
            return keyMap;
        }
    }

    public static void saveKeyMapLastUpdateWeatherData(Context context, long timeUpdate) {
        synchronized (syncKeyMapLastUpdateWeatherData) {
            if(context != null) {
                SharedPreferences preferences = context.getSharedPreferences(syncKeyMapLastUpdateWeatherData, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, timeUpdate);
                editor.commit();
            }
        }
    }

    /**
     * The legacy value, defaulting to 0, is saved on migration, so later calls read only the new
     * file.
     */
    public static long getKeyLastUpdateMapWeatherData(Context context) {
        synchronized (syncKeyMapLastUpdateWeatherData) {
            SharedPreferences preferences = context.getSharedPreferences(syncKeyMapLastUpdateWeatherData, Context.MODE_PRIVATE);

            // 99123 marks a value not yet migrated from the old storage
            long timeUpdate = preferences.getLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, 99123L);

            if(timeUpdate == 99123L) {
                timeUpdate = SharedPreference.getLong(context, WEATHER_DATA_KEY_MAP_LAST_UPDATE, 0L);
                saveKeyMapLastUpdateWeatherData(context, timeUpdate);
            }

            return timeUpdate;
        }
    }

    /**
     * Holds the flag that Preference.saveDataBase sets after each location change.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, int isUpdate) {
        synchronized (syncKeyWeatherDataCurAllChange) {
            if(context != null) {
                SharedPreferences preferences = context.getSharedPreferences(syncKeyWeatherDataCurAllChange, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(WEATHER_DATA_IS_NEED_UPDATE, isUpdate);
                editor.commit();
            }
        }
    }

    /**
     * After migration the legacy value, defaulting to 0, is stored and returned.
     */
    public static int getKeyWeatherDataCurAllChange(Context context) {
        synchronized (syncKeyWeatherDataCurAllChange) {
            SharedPreferences preferences = context.getSharedPreferences(syncKeyWeatherDataCurAllChange, Context.MODE_PRIVATE);

            // 9014 marks a value not yet migrated from the old storage
            int isNeedUpdate = preferences.getInt(WEATHER_DATA_IS_NEED_UPDATE, 9014);

            if(isNeedUpdate == 9014) {
                isNeedUpdate = SharedPreference.getInt(context, WEATHER_DATA_IS_NEED_UPDATE, 0);
                saveKeyWeatherDataCurAllChange(context, isNeedUpdate);
            }

            return isNeedUpdate;
        }
    }

    public static void saveWidgetIDUpdateDate(Context context, String idUpdate) {
        synchronized (syncWidgetIDUpdateDate) {
            if(context != null) {
                SharedPreferences preferences = context.getSharedPreferences(syncWidgetIDUpdateDate, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(WIDGET_APP_IDS, idUpdate);
                editor.commit();
            }
        }
    }

    /**
     * Widget ids are kept as one string; a missing value becomes the legacy value or "" and is
     * saved.
     */
    public static String getWidgetIDUpdateDate(Context context) {
        synchronized (syncWidgetIDUpdateDate) {
            SharedPreferences preferences = context.getSharedPreferences(syncWidgetIDUpdateDate, Context.MODE_PRIVATE);
            String widgetIds = preferences.getString(WIDGET_APP_IDS, null);

            if(widgetIds == null) {
                widgetIds = SharedPreference.getString(context, WIDGET_APP_IDS, "");
                saveWidgetIDUpdateDate(context, widgetIds);
            }
            return widgetIds;
        }
    }

    //hourly
    public static void saveHourlyWeatherData(String key, String data, Context context) {
        // Hourly data has its own file and no migration path; a null context is a no-op.
        synchronized (syncHourlyWeatherData) {
            if(context == null)return;
            SharedPreferences preferences = context.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, data);
            editor.commit();
        }
    }

    /**
     * Returns null for a missing key, with no legacy lookup.
     */
    public static String getHourlyWeatherData(String key, Context context) {
        synchronized (syncHourlyWeatherData) {
            SharedPreferences preferences = context.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE);
            return preferences.getString(key, null);
        }
    }

    /**
     * Removes every hourly entry at once, not a single key.
     */
    public static void clearHourlyWeatherData(Context context) {
        synchronized (syncHourlyWeatherData) {
            if(context == null)return;
            SharedPreferences preferences = context.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE);
            preferences.edit().clear().commit();
        }
    }


    //other
    public static boolean isLockScreenEnable(Context context) {
        // Reads through getBooleanSPR, so the first call migrates "KEY_LOCK_SCREEN" from its
        // per-key legacy file, and false is returned when it was never set.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }



    //OTHER
    public static Integer getInt(Context ctx, Object key, Integer def) {
        // Together with setInt, uses a file named after the package and String.valueOf(key), so
        // any object can serve as a key. Reading a non-int value under the key throws, which is
        // logged and answered with def; a null def also throws on unboxing, giving null.
        if(ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            try {
                return sp.getInt(String.valueOf(key), def);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return def;
    }

    /**
     * Writes with apply rather than the commit used elsewhere: the in-memory preferences update at
     * once, so a following getInt sees the value, while the disk write happens later. A null value
     * throws on unboxing and is logged.
     */
    public static void setInt(Context ctx, Object key, Integer value) {
        try {
            if(ctx != null) {
                SharedPreferences sp =
                        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(String.valueOf(key), value);
                editor.apply();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
