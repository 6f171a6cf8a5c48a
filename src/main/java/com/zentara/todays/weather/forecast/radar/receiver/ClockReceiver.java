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
        // Each tick schedules the next one, so the chain stops if this call is skipped or throws.
        WeatherUtils.scheduleNextTick(context);
    }
}
