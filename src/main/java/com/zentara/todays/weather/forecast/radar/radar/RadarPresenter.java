/*
 * Presenter for the radar screen. It keeps the address given at construction, and loadData reads
 * the temperature and wind-speed units, packs them into an AppSettings and pushes that, then the
 * address, to the attached RadarView.
 */
package com.zentara.todays.weather.forecast.radar.radar;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.base.BasePresenter;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.models.AppSettings;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {

    private String address = "";
    private double latitude = 0;
    private double longitude = 0;
    private int zoom = 0;
    private String tempUnit = "";
    private String windUnit = "";
    private Context context;
    private AppSettings settings;

    /**
     * Latitude and longitude arrive as boxed Double, so passing null throws a NullPointerException
     * when they are unboxed into the primitive fields.
     */
    RadarPresenter(Context context, String address, Double latitude, Double longitude) {
        this.context = context;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void detachView() {
        super.detachView();
    }


    /**
     * Settings load before the address, so the view receives showSettings first.
     */
    void loadData() {
        loadSettings();
        showAddress();
    }

    private void showAddress() {
        // Any exception from getView() or from showAddress, for example when no view is attached,
        // is logged and not rethrown.
        try {
            if (address != null) {
                getView().showAddress(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {

        // Temperature unit is stored as "F" or "C"
        if (WeatherUtils.isFahrenheitUnit(context)) {
            tempUnit = "F";
        } else {
            tempUnit = "C";
        }
        // Falls back to the Kmh constant's string when no wind unit has been stored.
        windUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(tempUnit, windUnit);
        if (getView() != null) {
            getView().showSettings(settings);
        }
    }

}
