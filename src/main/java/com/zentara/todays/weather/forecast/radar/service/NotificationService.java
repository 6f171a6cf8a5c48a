/*
 * Keeps an ongoing notification showing the current temperature, summary and address for the first
 * saved address. onHandleIntent runs refreshWeather, which either cancels the notification when no
 * address is saved or starts CachedWeatherTask. That task reads the cached weather, shows it, and
 * asks WeatherLoader for new data when the cache is missing or older than 15 minutes and the
 * network is up. onSuccess hands the reply to WeatherFetchTask, which parses, stamps and saves it
 * and then calls showNotification. Both tasks write the shared weather field that showNotification
 * reads.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherCallback {
    private Address address = new Address();
    private String formattedAddress;
    private WeatherEntity weather;
    private volatile boolean requesting = false;
    /**
     * Holds the last started parse task; a new reply cancels it before starting another.
     */
    private WeatherFetchTask weatherFetchTask;
    private PreferenceHelper preferences = new PreferenceHelper();
    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        refreshWeather();
    }

    /**
     * An address without a location does nothing, which leaves any existing notification as it
     * was.
     */
    public void refreshWeather() {
        address = null;
        List<Address> data = ApplicationModules.getAddressList(this);
        if (data != null && !data.isEmpty()) {
            address = data.get(0);
        }
        if (address == null) {
            // Uses the same id 1122 as notify, so this removes the weather notification.
            NotificationManagerCompat.from(NotificationService.this).cancel(1122);
        } else if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            final double lat = address.getGeometry().getLocation().getLat();
            final double lon = address.getGeometry().getLocation().getLng();
            synchronized (this) {
                String latlong = lat + "," + lon;
                // The "lat,lng" key matches the one WeatherFetchTask saves under.
                new CachedWeatherTask(this, latlong, lat, lon).execute("");

            }
        }
    }
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void showNotification(){
            // The notification is removed when the ongoing preference is off; with it on and
            // weather null, nothing changes.
            if(!preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING",this)) {
                NotificationManagerCompat.from(NotificationService.this).cancel(1122);
            }else if(weather!=null){
                    Currently currData=weather.getCurrently();
                    // Stored as a string; Boolean.parseBoolean gives true only for "true",
                    // ignoring case, so any other value means Celsius.
                    boolean isFahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",this));
                    String temp;
                    int temperature;
                    if(isFahrenheit){
                        // The source temperature is in Fahrenheit: it is rounded as is here and
                        // converted for Celsius below.
                        temperature = (int) Math.round(currData.getTemperature());
                        temp = temperature + "°F (" + WeatherUtils.translateSummary(currData.getSummary(), this) + ")";
                        // Negative values are moved above the positive range to form the icon
                        // level, e.g. -5°F becomes level 145; the text keeps the real value.
                        if (-130 <= temperature && temperature <= -1)
                            temperature = 140 - temperature;
                    }else {
                        temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currData.getTemperature()));
                        temp = temperature + "°C (" + WeatherUtils.translateSummary(currData.getSummary(), this) + ")";
                        // Same mapping for Celsius with base 60, so -5°C gives level 65.
                        if (-60 <= temperature && temperature <= -1) {
                            temperature = 60 - temperature;
                        }
                    }
                    RemoteViews customView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent intent = PendingIntent.getActivity(this, 0,
                            notificationIntent, 0);
                    Notification.Builder notificationBuilder = new Notification.Builder(this);
                    if(isFahrenheit)
                    {
                        // The second argument selects the level of the temperature drawable used
                        // as the small icon.
                        notificationBuilder.setSmallIcon(R.drawable.temp_image_f, temperature);
                    }
                    else {
                        notificationBuilder.setSmallIcon(R.drawable.temp_image_c, temperature);
                    }
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setContentIntent(intent);
                    notificationBuilder.setContent(customView);
                    notificationBuilder.setOngoing(true);
                    // Uses 24-hour time by default, replaced by a 12-hour form with AM/PM when
                    // KEY_FORMAT_TIME_12H is true.
                    String currentTime = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                    if (is12HourFormat()) {
                        currentTime = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
                    }
                    int resourceForWeather = WeatherUtils.getWeatherIconResource(currData.getSummary(), currData.getIcon());
                    customView.setTextViewText(R.id.tv_temperature_second, temp);
                    customView.setTextViewText(R.id.tv_address_second, formattedAddress);
                    customView.setImageViewResource(R.id.iv_large_weather, resourceForWeather);
                    customView.setImageViewResource(R.id.iv_small_weather, resourceForWeather);
                    customView.setTextViewText(R.id.tv_time_system, currentTime);
                    Notification notification = notificationBuilder.build();
                    // OR-ing keeps the flags set by setOngoing and setAutoCancel.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posting with id 1122 replaces the previous weather notification instead of
                    // adding another.
                    mNotificationManager.notify(1122, notification);
                }

        }
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H",this));
    }



    @Override
    public void onSuccess(RequestType requestType, String result,String backjob) {
        // Only NOTIFI_TEMP_WEATHER replies are parsed.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherFetchTask != null){
                weatherFetchTask.cancel(true);
                weatherFetchTask=null;
            }
            weatherFetchTask = new WeatherFetchTask(this, result);
            weatherFetchTask.execute("");
        }
        requesting = false;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        requesting = false;
    }

    @Override
    public void onError(RequestType requestType, int errorCode,String backJob) {
        requesting = false;
    }

    private class WeatherFetchTask extends AsyncTask<String, Integer, Boolean> {
        private String response;
        private Context context;

        WeatherFetchTask(Context context, String result) {
            this. response = result;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs off the main thread and overwrites the shared weather field that
            // showNotification reads in onPostExecute.
            weather = WeatherUtils.parseWeatherEntity(response);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    // A save failure is only printed, and the parsed weather is still shown.
                    try {
                        String latlng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, latlng, weather);
                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                }
            }
            // Always true. onPostExecute ignores the result and shows whatever weather now holds;
            // after a failed parse that is null, and showNotification then posts nothing.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showNotification();
        }
    }
    private class CachedWeatherTask extends AsyncTask<String, Integer, WeatherEntity> {
        double lat;
        double lng;
        private Context context;
        private String latLng;

        public CachedWeatherTask(Context context, String latLong, double lat, double lng) {
            this.context = context;
            this.latLng = latLong;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Also stores the cached value in the service's weather field, so showNotification
            // sees it.
            weather = ApplicationModules.getInstants().getWeatherData(context, latLng);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // Cached weather is shown at once, even when it is stale.
            if (weather != null) {
                showNotification();
            }
            // The cached value is shown first; a missing or older than 15 minutes cache is fetched.
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else if (WeatherUtils.isNetworkConnected(context)) {
                // No request is made when offline, so the stale or missing notification stays
                // until the next intent.
                new WeatherLoader(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).getWeatherData(lat, lng, 0L);
            }
        }
    }


}
