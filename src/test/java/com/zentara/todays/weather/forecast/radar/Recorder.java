/*
 * Tests pass it as the WeatherCallback and poll answered() until a success or an error arrives.
 * type doubles as the flag, so any later call of either kind is dropped.
 */
package com.zentara.todays.weather.forecast.radar;

import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;

/**
 * Keeps the first answer a WeatherCallback gets.
 */
public class Recorder implements WeatherCallback {
    public RequestType type;
    public String data, extraInfo, error;
    public int errorCode;

    @Override
    public void onSuccess(RequestType type, String data, String extraInfo) {
        // A success that carries a null type leaves the recorder open to a later answer.
        if (this.type == null) {
            this.type = type;
            this.data = data;
            this.extraInfo = extraInfo;
        }
    }

    @Override
    public void onError(RequestType type, int errorCode, String message) {
        if (this.type == null) {
            this.type = type;
            this.errorCode = errorCode;
            this.error = message;
        }
    }

    public boolean answered() {
        return type != null;
    }
}
