/*
 * Refreshes the home-screen widgets for one saved address as queued background work. onHandleWork
 * loads the address by ID, posts refreshWidget to the handler, then blocks on a latch that the
 * overridden sendBroadcast releases when an APPWIDGET_UPDATE broadcast goes out through this
 * service. refreshWidget takes one of three paths: it redraws at once, starts location detection
 * for a current-location address with no coordinates, or runs CachedWeatherTask, which reuses
 * stored weather younger than 30 minutes or asks WeatherLoader for fresh data. The loader's
 * callbacks drive the rest: onSuccess hands the response to CurrentLocationTask, and onError reads
 * stored weather through WeatherFetchTask. requestedKey and the three task fields are shared
 * across these steps, and each new task cancels the previous one of its kind.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.LocationNetwork;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.network.LocationDetector;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.util.PermissionHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WidgetService extends JobIntentService implements WeatherCallback {
    /**
     * Set to the service itself in onCreate, so the tasks and redraws below use this service as
     * their Context.
     */
    private Context context;

    private Address address;
    private LocationDetector locationHelper;
    private WeatherLoader weatherUpdater;
    /**
     * Created when the service object is constructed, so it is bound to the looper of that thread,
     * not to the worker thread that runs onHandleWork.
     */
    private Handler handler = new Handler();
    private CurrentLocationTask locationTask;
    // The "lat,lng" key of the work being handled, then of the last weather request; the loader
    // reports errors without it.
    private String requestedKey = "";
    /** Counted down when the widgets are redrawn for the work being handled. */
    private volatile CountDownLatch redrawn;


    /**
     * JobIntentService requires one job ID (here 114) for all work enqueued for this class. Any
     * exception from enqueueing is printed and swallowed, so the caller gets no signal that the
     * work was not queued.
     */
    public static void startWidgetService(Context context, Intent intent) {
        try {

            enqueueWork(context, WidgetService.class, 114, intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a background thread. The refresh is posted to the handler so the AsyncTasks below
     * start on the thread that owns that handler, and this waits until the widgets are redrawn.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Only intents carrying the refresh extra and a non-null ADDRESS_ID do any work. Every
        // other intent returns at once and the job ends.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("com.zentara.todays.weather.forecast.radarWIDGET_REFRESH")) {
                    String key = extras.getString("ADDRESS_ID");
                    if (key != null) {
                        requestedKey = key;
                        // If no saved address has this ID, the address is null, and refreshWidget
                        // just clears the loading flag and redraws.
                        this.address = ApplicationModules.getAddressByID(this, key);
                        // A new latch is made for each work item, and sendBroadcast counts down
                        // whichever latch is current.
                        redrawn = new CountDownLatch(1);

                        handler.post(() -> {
                            refreshWidget(WidgetService.this.address);
                        });
                        // The service stops when this returns: wait for the redraw that ends the
                        // refresh, at most 30 s, longer than the detector's and the request's
                        // time-outs together.
                        redrawn.await(30000L, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (Exception ex) {
                // Also catches an interruption of the await above, so the job ends quietly in that
                // case.
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.locationHelper = new LocationDetector(this);
        // WeatherLoader gets this service as its WeatherCallback, so its results arrive in
        // onSuccess and onError below.
        this.weatherUpdater = new WeatherLoader(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        // redrawn is null until the first refresh work arrives. Broadcasts with any other action
        // pass through without releasing the wait.
        if (redrawn != null && "android.appwidget.action.APPWIDGET_UPDATE".equals(intent.getAction())) {
            redrawn.countDown();
        }
    }

    /**
     * Clears the loading flag for the requested key, even when no saved address has it any more,
     * and redraws all widgets. This is also the fallback path when there is no network.
     */
    private void updateWidgets() {
        try {
            // Uses requestedKey because the failing path may have no Address to take a key from.
            WidgetPrefs.clearLoadingFor(requestedKey);
            WeatherUtils.updateAllWidgets(this.context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    CachedWeatherTask cachedWeatherTask = null;

    public void refreshWidget(Address address) {

        // Without a connection or an address, nothing is fetched; only the loading flag is cleared
        // and the widgets are redrawn.
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            updateWidgets();
            return;
        }
        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
        // This second connectivity check uses a different helper, and its negative branch also
        // falls back to a plain redraw.
        if (WeatherUtils.isNetworkConnected(context)) {
            // A current-location address with no geometry cannot be looked up by coordinates, so
            // location detection starts instead. The LocationService job is queued only when
            // location permission is held.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                this.locationHelper.detectLocation(context);
                if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                    Intent intentLs = new Intent(context, LocationService.class);
                    LocationService.enqueueLocationWork(context, intentLs);
                }
            } else {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                if (this.cachedWeatherTask != null) {
                    this.cachedWeatherTask.cancel(true);
                }
                // Java's double formatting builds the key, e.g. lat 10.5 and lng -3.25 give
                // "10.5,-3.25". This same format is used for requestedKey at 202.
                String key = lat + "," + lng;
                // Replacing the field after cancelling the old task means only the newest cache
                // lookup is tracked.
                this.cachedWeatherTask = new CachedWeatherTask(this, key, lat, lng);
                this.cachedWeatherTask.execute(new String[]{""});
            }
        } else {
            updateWidgets();
        }
    }


    /**
     * Reads stored weather for the key on a background thread. onPostExecute runs on the thread
     * that started the task and decides between reusing that data and making a network request.
     */
    private class CachedWeatherTask extends AsyncTask {

        private Context context;
        private String locationKey;
        private double latitude;
        private double longitude;

        public CachedWeatherTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCachedWeather((String[]) params);
        }

        protected WeatherEntity fetchCachedWeather(String... param) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCachedWeather(((WeatherEntity) o));
        }

        protected void onCachedWeather(WeatherEntity entity) {

            // A coordinate of exactly 0.0 makes this return without a redraw or a request.
            if (this.latitude == 0.0 || this.longitude == 0.0) {
                return;
            }

            //Limit show data for offline 30 mins
            if (entity != null && System.currentTimeMillis() - entity.getUpdatedTime() < 30 * 60000) {
                // Stored data counts as fresh when it is less than 30 × 60000 = 1,800,000 ms old.
                // For example, data saved 10 minutes earlier gives 600,000 < 1,800,000, so it is
                // reused. The flag is then cleared and all widgets are redrawn after a 1000 ms
                // delay.
                WidgetPrefs.clearLoadingFor(WeatherUtils.buildLocationKey(latitude, longitude));
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                WeatherUtils.updateAllWidgets(WidgetService.this.context);
                            }
                        }, 1000);
            } else {
                // requestedKey is reset to the same "lat,lng" form used as the cache key, so that
                // if this request fails, onError's WeatherFetchTask reads the same stored entry.
                requestedKey = latitude + "," + longitude;
                weatherUpdater.setExtraInfo(requestedKey);
                weatherUpdater.getHourlyWeatherData(latitude, longitude, 0L);
            }
        }
    }


    /**
     * Every successful response is processed by a fresh task that replaces any pending one.
     * Widgets are redrawn when the task has saved the data.
     */
    @Override
    public void onSuccess(RequestType requestType, String result, String addressId) {

        // A pending task that has not finished is cancelled, so only the latest response goes on
        // to be saved and redrawn.
        if (this.locationTask != null) {
            this.locationTask.cancel(true);
            this.locationTask = null;
        }

        this.locationTask = new CurrentLocationTask(requestType, this, result, addressId);
        this.locationTask.execute(new String[]{""});
    }

    private class CurrentLocationTask extends AsyncTask {
        private RequestType requestType;
        private String response;
        private String addressId;
        private Context context;
        private WeatherEntity weatherEntity = null;

        CurrentLocationTask(RequestType requestType, Context context, String response, String addressId) {
            this.requestType = requestType;
            this.response = response;
            this.addressId = addressId;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onTaskResult(((Boolean) o));
        }

        protected Boolean doRequest(String... param) {

            // A weather response is parsed, stamped with the current time so the 30-minute check
            // at 194 can age it, and saved under addressId when one is given. The loading flag for
            // that ID is then cleared and the ID is dropped from fetchingAddressKeys.
            if (this.requestType.equals(RequestType.WEATHER_REQUEST)) {
                this.weatherEntity = WeatherUtils.parseWeatherEntity(response);
                if (this.weatherEntity != null) {
                    this.weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    if (this.addressId != null)
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, this.addressId, this.weatherEntity);

                    WidgetPrefs.clearLoadingFor(this.addressId);
                    if (WidgetPrefs.fetchingAddressKeys.contains(addressId)) {
                        WidgetPrefs.fetchingAddressKeys.remove(addressId);
                    }
                }
            } else if (this.requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // If parsing fails, curLn is null and the first getter throws inside the try. The
                // catch then leaves the address without geometry and with a string resource as its
                // name. The address is posted back to refreshWidget either way, and without
                // geometry it takes the location-detection branch.
                LocationNetwork curLn = parseLocationNetwork(response);

                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(curLn.getCity() + "," + curLn.getCountry());
                    address.setGeometry(new Geometry(new com.zentara.todays.weather.forecast.radar.models.Location.Location(curLn.getLatitude(), curLn.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this.context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                //call again weather, on the handler's thread as in onHandleWork
                handler.post(() -> refreshWidget(address));
            }
            // Returns true for every request type, so onTaskResult always redraws after the
            // background step.
            return true;
        }

        protected void onTaskResult(Boolean result) {
            // This redraw is what can release the latch that onHandleWork is waiting on.
            WeatherUtils.updateAllWidgets(context);
        }
    }


    WeatherFetchTask weatherFetchTask = null;

    /**
     * Used only after a failed weather request. It reads whatever weather is stored for
     * requestedKey and redraws with it.
     */
    private class WeatherFetchTask extends AsyncTask {

        private Context context;
        private String addressKey;

        public WeatherFetchTask(Context context, String addressKey) {
            this.context = context;
            this.addressKey = addressKey;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchWeather((String[]) objects);
        }

        protected WeatherEntity fetchWeather(String... param) {
            return ApplicationModules.getInstants().getWeatherData(context, addressKey);
        }

        @Override
        protected void onPostExecute(Object o) {
            onWeatherFetched((WeatherEntity) o);
        }

        protected void onWeatherFetched(WeatherEntity entity) {
            // When nothing is stored, the key is recorded in fetchingAddressKeys, and a later
            // successful response removes it (see 260). In both cases the loading flag is cleared
            // and the widgets are redrawn.
            if (entity == null) {
                WidgetPrefs.fetchingAddressKeys.add(this.addressKey);
            }
            WidgetPrefs.clearLoadingFor(addressKey);
            WeatherUtils.updateAllWidgets(WidgetService.this.context);
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Errors from other request types are ignored here and trigger no redraw.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {

            if (this.weatherFetchTask != null) {
                this.weatherFetchTask.cancel(true);
            }
            this.weatherFetchTask = new WeatherFetchTask(this, requestedKey);
            this.weatherFetchTask.execute(new String[]{""});
        }
    }

    /**
     * Parses in two steps, first into a JsonObject and then into LocationNetwork. Any exception,
     * including malformed JSON, yields null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        LocationNetwork curLn;
        try {
            Gson gson = new Gson();
            JsonObject mJsonObject = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            curLn = gson.fromJson(mJsonObject, type);
        } catch (Exception e) {

            e.printStackTrace();
            curLn = null;
        }
        return curLn;
    }

}
