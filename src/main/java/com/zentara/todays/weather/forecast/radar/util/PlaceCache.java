/*
 * Keeps GeoPlace objects in one stored preference: a JSON object whose keys are
 * "latitude,longitude" text and whose values are the places as Gson JSON. It also loads bundled
 * city lists into the database through ApplicationModules. Saving and all city inserts run off the
 * calling thread, while getGeoPlace and the checks in cacheLocalCities run on it. saveGeoPlace
 * builds the cache key from double values and getGeoPlace builds it from the strings it is given,
 * so both must produce the same text.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.content.Context;
import android.os.AsyncTask;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.models.FamousCity;
import com.zentara.todays.weather.forecast.radar.models.GeoPlace;
import com.zentara.todays.weather.forecast.radar.models.LocalCity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceCache {
    /**
     * Runs on the shared AsyncTask thread pool and returns at once. The whole object is read,
     * extended and written back only when the key is absent, so the first place saved for given
     * coordinates stays and later saves for the same coordinates change nothing.
     */
    public static void saveGeoPlace(Context context, GeoPlace place) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                String json_string = SharedPreference.getString(context, "GEO_PLACES", "{}");
                try {
                    JSONObject jsonObjectGeoplaces = new JSONObject(json_string);
                    JSONObject jsonPlace;
                    StringBuilder geoPlaceName = new StringBuilder();
                    // The key uses Java's text form of each double; for example, 51.5 and -0.12
                    // give "51.5,-0.12". trim has nothing to strip here.
                    geoPlaceName.append(place.latitude).append(",").append(place.longitude);
                    if (!jsonObjectGeoplaces.has(geoPlaceName.toString().trim())) {
                        Gson gson = new Gson();
                        // Gson turns the place into JSON text, which is parsed into a JSONObject
                        // so the entry nests as an object rather than as a quoted string.
                        jsonPlace = new JSONObject(gson.toJson(place));
                        DebugLog.loge("Save Place:\n" + jsonPlace.toString());
                        jsonObjectGeoplaces.put(geoPlaceName.toString().trim(), jsonPlace);
                        SharedPreference.setString(context, "GEO_PLACES", jsonObjectGeoplaces.toString());
                    }

                } catch (Exception e) {
                    // Malformed stored JSON or a failed serialization is only logged, and the
                    // preference stays unchanged.
                    DebugLog.loge(e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the place on the calling thread and returns null on a miss or on any parse error.
     * The strings must match the text saveGeoPlace made from doubles: "51.5" finds an entry saved
     * for 51.5, but "51.50" does not. A save issued just before this call may not be written yet,
     * because it runs in the background.
     */
    public static GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        StringBuilder geoPlaceName = new StringBuilder();
        String json_string = SharedPreference.getString(context, "GEO_PLACES", "{}");
        geoPlaceName.append(latitude).append(",").append(longitude);
        try {
            JSONObject jsonObjectGeoPlaces = new JSONObject(json_string);
            if (jsonObjectGeoPlaces.has(geoPlaceName.toString().trim())) {
                JSONObject jsonPlace = jsonObjectGeoPlaces.getJSONObject(geoPlaceName.toString().trim());
                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                GeoPlace place = new Gson().fromJson(String.valueOf(jsonPlace), type);
                DebugLog.loge("Get Place:\n" + jsonPlace);
                return place;
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    /**
     * Runs its checks on the calling thread and hands parsing and insertion to insertLocalCities,
     * which continues in the background. Cities load only for a code found in
     * DateFormatOptions.COUNTRY_CODES, compared ignoring case, and only while the local city table
     * is null or empty. A null, empty or unlisted code does nothing.
     */
    public static void cacheLocalCities(Context context, String countryCode) {
        try {
            if (context == null || countryCode == null || countryCode.isEmpty()) return;
            for (int i = 0; i < DateFormatOptions.COUNTRY_CODES.length; i++) {
                boolean hasCountry = DateFormatOptions.COUNTRY_CODES[i].equalsIgnoreCase(countryCode);
                if (hasCountry) {
                    ApplicationModules applicationModules = ApplicationModules.getInstants();
                    List<LocalCity> localCityList = applicationModules.getLocalCities(context);
                    if (localCityList == null || localCityList.isEmpty()) {
                        String citiesData = WeatherUtils.readCityData(context, countryCode);
                        insertLocalCities(context, citiesData);
                    }
                    return;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Parses city records on an io thread and inserts them as one batch; the result is observed on
     * the main thread by handlers that do nothing. Records are separated by the literal "[dev]"
     * and fields by ";", with double quotes removed. Field 1 is the country, field 2 the city,
     * fields 3 and 4 latitude and longitude, and field 0 is not read. For example,
     * "1";"France";"Paris";"48.85";"2.35" becomes "Paris, France" at 48.85, 2.35.
     */
    public static void insertFamousCities(Context context, String citiesData) {

        Observable.create(emitter-> {
                    try {
                        DebugLog.logd("insertFamousCities: \n" + citiesData);
                        if (context != null && citiesData != null && !citiesData.isEmpty()) {
                            // The brackets are escaped because split takes a regular expression,
                            // in which an unescaped [dev] would match any single one of those
                            // letters.
                            String[] dataArray = citiesData.split("\\[dev\\]");
                            List<FamousCity> result = new ArrayList<>();
                            for (int i = 0; i < dataArray.length; i++) {
                                try {
                                    String[] cityData = dataArray[i].split("\\;");
                                    String country_name = cityData[1].replaceAll("\"", "");
                                    String city_name = cityData[2].replaceAll("\"", "");
                                    String address_name = city_name + ", " + country_name;
                                    double latitude = Double.parseDouble(cityData[3].replaceAll("\"", ""));
                                    double longitude = Double.parseDouble(cityData[4].replaceAll("\"", ""));
                                    // When the city and country names are equal, for example
                                    // Singapore, the address is the country name alone rather than
                                    // "Singapore, Singapore".
                                    if (city_name.equals(country_name))
                                        address_name = country_name;
                                    FamousCity local = new FamousCity();
                                    local.address_name = address_name;
                                    local.search_name = WeatherUtils.normalizeText(address_name);
                                    local.city_name = city_name;
                                    local.country_name = country_name;
                                    local.latitude = latitude;
                                    local.longitude = longitude;
                                    result.add(local);

                                } catch (NumberFormatException numberExcept) {
                                    // A bad number skips only its own record. A record with fewer
                                    // than five fields throws past this catch to the outer one,
                                    // and then nothing from the batch is inserted.
                                    DebugLog.loge(numberExcept);
                                }
                            }
                            ApplicationModules.getInstants().insertFamousCity(context, result);
                        }
                        emitter.onNext(true);
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                        emitter.onError(ex);
                    }
                    // After onError the emitter has already finished, so this onComplete is
                    // ignored in that case.
                    emitter.onComplete();
                }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                o -> {
                },
                // The error was logged where it was caught; handling it here keeps RxJava from
                // rethrowing it.
                e -> {
                }
        );

    }

    /**
     * Uses the same record format and threading as insertFamousCities, but every address keeps the
     * "city, country" form even when both names are equal, and the batch goes to the local city
     * table.
     */
    public static void insertLocalCities(Context context, String citiesData) {

        Observable.create(emitter-> {
                    try {
                        if (context != null && citiesData != null && !citiesData.isEmpty()) {
                            String[] dataArray = citiesData.split("\\[dev\\]");
                            List<LocalCity> result = new ArrayList<>();
                            for (int i = 0; i < dataArray.length; i++) {
                                try {
                                    String[] cityData = dataArray[i].split("\\;");
                                    String country_name = cityData[1].replaceAll("\"", "");
                                    String city_name = cityData[2].replaceAll("\"", "");
                                    String address_name = city_name + ", " + country_name;
                                    double latitude = Double.parseDouble(cityData[3].replaceAll("\"", ""));
                                    double longitude = Double.parseDouble(cityData[4].replaceAll("\"", ""));
                                    LocalCity local = new LocalCity();
                                    local.address_name = address_name;
                                    local.search_name = WeatherUtils.normalizeText(address_name);
                                    local.city_name = city_name;
                                    local.country_name = country_name;
                                    local.latitude = latitude;
                                    local.longitude = longitude;
                                    result.add(local);

                                } catch (NumberFormatException numberExcept) {
                                    DebugLog.loge(numberExcept);
                                }
                            }
                            ApplicationModules.getInstants().insertLocalCities(context, result);
                        }
                        emitter.onNext(true);
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                        emitter.onError(ex);
                    }
                    emitter.onComplete();
                }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                o -> {
                },
                // The error was logged where it was caught; handling it here keeps RxJava from
                // rethrowing it.
                e -> {
                }
        );

    }
}
