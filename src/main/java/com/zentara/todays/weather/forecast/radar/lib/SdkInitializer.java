package com.zentara.todays.weather.forecast.radar.lib;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ads SDK before MainActivity loads its ads.
 */
public class SdkInitializer {

    /**
     * Nothing here waits for the SDK to finish starting.
     */
    public static void initialize(Activity activity) {
        MobileAds.initialize(activity);
    }
}
