/*
 * Runs as background work that finds the device location through the fused location provider and
 * turns it into an address to store for the weather screens. Each work item creates a latch,
 * reconnects the Play Services client and blocks for up to 180 s. onConnected requests one
 * high-accuracy fix, and onLocationChanged passes it to FetchAddressIntentService, whose answer
 * returns through AddressResultReceiver. A failed or empty answer falls back to an HTTP geocode
 * request handled in onSuccess. Every outcome is sent as a broadcast with one shared action, and
 * the overridden sendBroadcast counts down the latch so the waiting work item can finish.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentara.todays.weather.forecast.radar.network.HttpRequester;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.UrlBuilder;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.util.PlaceCache;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.CurrentLocation.AddressLocation;
import com.zentara.todays.weather.forecast.radar.models.CurrentLocation.Components;
import com.zentara.todays.weather.forecast.radar.models.CurrentLocation.CurrentLocation;
import com.zentara.todays.weather.forecast.radar.models.GeoPlace;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends JobIntentService implements Response.ErrorListener,
        WeatherCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set by fetchAddress and cleared by AddressResultReceiver, so a true value means a lookup is
     * still pending; onConnected starts that lookup again.
     */
    protected boolean fetchingAddress = false;
    /**
     * The last fix from onLocationChanged. Both address paths read their coordinates from here,
     * and nothing resolves without it.
     */
    protected Location currentLocation;
    /**
     * Null until onCreate assigns it; onConnected returns early while it is null.
     */
    private Context context;

    private GoogleApiClient googleApiClient;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Built in onCreate with a Handler on that thread's looper, so address results are handled
     * there and not on the work thread.
     */
    private AddressResultReceiver resultReceiver;
    /** Counted down by the result broadcast of the work being handled. */
    private volatile CountDownLatch answered;

    /**
     * Every caller shares job id 104654. Any enqueue exception is printed and swallowed, so the
     * caller goes on as if the work were queued.
     */
    public static void enqueueLocationWork(Context context, Intent work) {
        try {
            enqueueWork(context, LocationService.class, 104654, work);
        } catch (Exception exception) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(exception);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // new Handler() binds to the looper of the thread running onCreate.
        resultReceiver = new AddressResultReceiver(new Handler());
        buildGoogleApiClient();
        // Paired with the unregisterReceiver in onDestroy; the receiver is live only while the
        // service exists.
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Synchronized because both onCreate and reconnectLocationClient can build the client.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            int status = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // Only status 0 builds the client. Any other status leaves googleApiClient null;
            // the wait in onHandleWork then reports the failure.
            if (status == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API).build();
            }
        } catch (Exception exception) {
            // No latch exists yet during onCreate, so this failure broadcast releases no waiting
            // work.
            broadcastLocationNotDetected();
        }
    }

    /**
     * Disconnecting first makes connect() start a new connection, so onConnected runs again and a
     * new fix is requested. The client is rebuilt only when an earlier build left it null.
     */
    private void reconnectLocationClient() {
        disconnectGoogleApi();
        if (googleApiClient == null) {
            buildGoogleApiClient();
        }
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    private void disconnectGoogleApi() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start reconnects, as well as each work item in onHandleWork.
        reconnectLocationClient();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectGoogleApi();
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A new latch for each work item. It is volatile because it is counted down from the
        // callback thread while this worker thread waits.
        answered = new CountDownLatch(1);
        reconnectLocationClient();
        // The service stops when this returns, which disconnects the client: wait for the result
        // broadcast (address or failure), at most one update interval, and report a failure then.
        try {
            // await returns false only when 180000 ms (180 s, matching the request interval) pass
            // with no result broadcast.
            if (!answered.await(180000L, TimeUnit.MILLISECONDS)) {
                broadcastLocationNotDetected();
            }
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        // Only this action counts down the latch. Success and failure broadcasts both use it, so
        // either ends the wait.
        if (answered != null && "com.droidteam.weather.location.service".equals(intent.getAction())) {
            answered.countDown();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) {
            return;
        }
        try {
            if (hasLocationPermission(context)) {
                // One high-accuracy update: setNumUpdates(1) ends the request after the first fix.
                // The 180 s interval and 30 s fastest interval only bound how soon that fix may
                // come.
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(180000L);
                request.setFastestInterval(30000L);
                request.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // Restarts a lookup cut short by a reconnect, using the fix already held in
            // currentLocation.
            if (fetchingAddress) {
                fetchAddress();
            }
        } catch (Exception exception) {
            // ignored
        }
    }

    /**
     * Returns true only when fine and coarse location are both granted; one of them alone gives
     * false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int finePermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        int coarsePermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        return (finePermission == PackageManager.PERMISSION_GRANTED)
                && (coarsePermission == PackageManager.PERMISSION_GRANTED);

    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects straight away after a suspension, and onConnected then requests a new fix.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        // Broadcasting the failure releases any work item waiting in onHandleWork.
        disconnectGoogleApi();
        broadcastLocationNotDetected();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the wait goes on until a real fix comes or the time runs out.
        if (location != null) {
            currentLocation = location;
            fetchAddress();
        }
    }

    /**
     * Used when GPS is switched off: it resolves the last known fix again instead of asking for a
     * new one.
     */
    private void refreshAddressIfLocated() {
        if (currentLocation != null) {
            fetchAddress();
        }
    }

    /**
     * Returns false on any exception, for example before onCreate has set context.
     */
    public boolean isGpsEnabled() {
        boolean gpsEnable = false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gpsEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {
            // ignored
        }
        return gpsEnable;
    }

    private void requestAddressFromLatLng(double latitude, double longitude) {
        try {
            // With no network, nothing is requested; the wait in onHandleWork reports the failure.
            if (WeatherUtils.isNetworkConnected(this)) {
                HttpRequester httpRequester = new HttpRequester();
                // RequestType.ADDRESS_DETAILS routes the reply to onSuccess or onError below,
                // where that type is checked.
                httpRequester.sendRequestWithCallback(UrlBuilder.buildGeocodeUrl(latitude, longitude), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationNotDetected();
    }

    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        // Other request types are ignored. An empty or null response broadcasts nothing, so only
        // the onHandleWork timeout reports it.
        if (type == RequestType.ADDRESS_DETAILS) {
            if (response != null && !response.isEmpty()) {
                CurrentLocation currentLocation = parseCurrentLocation(response);
                if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                    try {
                        // Only the first geocode result is used. The short "state, country" form
                        // replaces the full address when the full-address setting is off, but both
                        // are cached.
                        String address_name = currentLocation.getResults().get(0).getFormatted_address();
                        String short_address_name = formatAddressComponents(currentLocation.getResults().get(0));
                        if (!WeatherUtils.isFullAddressEnabled(context)) {
                            address_name = short_address_name;
                        }
                        Address address = new Address();
                        // this.currentLocation is the device fix held by the service. The local
                        // currentLocation above is the parsed geocode reply that shadows it.
                        Geometry geometry = new Geometry(new com.zentara.todays.weather.forecast.radar.models.Location.Location(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));
                        address.setFormatted_address(address_name);
                        address.setGeometry(geometry);
                        address.isCurrentAddress = true;
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        updateOngoingNotification();
                        // This broadcast releases the waiting work item before the GeoPlace cache
                        // below is written.
                        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                        // "#.####" keeps at most four decimals and drops trailing zeros, so
                        // 12.345678 becomes "12.3457" and 12.5 stays "12.5". The decimal separator
                        // follows the default locale.
                        DecimalFormat df = new DecimalFormat("#.####");
                        GeoPlace geoPlace = new GeoPlace();
                        geoPlace.latitude = df.format(this.currentLocation.getLatitude());
                        geoPlace.longitude = df.format(this.currentLocation.getLongitude());
                        geoPlace.full_address_name = address_name;
                        geoPlace.short_address_name = short_address_name;
                        PlaceCache.saveGeoPlace(this, geoPlace);
                    } catch (Exception e) {
                        broadcastLocationNotDetected();
                    }
                } else {
                    broadcastLocationNotDetected();
                }
            }
        }
    }

    /**
     * Builds a short name from the state-level and country components in list order. For example,
     * {Bavaria: administrative_area_level_1} then {Germany: country} gives "Bavaria, Germany"; a
     * country alone gives "Germany", and neither gives "". A null input returns "". Any exception,
     * such as a null component list, returns the full formatted address.
     */
    private String formatAddressComponents(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            StringBuilder shortAddresBuilder = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    shortAddresBuilder.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    // ", " is only added before a country name and only when text is already
                    // present, so there is no leading comma.
                    if (shortAddresBuilder.length() > 0) {
                        shortAddresBuilder.append(", ");
                    }
                    shortAddresBuilder.append(components.get(i).long_name);
                }
            }
            return shortAddresBuilder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return addressLocation.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType type, int statusCode, String errorString) {
        // Only geocode failures are reported; errors from other request types broadcast nothing.
        if (type == RequestType.ADDRESS_DETAILS) {
            broadcastLocationNotDetected();
        }
    }

    /**
     * DETECT_LOCATION=false marks failure. Success broadcasts carry no such extra, so receivers
     * tell the two apart by it.
     */
    private void broadcastLocationNotDetected() {
        Intent broadcastIntent = new Intent("com.droidteam.weather.location.service");
        broadcastIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Parses in two steps, text to JsonObject and then to CurrentLocation. Any parse exception
     * returns null, which onSuccess treats as a failure.
     */
    private CurrentLocation parseCurrentLocation(String response) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            Type listType = new com.google.gson.reflect.TypeToken<CurrentLocation>() {
            }.getType();
            return gson.fromJson(json, listType);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Marks the lookup as pending before starting it, so a reconnect in between retries it through
     * onConnected.
     */
    public void fetchAddress() {
        fetchingAddress = true;
        startFetchAddressService();
    }

    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.zentara.todays.weather.forecast.radar.RECEIVER", resultReceiver);
            // Sends the fix as a Parcelable extra; it is null if no fix has arrived yet.
            intent.putExtra("com.zentara.todays.weather.forecast.radar.LOCATION_DATA_EXTRA", currentLocation);
            context.startService(intent);
        } catch (Exception exception){
            // ignored
        }
    }

    /**
     * Widgets refresh on every call. The notification alarm is only rescheduled when the
     * ongoing-notification preference is on.
     */
    public void updateOngoingNotification() {
        WeatherUtils.updateAllWidgets(context);
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotificationAlarm();
        }
    }

    private void scheduleNotificationAlarm() {
        Intent alarmIntent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier intent with request code 0, so repeated calls
        // keep a single alarm. It fires now and then every 1800000 ms (30 min), waking the device,
        // and the service is also started at once.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(), 1800000L, pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Result code 0 with a non-empty address stores that address. Any other code, or an empty
     * address, falls back to the HTTP geocode in requestAddressFromLatLng.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared on every result, success or not, so the reconnect in onConnected(Bundle) only retries
            // a lookup that is still pending.
            fetchingAddress = false;
            String resultAddress = resultData.getString("com.zentara.todays.weather.forecast.radar.RESULT_DATA_KEY");
            // With no fix there are no coordinates, so nothing is stored or requested and the
            // onHandleWork timeout reports the failure.
            if (currentLocation != null) {
                if (resultCode != 0) {
                    DebugLog.loge("ERROR: " + resultAddress);
                    requestAddressFromLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                } else {
                    if (resultAddress == null || resultAddress.isEmpty()) {
                        requestAddressFromLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    } else {
                        Address address = new Address();
                        address.setFormatted_address(resultAddress);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(new com.zentara.todays.weather.forecast.radar.models.Location.Location(currentLocation.getLatitude(), currentLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent broadcastIntent = new Intent("com.droidteam.weather.location.service");
                        // Here the result broadcast is sent before the widgets and notification
                        // are updated, which is the reverse of the order in onSuccess.
                        sendBroadcast(broadcastIntent);
                        updateOngoingNotification();
                    }
                }
            }
        }
    }

    /**
     * Reacts to location provider changes: GPS turned on reconnects for a new fix, and any other
     * change resolves the last known fix again.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                reconnectLocationClient();
            } else {
                refreshAddressIfLocated();
            }
        }
    };
}
