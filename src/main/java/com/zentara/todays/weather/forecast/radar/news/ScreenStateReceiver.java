/*
 * Starts the weather-news display each time the screen turns on, provided WeatherNewsManager
 * allows it today and the app may draw over other apps. Below Android M it starts GetDataService,
 * which builds and shows the dialog itself; from M onward it launches DailyNewsDIalogActivity
 * instead.
 */
package com.zentara.todays.weather.forecast.radar.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        // Other broadcast actions are logged and otherwise ignored.
        if(action != null && action.equals(Intent.ACTION_SCREEN_ON)){
            tryShowNews(context);
        }
    }

    public void tryShowNews(Context context){
        DebugLog.loge("can Show Weather News: " + WeatherNewsManager.shouldShowWeatherNews(context));
        if(WeatherNewsManager.shouldShowWeatherNews(context) &&
                RuntimePermissions.checkOverlayPermission(context)){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                try {
                    Intent serviceIntent = new Intent(context, GetDataService.class);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startService(serviceIntent);
                }
                catch (Exception ex){
                    // A failure to start the service is logged and swallowed, so the receiver
                    // never throws.
                    ThrowableExtension.printStackTrace(ex);
                }
            }
            else {
                Intent activityIntent = new Intent(context, DailyNewsDIalogActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context such as
                // the one given to a receiver.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
        }
    }
}
