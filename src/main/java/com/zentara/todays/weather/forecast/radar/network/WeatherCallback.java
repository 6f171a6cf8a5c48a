/*
 * Typed callback in which success delivers the response text plus extra info, and an error
 * delivers a numeric code and a message.
 */
package com.zentara.todays.weather.forecast.radar.network;

public interface WeatherCallback {

    void onSuccess(RequestType type, String data, String extraInfo);

    void onError(RequestType type, int errorCode, String message);

}
