/*
 * Requests forecast data through HttpRequester and reports to one WeatherCallback, guarding the
 * forecast request and the time-based request each with an in-flight flag and its own 10 s Handler
 * timeout. getWeatherData skips the request when the last update is under 15 minutes old.
 * getHourlyWeatherData applies a 30-minute limit and then runs the same forecast path through
 * requestWeather, while requestHourlyWeather sends the time-based request. A reply is accepted
 * only if its body contains "timezone" and "hourly"; throttling, a busy flag, a bad body and a
 * timeout all reach the listener as code -101 with an empty message.
 */
package com.zentara.todays.weather.forecast.radar.network;

import android.os.Handler;
import android.util.Log;

import com.zentara.todays.weather.forecast.radar.BaseApplication;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class WeatherLoader {

    private WeatherCallback listener;
    /**
     * Labels forecast results and errors and also forms the forecast request tag; the two-argument
     * constructor replaces it.
     */
    private RequestType weatherType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyType = RequestType.WEATHER_REQUEST_HOURLY;
    private Handler handler;
    private Handler hourlyHandler;
    private boolean requesting = false;
    private boolean requestingHourly = false;
    // The tags of the last requests sent; Volley cancels by tag identity, not by equal text.
    private String weatherTag, hourlyTag;
    private String extraInfo = "";

    public WeatherLoader(WeatherCallback listener) {
        this.listener = listener;
    }

    public WeatherLoader(RequestType type, WeatherCallback listener) {
        this.listener = listener;
        this.weatherType = type;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Setting the flag to true with no request in flight blocks every forecast request until it is
     * set false, since only requestWeather posts the timeout that clears it.
     */
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void getWeatherData(double lat, double lon, long lastUpdate) {
        DebugLog.loge("getWeatherData");
        long limitWeather = 900000L;
        // 900000 ms is 15 minutes: with lastUpdate 10 minutes ago the gap is 600000 ms, below the
        // limit, so an error is reported and nothing is sent; a lastUpdate of 0 or less always
        // sends a request.
        if (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate < limitWeather) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: "
                    + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdate, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
        } else {
            requestWeather(lat, lon);
        }
    }

    public void getHourlyWeatherData(double lat, double lon, long lastUpdate) {
        // 1800000 ms is 30 minutes; the throttled error is labelled with weatherType.
        if (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate < 1800000L) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: "
                    + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdate, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
        } else {
            requestWeather(lat, lon);
        }
    }

    private void requestWeather(double lat, double lon) {
        // A forecast request is refused while another forecast request is in flight; an hourly
        // request does not block it.
        if (requesting) {
            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
            return;
        }
        requesting = true;
        // The extra info is taken now, so a later setExtraInfo does not relabel this answer.
        final String extra = extraInfo;
        String url = UrlBuilder.buildForecastUrl(lat, lon);
        HttpRequester requester = new HttpRequester();
        // The tag is "GET_WEATHER_DATA" plus the type name, built anew on each call, so it is kept
        // for the timeout to cancel this request.
        weatherTag = "GET_WEATHER_DATA" + weatherType.toString();
        requester.sendRequest(url, weatherTag, true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object data) {
                // The flag is cleared before the body is checked, so the listener may start a new
                // forecast request from inside its callback.
                requesting = false;
                if (isSuccess) {
                    String rs = String.valueOf(data);
                    // For example, a body of {} fails this check and is reported as error -101.
                    if (rs != null && !rs.isEmpty() && rs.contains("timezone") && rs.contains("hourly")) {
                        if (listener != null) {
                            listener.onSuccess(weatherType, rs, extra);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(weatherType, -101, "");
                }
            }
        });
        // The Handler is created on the first request, so that call's thread must have a Looper,
        // and later timeouts run on it.
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(timeoutWeather);
        handler.postDelayed(timeoutWeather, 10000L);
    }

    public void requestHourlyWeather(double lat, double lon, long time) {
        if (requestingHourly) {
            if (listener != null) {
                listener.onError(hourlyType, -101, "");
            }
            return;
        }
        requestingHourly = true;
        String url = UrlBuilder.buildHistoryUrl(lat, lon, time);
        HttpRequester requester = new HttpRequester();
        hourlyTag = "GET_WEATHER_DATA" + hourlyType.toString();
        requester.sendRequest(url, hourlyTag, true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object data) {
                requestingHourly = false;
                if (isSuccess) {
                    String rs = String.valueOf(data);
                    if (rs != null && !rs.isEmpty() && rs.contains("timezone") && rs.contains("hourly")) {
                        if (listener != null) {
                            // The requested time comes back as extraInfo, e.g. time 1500000000
                            // gives "1500000000", so the caller can match replies to requests.
                            listener.onSuccess(hourlyType, rs, String.valueOf(time));
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(hourlyType, -101, "");
                }
            }
        });
        if (hourlyHandler == null) {
            hourlyHandler = new Handler();
        }
        hourlyHandler.removeCallbacks(timeoutHourly);
        hourlyHandler.postDelayed(timeoutHourly, 10000L);
    }

    /**
     * The timer is not removed when a reply arrives; it still fires and does nothing because the
     * reply cleared the flag, unless a new request has already replaced it.
     */
    Runnable timeoutWeather = new Runnable() {
        @Override
        public void run() {
            // Fires after 10 s; it acts only while the requesting flag is set, cancels the
            // request by the tag it was sent with and clears the flag.
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                requesting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(weatherTag);
                if (listener != null) {
                    listener.onError(weatherType, -101, "");
                }
            }
        }
    };

    Runnable timeoutHourly = new Runnable() {
        @Override
        public void run() {
            // Cancels the request by the tag it was sent with and clears the flag.
            if (requestingHourly) {
                DebugLog.loge("Cancel get weather data hourly");
                requestingHourly = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(hourlyTag);
                if (listener != null) {
                    listener.onError(hourlyType, -101, "");
                }
            }
        }
    };

}
