package com.zentara.todays.weather.forecast.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        // Each minute tick redraws the widgets, whose clocks are plain text.
        WeatherUtils.updateAllWidgets(context);
    }
}
