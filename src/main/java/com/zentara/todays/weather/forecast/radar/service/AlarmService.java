/*
 * Posts a once-a-day weather notification for a configured hour. onHandleIntent checks the
 * requested hour against the clock and a stored per-day flag. fetchWeather then picks an address,
 * loads cached weather and posts it at once, and requests fresh data when the cache is missing or
 * older than 15 minutes. A successful response is parsed on a WeatherLoadTask, saved, and posted
 * again by updateNotification. The weather, address and formattedAddress fields carry state
 * between these steps.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherCallback {

    /**
     * Last weather loaded from the database or parsed from a response; updateNotification posts
     * nothing while it is null.
     */
    private WeatherEntity weather;

    /**
     * Kept so a later response can cancel a parse that is still running.
     */
    private WeatherLoadTask weatherTask;

    private String formattedAddress;

    private Address address = new Address();

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null &&
                intent.getExtras() != null &&
                intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");

            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            String sNotificationDate = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
            // Fires only in minutes 0 to 5 of the requested hour. The flag holds today's date plus
            // that hour and is written before fetching, so a repeat alarm in the same window finds
            // the same string and is skipped. For hour 7, a run at 07:03 proceeds once, while a
            // run at 07:06 is skipped.
            if (hour == currentHour && currentMinutes <= 5 &&
                    !SharedPreference.getString(this, "com.zentara.todays.weather.forecast.radar.DAILY_NOTIFICATION_FLAG", "").equals(sNotificationDate)) {
                SharedPreference.setString(this, "com.zentara.todays.weather.forecast.radar.DAILY_NOTIFICATION_FLAG", sNotificationDate);
                fetchWeather();
            }
        }
    }

    private void updateNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null) {
            Currently currently = weather.getCurrently();
            String temperatureC = "";
            String temperatureF = "";

            // The stored temperature is treated as Fahrenheit, so Celsius is derived and rounded:
            // 71.6 gives (71.6 - 32) * 5 / 9 = 22°C.
            temperatureC = (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C"
                    + " (" + WeatherUtils.translateSummary(currently.getSummary(), AlarmService.this) + ")");

            // The setting is stored as a string, so anything other than "true" (in any case),
            // including null, keeps the Celsius text.
            String isFahrenheitTemperature = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this);
            if (Boolean.parseBoolean(isFahrenheitTemperature))
                temperatureF = (Math.round(currently.getTemperature()) + "°F"
                        + " (" + WeatherUtils.translateSummary(currently.getSummary(), AlarmService.this) + ")");

            String notification = temperatureF.equals("") ? temperatureC : temperatureF;
            int icon = WeatherUtils.getWeatherIconResource(currently.getIcon());

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification1 = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(notification)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(icon)
                    .build();

            // Tapping dismisses the notification. The fixed id 1100 makes each post replace the
            // last one and lets fetchWeather cancel it.
            notification1.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(1100, notification1);
        }
    }

    /**
     * Get current weather information.
     */
    private void fetchWeather() {
        // Cleared so that when no address is found below, address stays null and the old
        // notification is cancelled.
        address = null;

        // With current location on, the single saved address object is used; otherwise the first
        // entry of the saved list is used.
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // Gson needs this Type to rebuild the stored JSON as an Address.
        Type listType = new com.google.gson.reflect.TypeToken<Address>(){}.getType();
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", listType, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);

            if (addressList != null && addressList.size() != 0) {
                address = addressList.get(0);
            }
        }

        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {

            formattedAddress = address.getFormatted_address();

            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            String latlngName = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstants().getWeatherData(this, latlngName);

            // Shows cached data right away; with nothing cached, weather is null and nothing is
            // posted here.
            updateNotification();

            // 900000 ms is 15 minutes: data updated 10 minutes ago (600000 ms) is reused, while
            // 20-minute-old data triggers a network request when online.
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {

                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else {
                if (WeatherUtils.isNetworkConnected(this)) {

                    // The response comes back through onSuccess tagged with this request type.
                    new WeatherLoader(RequestType.NOTIFI_WEATHER, this).getWeatherData(latitude, longitude, 0L);
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String url) {

        // Responses for any other request type are ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // Cancel a task that is still running before starting a new one.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }

            weatherTask = new WeatherLoadTask(this, result);
            weatherTask.execute("");

        }
    }

    /**
     * Errors are ignored, so the notification keeps whatever cached content was posted.
     */
    @Override
    public void onError(RequestType type, int error, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    private class WeatherLoadTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Holds the raw response text.
         */
        String response;

        Context ctx;

        WeatherLoadTask(Context ctx, String response) {
            this.response = response;
            this.ctx = ctx;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Runs off the main thread and overwrites the shared weather field, so a null parse
            // result also clears the cached value.
            weather = WeatherUtils.parseWeatherEntity(response);

            if (weather != null) {
                // This timestamp is what the 15-minute freshness check in fetchWeather compares
                // against.
                weather.setUpdatedTime(System.currentTimeMillis());

                if (AlarmService.this.address != null) {
                    weather.setAddressFormatted(AlarmService.this.address.getFormatted_address());

                    // Update data into database.
                    try {
                        // Saved under the same "lat,lng" key that fetchWeather reads, so the next
                        // run can reuse this data.
                        String latlngName = AlarmService.this.address.getGeometry().getLocation().getLat() + "," +
                                AlarmService.this.address.getGeometry().getLocation().getLng();

                        ApplicationModules.getInstants().saveWeatherData(ctx, latlngName, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always reports success; when parsing gave nothing the weather field is null and
            // nothing is posted.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Runs on the main thread once parsing ends and reposts the notification from the new
            // weather field.
            onWeatherLoaded(isSuccess);
        }

        protected void onWeatherLoaded(Boolean isSuccess) {
            updateNotification();
        }
    }

}
