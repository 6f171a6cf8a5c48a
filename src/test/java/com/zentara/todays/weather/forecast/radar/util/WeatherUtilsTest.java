package com.zentara.todays.weather.forecast.radar.util;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.utility.SharedPreference;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    @Test
    public void unitConversions() {
        assertEquals(0, WeatherUtils.fahrenheitToCelsius(32), 1e-9);
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(16.09, WeatherUtils.mphToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.mphToMs(10), 0.01);
        assertEquals(8.69, WeatherUtils.mphToKnot(10), 0.01);
        assertEquals(14.67, WeatherUtils.mphToFts(10), 0.01);
        assertEquals(760.0, WeatherUtils.mbarToMmHg(1013.25), 0.1);
        assertEquals(29.92, WeatherUtils.mbarToInHg(1013.25), 0.01);
        assertEquals(25.4, WeatherUtils.inchesToMillimeters(1), 1e-9);
    }

    @Test
    public void windSpeedFollowsTheChosenUnit() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
        assertEquals("9 knots", WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
        assertEquals("10 mph", WeatherUtils.formatWindSpeed(context, 10));
        assertEquals(Arrays.asList("mmHg", "inHg", "hPa", "mbar"), Pressure.getList(context));
    }
}
