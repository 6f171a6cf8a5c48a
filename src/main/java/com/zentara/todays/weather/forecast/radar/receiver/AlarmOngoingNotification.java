/*
 * Starts NotificationService when the stored KEY_NOTIFICATION_ONGOING flag is true, logging and
 * swallowing any exception so a failure never escapes the broadcast.
 */
package com.zentara.todays.weather.forecast.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            // Only a true flag acts; a false flag leaves any running service alone rather than
            // stopping it.
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)){
                // Start the service that shows the ongoing notification.
                Intent mAlarmIntent = new Intent(context, NotificationService.class);
                context.startService(mAlarmIntent);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
