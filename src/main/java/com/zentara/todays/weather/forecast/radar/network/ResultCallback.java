/*
 * Single-method callback taking a success flag plus an untyped result or error object.
 */
package com.zentara.todays.weather.forecast.radar.network;

public interface ResultCallback {

    public void onResult(boolean isSuccess, Object data);

}
