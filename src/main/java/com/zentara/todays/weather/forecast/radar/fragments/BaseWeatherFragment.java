/*
 * Shared base for the weather screens. onCreate registers the fragment with six global helpers in
 * WeatherGlobals, so changes to units, dates, background or precipitation call its refresh
 * methods, and onDestroy unregisters it. Every callback here is an empty default that subclasses
 * override. The base also offers preference readers and a toast helper. getContext is overridden
 * to return the BaseActivity instance, so every context lookup in this class and its subclasses
 * goes to that activity and not to the fragment's host.
 */
package com.zentara.todays.weather.forecast.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.activities.BaseActivity;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.listener.WeatherFragmentHolder;
import com.zentara.todays.weather.forecast.radar.weather.listener.DateTimeListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.WindSpeedUnitListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.PressureUnitListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.BackgroundListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.TemperatureUnitListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.PrecipitationUnitListener;

/**
 * Base weather fragment
 */
public class BaseWeatherFragment extends Fragment
    implements Response.ErrorListener, WeatherCallback,
        DateTimeListener, WindSpeedUnitListener, PressureUnitListener, BackgroundListener, TemperatureUnitListener, PrecipitationUnitListener {

    /**
     * Set by the field initializer when the fragment object is constructed, so it holds whatever
     * MainActivity.getInstance2() returns at that moment and is never refreshed later.
     */
    public MainActivity mainActivity = MainActivity.getInstance2();
    /**
     * Built in onCreate around this fragment; nothing else in this class reads it.
     */
    private WeatherFragmentHolder weatherLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Listeners are registered in onCreate(Bundle) and removed in onDestroy(); subclasses overriding
        // onCreate(Bundle) must call super or they never receive weather events.
        weatherLoader = new WeatherFragmentHolder(this);
        WeatherGlobals.temperatureHelper.addListener(this);
        WeatherGlobals.windSpeedHelper.addListener(this);
        WeatherGlobals.dayHelper.addListener(this);
        WeatherGlobals.pressureHelper.addListener(this);
        WeatherGlobals.backgroundHelper.addListener(this);
        WeatherGlobals.precipitationHelper.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering mirrors the six registrations in onCreate. Without it the global helpers
        // would keep a reference to the destroyed fragment and keep calling its refresh methods.
        WeatherGlobals.temperatureHelper.removeListener(this);
        WeatherGlobals.windSpeedHelper.removeListener(this);
        WeatherGlobals.dayHelper.removeListener(this);
        WeatherGlobals.pressureHelper.removeListener(this);
        WeatherGlobals.backgroundHelper.removeListener(this);
        WeatherGlobals.precipitationHelper.removeListener(this);
        super.onDestroy();
    }

    /**
     * Empty default for loader results; subclasses that start requests override it to show the
     * data.
     */
    @Override
    public void onSuccess(RequestType requestType, String data, String extraInfo) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
    }

    /**
     * Subclasses cast this result to AppCompatActivity to set their toolbar, so the BaseActivity
     * instance must be one.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getInstance();
    }

    @Override
    public void refreshUnits() {
    }

    @Override
    public void refreshSunTimes() {
    }

    @Override
    public void refreshDate() {
    }

    @Override
    public void updateTimeText() {
    }

    @Override
    public void refreshPressure() {
    }

    @Override
    public void refreshWindSpeed() {
    }

    @Override
    public void refreshBackground() {
    }

    public boolean is12HourFormat()
    {
       // The setting is stored as text. Boolean.parseBoolean gives true only for "true", ignoring
       // case, and any other value, including null, gives false.
       return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isBackgroundImageHidden()
    {
       // Unlike the other two readers, this setting is stored and read as a real boolean.
       return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());
    }

    public boolean isFahrenheitTemperature()
    {
       return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public void showToast(String message)
    {
       // Concatenating with "" turns a null message into the text "null" rather than passing null
       // to makeText.
       Toast.makeText(MainActivity.getInstance2(), "" + message, Toast.LENGTH_LONG).show();
    }

    /**
     * Empty default; only HourlyListFragment overrides it.
     */
    @Override
    public void refreshPrecipitation() {

    }
}
