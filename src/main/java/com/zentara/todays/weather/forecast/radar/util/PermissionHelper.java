/*
 * Checks and requests runtime permissions through the support library, behind one lazily created
 * shared instance.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    private static PermissionHelper instance;

    /**
     * The instance is created on the first call and reused on every later one.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }

        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPhoneStatePermission(Context context) {
        int phoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

        return phoneState == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPhoneStatePermission(Context context) {
        // Only an Activity can show the request dialog, so other contexts are ignored; the answer
        // returns to that activity's onRequestPermissionsResult with request code 1010.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity)context,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1010);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermission2 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both fine and coarse location must be granted; either one alone gives false.
        return (locationPermission == PackageManager.PERMISSION_GRANTED
                && locationPermission2 == PackageManager.PERMISSION_GRANTED);
    }
}
