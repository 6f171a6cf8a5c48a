/*
 * Keeps the app's address list, city lists, search history and cached weather in preferences
 * storage, mostly as JSON written by Gson or org.json. getAddressList builds a static combined
 * list, with the optional current location first and then the saved addresses, and rebuilds it
 * according to a change flag read from PreferenceHelper, setting that flag back to IS_NO_UPDATE
 * after a rebuild. searchLocal runs on a background AsyncTask and merges earlier search results,
 * famous cities and local cities, matching the query at the start of a word. Weather entries are
 * saved per location key in the background, and a map of save times is used to prune stale keys.
 * getWeatherData also starts one-time background conversions from older storage layouts, and those
 * conversions share one lock.
 */
package com.zentara.todays.weather.forecast.radar.database;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.models.FamousCity;
import com.zentara.todays.weather.forecast.radar.models.LocalCity;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.models.search.SearchAddress;
import com.zentara.todays.weather.forecast.radar.models.search.SearchAddressEntity;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {

    /**
     * Flag values read by getAddressList: 1 reloads the current address, 2 reloads the saved
     * addresses and loads the current one only if none is held, and 0 reuses the cached list when
     * it is non-empty; any other value takes the full-rebuild branch.
     */
    public static int IS_NEED_UPDATE_CURRENT = 1, IS_NEED_UPDATE_ALL = 2, IS_NO_UPDATE = 0;
    private static ApplicationModules applicationModules;
    /**
     * Saved addresses, current location excluded, kept between calls so the CURRENT path can reuse
     * them without reading storage again.
     */
    private static List<Address> listAddress = null;
    /**
     * Last current-location address held in memory; a placeholder with isCurrentAddress set stands
     * in when no usable one is stored.
     */
    private static Address currentAddress = null;
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    /**
     * Combined list handed to every caller as the same instance; a later rebuild clears it before
     * replacing it, so a list a caller kept from an earlier call becomes empty.
     */
    private static List<Address> mListAddress = null;
    /**
     * Age limit in milliseconds, compared against differences between System.currentTimeMillis
     * values, past which weather keys are pruned.
     */
    private static final long defaultDayToDel = 706400000L;
    /**
     * Used as the lock for both conversion tasks; a string literal is interned, so every task
     * locks the same object.
     */
    private static String syncConvertDate = "syncConvertDate";
    private static final String WEATHER_DATA_IS_FIRST_TIME = "WEATHER_DATA_IS_FIRST_TIME";
    private static final String WEATHER_DATA_IS_FIRST_TIME_V3 = "WEATHER_DATA_IS_FIRST_TIME_V3";
    private static final String WEATHER_DATA = "WEATHER_DATA";
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "HOURLY_WEATHER_DATA_BY_TIME";

    public static ApplicationModules getInstants() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * The class lock covers the whole method so two callers never rebuild the shared static lists
     * at the same time.
     */
    public static List<Address> getAddressList(Context ctx) {
        synchronized (ApplicationModules.class) {
            int needUpdate = PreferenceHelper.getKeyWeatherDataCurAllChange(ctx);
            // With a flag of 0 but no cached list, neither of the first two branches applies, so
            // the final branch rebuilds everything from storage.
            if (needUpdate == IS_NO_UPDATE && mListAddress != null &&
                    mListAddress.size() != 0)
                return mListAddress;
            else if (needUpdate == IS_NEED_UPDATE_CURRENT || needUpdate == IS_NEED_UPDATE_ALL) {
                // Clearing first empties the list that earlier callers still hold, so they stop
                // showing stale entries.
                if (mListAddress != null) mListAddress.clear();
                mListAddress = new ArrayList<>();
                if (needUpdate == IS_NEED_UPDATE_CURRENT) {
                    currentAddress = getCurrentAddress(ctx);
                    // An address without geometry counts as missing, because getAddressByID and
                    // the weather lookups need coordinates.
                    if (currentAddress == null || currentAddress.getGeometry() == null) {
                        currentAddress = new Address();
                        currentAddress.isCurrentAddress = true;
                    }
                    // In the CURRENT path the saved addresses are read from Preference only when
                    // none are held, so a change to saved addresses needs flag 2.
                    if (listAddress == null) {
                        listAddress = new ArrayList<>();
                        listAddress.addAll(Preference.getAddressList(ctx));
                    }
                }
                if (needUpdate == IS_NEED_UPDATE_ALL) {
                    if (listAddress != null) listAddress.clear();
                    listAddress = new ArrayList<>();
                    listAddress.addAll(Preference.getAddressList(ctx));
                    // In the ALL path currentAddress is loaded only if it is null; when none is
                    // stored, a placeholder stands in as in the other paths.
                    if (currentAddress == null) {
                        currentAddress = getCurrentAddress(ctx);
                    }
                    if (currentAddress == null) {
                        currentAddress = new Address();
                        currentAddress.isCurrentAddress = true;
                    }
                }
                // The current address is added only while the KEY_CURRENT_LOCATION setting is on,
                // and it always comes before the saved addresses.
                if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", ctx))
                    mListAddress.add(currentAddress);
                mListAddress.addAll(listAddress);
                // Resetting the flag lets the next call take the fast path, as long as the list is
                // non-empty.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(ctx, IS_NO_UPDATE);
                return mListAddress;
            } else {
                // Reloads both the current address and the saved addresses from storage, whatever
                // is held in memory.
                try {
                    if (listAddress != null) listAddress.clear();
                    listAddress = new ArrayList<>();
                    mListAddress = new ArrayList<>();
                    if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", ctx)) {
                        currentAddress = getCurrentAddress(ctx);
                        if (currentAddress == null || currentAddress.getGeometry() == null) {
                            currentAddress = new Address();
                            currentAddress.isCurrentAddress = true;
                        }
                        mListAddress.add(currentAddress);
                    }
                    listAddress.addAll(Preference.getAddressList(ctx));
                    mListAddress.addAll(listAddress);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(ctx,
                            IS_NO_UPDATE);
                    return mListAddress;
                } catch (Exception e) {
                    DebugLog.loge(e);
                    return new ArrayList<>();
                }
            }
        }
    }

    /**
     * Reads the Address stored as JSON under KEY_OBJECT_ADDRESS and returns null if the read or
     * parse throws.
     */
    public static Address getCurrentAddress(Context ctx) {
        try {
            Type type = new TypeToken<Address>() {
            }.getType();
            return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, ctx);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    /**
     * Replaces the whole stored local-city list with the Gson JSON of cities; a null context or
     * list leaves storage untouched.
     */
    public void insertLocalCities(Context ctx, List<LocalCity> cities) {
        if (ctx == null || cities == null) return;
        try {
            String jsonData = new Gson().toJson(cities);
            SharedPreference.setString(ctx, LOCAL_CITIES, jsonData);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Same as insertLocalCities, but for famous cities, and it logs the count before writing.
     */
    public void insertFamousCity(Context context, List<FamousCity> cities) {
        if (context == null || cities == null) return;
        try {
            String jsonData = new Gson().toJson(cities);
            DebugLog.logd("cities: " + cities.size());
            SharedPreference.setString(context, FAMOUS_CITIES, jsonData);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns an empty list when the context is null, nothing is stored or the JSON is malformed;
     * only Gson syntax errors are caught here.
     */
    public List<LocalCity> getLocalCities(Context context) {
        try {
            if (context != null) {
                String jsonData = SharedPreference.getString(context, LOCAL_CITIES, "");
                if (!jsonData.isEmpty()) {
                    List<LocalCity> cities = new ArrayList<>();
                    if (!jsonData.isEmpty()) {
                        Type listType = new TypeToken<List<LocalCity>>() {
                        }.getType();
                        cities = new Gson().fromJson(jsonData, listType);
                    }
                    return cities;
                }
            }
        } catch (JsonSyntaxException ignore) {
        }
        return new ArrayList<>();
    }

    /**
     * Same as getLocalCities but for famous cities, logging any exception rather than only syntax
     * errors.
     */
    public List<FamousCity> getFamousCities(Context context) {
        try {
            if (context != null) {
                String jsonData = SharedPreference.getString(context, FAMOUS_CITIES, "");
                if (!jsonData.isEmpty()) {
                    List<FamousCity> cities = new ArrayList<>();
                    if (!jsonData.isEmpty()) {
                        Type listType = new TypeToken<List<FamousCity>>() {
                        }.getType();
                        cities = new Gson().fromJson(jsonData, listType);
                    }
                    return cities;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return new ArrayList<>();
    }

    /**
     * The listener is called on the main thread, and not at all if it is null. Results are ordered
     * search history first, then famous cities, then local cities, and a place found in more than
     * one source appears more than once.
     */
    public void searchLocal(final Context context, final String txtSearch, final SearchLocalListener listener) {
        new AsyncTask<Object, Object, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Object... objects) {
                List<Address> addresses = new ArrayList<>();
                searchAddressHaveBeenSearchedInLocal(context, txtSearch, addresses);
                List<FamousCity> famousCities = getFamousCities(context);
                List<LocalCity> localCities = getLocalCities(context);
                for (int i = 0; i < famousCities.size(); i++) {
                    // The stored search_name is expected to be normalized already; only the query
                    // goes through WeatherUtils.normalizeText, and isMatch lowercases both sides.
                    if (isMatch(famousCities.get(i).search_name, WeatherUtils.normalizeText(txtSearch))) {
                        Address address = new Address();
                        Location ll = new Location(famousCities.get(i).latitude, famousCities.get(i).longitude);
                        address.setFormatted_address(famousCities.get(i).address_name);
                        address.setGeometry(new Geometry(ll));
                        addresses.add(address);
                    }
                }
                for (int j = 0; j < localCities.size(); j++) {
                    if (isMatch(localCities.get(j).search_name, WeatherUtils.normalizeText(txtSearch))) {
                        Address address = new Address();
                        Location ll = new Location(localCities.get(j).latitude, localCities.get(j).longitude);
                        address.setFormatted_address(localCities.get(j).address_name);
                        address.setGeometry(new Geometry(ll));
                        addresses.add(address);
                    }
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                super.onPostExecute(addresses);
                if (listener != null) listener.onSuccess(txtSearch, addresses);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches the query against two indexes written by saveAddressSearched, normalized address
     * name to coordinate key and normalized search text to coordinate key. It gathers the matching
     * coordinate keys in a set, so a place matched by both indexes is added once, then appends an
     * Address built from each stored entry.
     */
    public void searchAddressHaveBeenSearchedInLocal(Context context, String txtSearch, List<Address> addresses) {
        try {
            JSONObject dataSearch = getAddressSearched(context);
            HashSet<String> hashSet = new HashSet<>();
            // A missing index defaults to an empty JSON object, so before any search is saved this
            // finds nothing instead of failing.
            String addressNameStr = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String addressKeySearchStr = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject addressName = new JSONObject(addressNameStr);
            JSONObject addressKeySearch = new JSONObject(addressKeySearchStr);
            Iterator<String> keysAddressName = addressName.keys();
            while (keysAddressName.hasNext()) {
                String key = keysAddressName.next();
                if (isMatch(key, WeatherUtils.normalizeText(txtSearch))) {
                    hashSet.add(addressName.getString(key));
                }
            }
            Iterator<String> keysAddressKeySearch = addressKeySearch.keys();
            while (keysAddressKeySearch.hasNext()) {
                String key = keysAddressKeySearch.next();
                if (isMatch(key, WeatherUtils.normalizeText(txtSearch))) {
                    hashSet.add(addressKeySearch.getString(key));
                }
            }
            DebugLog.loge("hashSet: " + hashSet);
            for (String key : hashSet) {
                // A coordinate key with no stored entry makes getJSONObject throw JSONException,
                // which skips only that key.
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    SearchAddressEntity searchAddressEntity = new Gson().fromJson(String.valueOf(
                            dataSearch.getJSONObject(key)), type);
                    Address address = new Address();
                    Location ll = new Location(searchAddressEntity.latitude,
                            searchAddressEntity.longitude);
                    address.setFormatted_address(searchAddressEntity.address_name);
                    address.setGeometry(new Geometry(ll));
                    addresses.add(address);
                } catch (JSONException e) {
                    DebugLog.loge(e);
                }
            }
        } catch (Exception e) {
            // Any other failure, such as an index that doesn't parse, ends the lookup and leaves
            // addresses holding whatever was added so far.
            DebugLog.loge(e);
        }
    }

    /**
     * True when txtSearch occurs at the start of dataSearch or right after a space, ignoring case,
     * because a space is put in front of both. For example "york" matches "new york" (" new york"
     * contains " york") but not "newyork". Only the query is trimmed.
     */
    private boolean isMatch(String dataSearch, String txtSearch) {
        return (" " + dataSearch.toLowerCase()).contains(" " + txtSearch.toLowerCase().trim());
    }

    /**
     * Merges each result into three stored JSON objects: the entries keyed by latitude + "ll" +
     * longitude, a map from normalized address name to that key, and a map from normalized search
     * text to that key. A result at 10.5, 20.25 gets the key "10.5ll20.25".
     */
    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        try {
            if (context != null && searchAddress != null && searchAddress.results != null) {
                String dataSearched = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                String dataAddressName = SharedPreference.getString(context,
                        ApplicationModules.ADDRESS_NAME_SEARCH, "{}");
                String dataKeySearchName = SharedPreference.getString(context,
                        ApplicationModules.ADDRESS_KEY_SEARCH, "{}");
                JSONObject rootData = new JSONObject(dataSearched);
                JSONObject mapAddressName = new JSONObject(dataAddressName);
                JSONObject mapKeySearch = new JSONObject(dataKeySearchName);
                for (int i = 0; i < searchAddress.results.size(); i++) {
                    String jsonData = new Gson().toJson(searchAddress.results.get(i));
                    StringBuilder sb = new StringBuilder();
                    sb.append(searchAddress.results.get(i).latitude);
                    sb.append("ll");
                    sb.append(searchAddress.results.get(i).longitude);
                    // Putting an entry under a coordinate key that already exists replaces it, so
                    // searching the same place again doesn't add a second entry.
                    rootData.put(sb.toString().trim(), new JSONObject(jsonData));
                    mapAddressName.put(WeatherUtils
                            .normalizeText(searchAddress.results.get(i).address_name), sb.toString().trim());
                    // Every result of one search writes the same text key, so the text map ends up
                    // pointing only at the last result's coordinates.
                    mapKeySearch.put(WeatherUtils
                            .normalizeText(searchAddress.key), sb.toString().trim());
                }
                DebugLog.logd("rootData: " + rootData);
                DebugLog.logd("mapAddressName: " + mapAddressName);
                DebugLog.logd("mapKeySearch: " + mapKeySearch);
                // All three objects are built in memory first, so an exception during the loop
                // writes nothing.
                SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
                SharedPreference.setString(context, ADDRESS_NAME_SEARCH, mapAddressName.toString());
                SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeySearch.toString());
            }
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Returns the stored search entries, or an empty object when the context is null or the stored
     * text doesn't parse.
     */
    public JSONObject getAddressSearched(Context context) {
        try {
            if (context != null) {
                String dataSearched = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                return new JSONObject(dataSearched);
            }
        } catch (Exception ignore) {
        }
        return new JSONObject();
    }

    /**
     * Only starts the write: the save runs later on AsyncTask's default executor, so a
     * getWeatherData call right after this may still return the previous entry. The lock covers
     * only starting the task.
     */
    public void saveWeatherData(Context context, String locationName, WeatherEntity weatherEntity) {
        try {
            synchronized (this) {
                new AsyncTaskSaveWeatherData(context, locationName, weatherEntity).execute("");
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns the cached entity for locationName, or null. On a miss it may read the entry from
     * the old single WEATHER_DATA blob and may start a background conversion, but it never waits
     * for a conversion to finish.
     */
    public WeatherEntity getWeatherData(Context context, String locationName) {
        if (context != null) {
            String cacheWeatherJson = PreferenceHelper.getWeatherData(context, locationName);
            if (cacheWeatherJson != null) {
                try {
                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();
                    return new Gson().fromJson(cacheWeatherJson, type);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                try {
                    // The flag reads as true until it is first written, so on a fresh install the
                    // blob check runs once and then clears it.
                    boolean isFirstTimeGetWeatherData = SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME, true);
                    if (isFirstTimeGetWeatherData) {
                        String data = SharedPreference.getString(context, WEATHER_DATA, "{}");
                        if (data != null && !data.equalsIgnoreCase("{}")) {
                            // The conversion runs in the background and clears the flag once the
                            // blob is split, but the requested location is also read straight
                            // from the old blob, so this call can return data at once.
                            new AsyncTaskConvertNewWeatherData(context).execute(data);
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.has(locationName)) {
                                DebugLog.logd("Exist data for: " + locationName);
                                Type type = new TypeToken<WeatherEntity>() {
                                }.getType();
                                return new Gson().fromJson(String.valueOf(jsonObject.get(locationName)), type);
                            }
                        } else {
                            // With no old blob there is nothing to convert, so the flag is
                            // cleared here.
                            SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME, false);
                        }
                    } else {
                        // After the blob step is done, each miss starts the copy into
                        // PreferenceHelper storage until AsyncConvertToV3 clears the V3 flag; this
                        // call still returns null.
                        boolean isFirstTimeGetWeatherDataV3 = SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME_V3, true);
                        if (isFirstTimeGetWeatherDataV3) {
                            new AsyncConvertToV3(context).execute();
                        }

                    }

                } catch (Exception e) {
                    DebugLog.loge(e);
                } catch (OutOfMemoryError e) {
                    DebugLog.loge(e);
                }
            }
        }
        return null;
    }

    // Records the save time of a key; when clearOldData is set, entries older than defaultDayToDel are removed.
    private boolean saveMapKey(Context context, String key, long timeToSave, boolean clearOldData) {
        Map<String, Long> saveMapKey = new HashMap<>();
        try {
            // The map is a JSON object from weather key to its last save time in milliseconds;
            // each entry is either kept with its old time or, when stale, deleted from the
            // preferences store and left out of the rebuilt map.
            String mapData = PreferenceHelper.getKeyMapWeatherData(context);
            JSONObject jsonObject = new JSONObject(mapData);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                long value = (Long) jsonObject.get(currentKey);
                // Pruning needs both the request and age: a key saved at time 1000 is removed once
                // timeToSave is more than defaultDayToDel past 1000.
                if (clearOldData && (timeToSave - value > defaultDayToDel)) {
                    (AppConfig.useSharedPref ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(PreferenceHelper.syncWeatherData, Context.MODE_PRIVATE)).edit().remove(currentKey).commit();
                } else {
                    saveMapKey.put(currentKey, value);
                }
            }
            // Pruning restarts the interval that AsyncTaskSaveWeatherData checks before it asks
            // for the next prune.
            if (clearOldData) {
                PreferenceHelper.saveKeyMapLastUpdateWeatherData(context, timeToSave);
            }
            // The key just saved is put last, so it stays with the fresh time even when pruning
            // ran.
            saveMapKey.put(key, timeToSave);
            PreferenceHelper.saveKeyMapWeatherData(context, new JSONObject(saveMapKey).toString());
            return true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // A failure leaves the stored map as it was; the caller in AsyncTaskSaveWeatherData
        // ignores this result.
        return false;
    }

    /**
     * Copies each key listed in the save-time map from SharedPreference storage into
     * PreferenceHelper weather storage; keys with no stored value are skipped, and a map that
     * doesn't parse ends the copy.
     */
    private void loadV2toV3Data(Context ctx) {
        try {
            String mapData = PreferenceHelper.getKeyMapWeatherData(ctx);
            JSONObject jsonObject = new JSONObject(mapData);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String data = SharedPreference.getString(ctx, key, null);
                if (data != null) {
                    PreferenceHelper.saveWeatherData(ctx, key, data);
                }
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Serializes one entity after stamping its updated time, stores it under the location key,
     * then records the key in the save-time map, asking saveMapKey to prune when the last prune
     * was more than defaultDayToDel ago.
     */
    private class AsyncTaskSaveWeatherData extends AsyncTask<String, Void, String> {
        private Context context;
        private WeatherEntity weatherEntity;
        private String key;

        public AsyncTaskSaveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
            this.context = context;
            this.key = key;
            this.weatherEntity = weatherEntity;
        }

        @Override
        protected String doInBackground(String... strings) {
            // A null context or entity ends the task without writing anything.
            if (context == null || weatherEntity == null) return "";
            try {
                long timeToSave = System.currentTimeMillis();
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                String jsonData = new Gson().toJson(weatherEntity);
                if (AppConfig.useSharedPref) {
                    SharedPreference.setString(context, key, jsonData);
                } else {
                    PreferenceHelper.saveWeatherData(context, key, jsonData);
                }
                boolean deleteOldWeatherData = false;
                long lastUpdateData = PreferenceHelper.getKeyLastUpdateMapWeatherData(context);
                // A last-prune time of zero means none was ever recorded; it is set to now so the
                // interval starts counting, and this save does not prune.
                if (lastUpdateData == 0) {
                    PreferenceHelper.saveKeyMapLastUpdateWeatherData(context, timeToSave);
                } else if (timeToSave - lastUpdateData > defaultDayToDel) {
                    deleteOldWeatherData = true;
                }
                saveMapKey(context, key, timeToSave, deleteOldWeatherData);
            } catch (OutOfMemoryError e) {
                //do nothing
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * Splits the old WEATHER_DATA blob into per-key entries through loadAndSaveOldWeatherData,
     * under the shared conversion lock.
     */
    private class AsyncTaskConvertNewWeatherData extends AsyncTask<String, Void, String> {
        Context context;

        public AsyncTaskConvertNewWeatherData(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Both conversions lock on the same interned string, so they never run at the same
            // time. The flag is checked again because several cache misses can start this task
            // before the first one has split the blob and cleared the flag.
            synchronized (syncConvertDate) {
                boolean isFirstTimeGetWeatherData = SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME, true);
                if (isFirstTimeGetWeatherData) {
                    // strings[0] is the blob that getWeatherData read when it started this task.
                    String data = strings[0];
                    if (context != null && data != null) {
                        loadAndSaveOldWeatherData(context, data);
                    }
                }
            }
            return "";
        }
    }

    /**
     * Runs loadV2toV3Data under the shared conversion lock, then clears the V3 flag so
     * getWeatherData stops starting the task; a map that doesn't parse is caught inside the copy,
     * so the flag is still cleared.
     */
    private class AsyncConvertToV3 extends AsyncTask<String, Void, String> {
        Context context;

        public AsyncConvertToV3(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            synchronized (syncConvertDate) {
                loadV2toV3Data(context);
                SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME_V3, false);
            }
            return "";
        }
    }

    /**
     * Stores each top-level entry of the blob under its own key as JSON text, records every key
     * with the current time, clears the first-time flag and empties WEATHER_DATA. The save-time
     * map is replaced rather than merged. Whenever it returns, it returns true; if the blob
     * doesn't parse, the flag stays set and a later miss tries again.
     */
    public boolean loadAndSaveOldWeatherData(Context context, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> keys = jsonObject.keys();
            Map<String, Long> saveMapKey = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = String.valueOf(jsonObject.get(key));
                if (AppConfig.useSharedPref) {
                    SharedPreference.setString(context, key, value);
                } else {
                    PreferenceHelper.saveWeatherData(context, key, value);
                }
                long currentTime = System.currentTimeMillis();
                saveMapKey.put(key, currentTime);
            }
            SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME, false);
            PreferenceHelper.saveKeyMapWeatherData(context, new JSONObject(saveMapKey).toString());
            SharedPreference.setString(context, WEATHER_DATA, null);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return true;
    }

    /**
     * The key is String.valueOf(time), so a Long 3600000 and the String "3600000" refer to the
     * same entry; null arguments write nothing.
     */
    public void saveHourlyWeatherData(Context context, Object time, WeatherEntity weatherEntity) {
        if (context == null || weatherEntity == null) return;
        try {
            String jsonData = new Gson().toJson(weatherEntity);
            PreferenceHelper.saveHourlyWeatherData(String.valueOf(time), jsonData, context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Reads the entry that saveHourlyWeatherData wrote for the same time key; returns null when
     * there is none or it doesn't parse.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object time) {
        if (context != null) {
            String cacheWeatherJson = PreferenceHelper.getHourlyWeatherData(String.valueOf(time), context);
            if (cacheWeatherJson != null) {
                try {
                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();
                    return new Gson().fromJson(cacheWeatherJson, type);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return null;
    }

    /**
     * Failures are only logged, so callers continue even if old hourly entries remain.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        try {
            PreferenceHelper.clearHourlyWeatherData(context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Called on the main thread with the original query and the merged results, which may be
     * empty.
     */
    public interface SearchLocalListener {
        public void onSuccess(String txtSearch, List<Address> addresses);
    }

    /**
     * latLngKey must use the WeatherUtils.buildLocationKey format. This also rebuilds or refreshes
     * the shared address list as a side effect. An address without geometry, such as the current
     * location's placeholder, is skipped.
     */
    public static Address getAddressByID(Context context, String latLngKey) {
        if (context == null || latLngKey == null) return null;

        // This local list hides the static listAddress field; it is the combined list, current
        // location included.
        List<Address> listAddress = getAddressList(context);

        if (listAddress == null || listAddress.isEmpty()) return null;

        // Each key is rebuilt from the address's coordinates, so the first address whose key
        // equals latLngKey is returned.
        for (Address address : listAddress) {
            if (address.getGeometry() == null) continue;
            String tmpID = WeatherUtils.buildLocationKey(
                    address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (tmpID.equals(latLngKey)) {
                return address;
            }
        }
        return null;
    }
}
