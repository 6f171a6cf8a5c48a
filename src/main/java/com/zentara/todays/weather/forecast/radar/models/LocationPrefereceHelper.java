/*
 * Saves and reads one integer position under the preference key "POSITION" through
 * PreferenceHelper; each call takes a Context and the class holds no state.
 */
package com.zentara.todays.weather.forecast.radar.models;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
