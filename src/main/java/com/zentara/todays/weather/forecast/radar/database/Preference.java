/*
 * Keeps the user's saved locations as one JSON array of Address under a single key, and every
 * change is a read-modify-write: getAddressList decodes the whole list, the caller edits it, and
 * saveDataBase re-encodes and commits it. Each save also raises the all-locations update flag
 * through PreferenceHelper, so any add or remove marks all stored weather as needing a refresh.
 */
package com.zentara.todays.weather.forecast.radar.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    public static final String WEATHER_LIST = "WEATHER_LIST";
    public static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";

    /**
     * Replaces the whole stored list; commit writes synchronously before the update flag is set.
     * Any exception, such as a serialization failure, is printed and swallowed, so callers get no
     * failure signal.
     */
    public static void saveDataBase(Context context, List<Address> address) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            Gson gson = new Gson();
            String json = gson.toJson(address);
            editor.putString(WEATHER_LIST, json);
            editor.commit();
            PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void addDataBase(Context context, Address address) {
        List<Address> list = getAddressList(context);
        if (list == null)
            list = new ArrayList<>();

        list.add(address);
        saveDataBase(context, list);
    }

    /**
     * An index outside 0..size-1 throws IndexOutOfBoundsException to the caller, since nothing
     * here catches it.
     */
    public static void removeDataBase(Context context, int index) {
        List<Address> list = getAddressList(context);
        if (list != null) {
            list.remove(index);
            saveDataBase(context, list);
        }
    }

    /**
     * Removes only the first entry whose formatted address equals the argument; the list is saved,
     * and the update flag raised, even when nothing matched.
     */
    public static void removeAddressInDB(Context context, String address) {
        List<Address> list = getAddressList(context);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getFormatted_address().equals(address)) {
                    list.remove(i);
                    break;
                }
            }
            saveDataBase(context, list);
        }
    }

    /**
     * Returns an empty list when the key is absent or decoding fails. Copying into a new ArrayList
     * makes the result resizable, which the add and remove methods rely on.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (settings.contains(WEATHER_LIST) == false) {
                return new ArrayList<>();
            }

            String json = settings.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] array = gson.fromJson(json, Address[].class);
            return new ArrayList<>(Arrays.asList(array));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return new ArrayList<>();
    }
}
