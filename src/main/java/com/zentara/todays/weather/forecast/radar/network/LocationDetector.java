/*
 * Finds the device's location by IP address in up to two steps and reports to one WeatherCallback
 * under CURRENT_LOCATION_IP. When no key for the lookup service is stored and this instance has
 * not yet asked for one, fetchApiKey gets a key from the app's API, saves it through
 * PreferenceHelper and calls detectLocation again; otherwise detectLocation queries the ipfind
 * service with the stored key. Each step posts a 10 s timeout on the Handler that cancels the
 * tagged request and reports an error unless a reply came first, and every reply removes both
 * timeouts. All failures use code -101 and differ only in their messages.
 */
package com.zentara.todays.weather.forecast.radar.network;

import android.content.Context;
import android.os.Handler;

import com.zentara.todays.weather.forecast.radar.BaseApplication;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {

    private WeatherCallback listener;
    private RequestType locationType = RequestType.CURRENT_LOCATION_IP;
    private volatile boolean locating = false;
    private volatile boolean networkDone = true;
    private volatile boolean keyReady = true;
    private Handler handler;
    private static int timeoutMs = 10000;
    /**
     * Set before the first key fetch and never cleared, so each detector fetches a key at most
     * once; a later call with a still-empty key goes straight to the ipfind request with that
     * empty key.
     */
    private boolean keyRequested = false;

    public LocationDetector(WeatherCallback listener) {
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so the detector must
        // be built on a thread that has one, and the timeouts run there.
        handler = new Handler();
    }

    public void detectLocation(final Context context) {
        if (context == null) {
            return;
        }
        String key = PreferenceHelper.getApiKeyFindLocation(context);
        if (key.isEmpty() && !keyRequested) {
            //request get apikey
            fetchApiKey(context);
        } else {
            DebugLog.loge("getAddressFromNetwork");
            networkDone = false;
            locating = true;
            HttpRequester requester = new HttpRequester();
            String url = UrlBuilder.buildIpFindUrl(key);
            // The tag is a string literal and so always the same interned object, which lets both
            // the isCache cancel and networkTimeout's cancelAll match requests from earlier calls.
            requester.sendRequestWithContext(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResultCallback() {
                @Override
                public void onResult(boolean isSuccess, Object data) {
                    locating = false;
                    networkDone = true;
                    // Both timeouts are removed so a pending timer cannot report a second error
                    // after this reply.
                    handler.removeCallbacks(networkTimeout);
                    handler.removeCallbacks(keyTimeout);
                    // A reply counts as a location only if the body contains "country_code";
                    // anything else, including "Server error" or Volley error text, ends as
                    // failure 3.
                    if (isSuccess && String.valueOf(data).contains("country_code")) {
                        listener.onSuccess(locationType, String.valueOf(data), "");
                    } else {
                        if (listener != null) {
                            listener.onError(locationType, -101, "Detect current location failed. 3");
                        }
                    }
                }
            });
            try {
                handler.removeCallbacks(networkTimeout);
                handler.removeCallbacks(keyTimeout);
                // Started after the request is enqueued; the removals just before it leave at most
                // one timer pending.
                handler.postDelayed(networkTimeout, timeoutMs);
            } catch (Exception ignored) {
            }
        }
    }

    private void fetchApiKey(final Context context) {
        // keyRequested is set before sending, so the detectLocation call made after the key
        // arrives takes the ipfind branch instead of fetching again.
        keyRequested = true;
        keyReady = false;
        locating = true;
        HttpRequester requester = new HttpRequester();
        String url = UrlBuilder.buildIpLookupUrl();
        // sendRequest makes a single 5 s attempt, so a network timeout normally reaches this
        // callback as a failure before the 10 s keyTimeout fires.
        requester.sendRequest(url, "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object data) {
                keyReady = true;
                handler.removeCallbacks(networkTimeout);
                handler.removeCallbacks(keyTimeout);
                if (isSuccess) {
                    String rs = String.valueOf(data);
                    DebugLog.loge("apiKey received");
                    // Bodies that look like a Volley error or an exception are rejected.
                    if (rs.isEmpty() || rs.contains("com.android.volley") || rs.contains("Exception")) {
                        if (listener != null) {
                            locating = false;
                            listener.onError(locationType, -101, "Detect current location failed 1.");
                        }
                        return;
                    }
                    String key = PreferenceHelper.getApiKeyFindLocation(context);
                    // The key is written only when it differs from the stored one.
                    if (!rs.equals(key)) {
                        PreferenceHelper.saveApiKeyFindLocation(context, rs);
                    }
                    detectLocation(context);
                } else {
                    locating = false;
                    if (listener != null) {
                        listener.onError(locationType, -101, "Detect current location failed 2.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(networkTimeout);
            handler.removeCallbacks(keyTimeout);
            handler.postDelayed(keyTimeout, timeoutMs);
        } catch (Exception ignored) {
        }
    }

    Runnable networkTimeout = new Runnable() {
        @Override
        public void run() {
            if (!networkDone) {
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null) {
                    listener.onError(locationType, -101, "Detect current location failed. 4");
                }
            }
        }
    };

    Runnable keyTimeout = new Runnable() {
        @Override
        public void run() {
            if (!keyReady) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null) {
                    listener.onError(locationType, -101, "Detect current location failed.5");
                }
            }
        }
    };
}
