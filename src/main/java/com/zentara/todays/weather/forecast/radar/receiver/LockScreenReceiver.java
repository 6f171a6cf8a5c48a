/*
 * Decides on each broadcast whether the LockScreen service should run. It always stops the service
 * first, then starts it again only when both lock-screen preferences are on, the network is
 * connected, the action is screen-on or boot-completed, no call is ringing or off hook, and at
 * least one address is saved. The call flags live on this receiver instance and are refreshed from
 * TelephonyManager only when phone-state permission is held.
 */
package com.zentara.todays.weather.forecast.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zentara.todays.weather.forecast.radar.util.PermissionHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.service.LockScreen;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {

    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.stopLockScreen(context);
            return;
        }
        final String action = intent.getAction();
        // Without the permission the flags keep whatever values they already had, which is false
        // on a new instance.
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch(telephony.getCallState()){
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;

                    break;
            }
        }

        final Intent lockScreen = new Intent(context, LockScreen.class);

        // Stopping first means each broadcast restarts the service from scratch, and any check
        // that fails below leaves it stopped.
        context.stopService(lockScreen);

        // For example, an incoming call sets isRinging, so a screen-on broadcast during the call
        // stops the lock screen instead of showing it.
        if (!WeatherUtils.isNetworkConnected(context) || (!action.equals(Intent.ACTION_SCREEN_ON) && !action.equals(Intent.ACTION_BOOT_COMPLETED)) || isOffHook || isRinging  || !PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            WeatherUtils.stopLockScreen(context);
            return;
        }

        try {
            // An empty address list returns with the service already stopped.
            if (ApplicationModules.getAddressList(context).isEmpty())
                return;

            context.startService(lockScreen);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
