/*
 * Checks WeatherUtils and DateHelper against known values under Robolectric. The checks cover the
 * unit conversions, wind speed text in each unit the preference selects, the pressure unit list,
 * text and icon lookups from raw weather values, and date formatting in a place's own time zone.
 * The date test pins the default time zone to UTC and restores it in a finally block.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.utility.SharedPreference;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    @Test
    public void unitConversions() {
        // Fahrenheit to Celsius is checked at freezing and boiling, and at −40, where both scales
        // meet.
        assertEquals(0, WeatherUtils.fahrenheitToCelsius(32), 1e-9);
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        // Ten mph is about 16.09 km/h, 4.47 m/s, 8.69 knots and 14.67 ft/s; standard pressure of
        // 1013.25 mbar is 760 mmHg and 29.92 inHg.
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
        // With no unit saved, km/h is used and 16.09 is rounded to "16"; in knots 8.69 is rounded
        // up to "9".
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
        assertEquals("9 knots", WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
        assertEquals("10 mph", WeatherUtils.formatWindSpeed(context, 10));
        // The pressure units are listed in this fixed order.
        assertEquals(Arrays.asList("mmHg", "inHg", "hPa", "mbar"), Pressure.getList(context));
    }

    @Test
    public void weatherTextsFromTheData() {
        Context context = RuntimeEnvironment.getApplication();
        // English summaries come back unchanged under the default locale, the multi-word phrase
        // included.
        assertEquals("Partly Cloudy", WeatherUtils.translateSummary("Partly Cloudy", context));
        assertEquals("Rain in the morning", WeatherUtils.translateSummary("Rain in the morning", context));
        // A phase of 0.97, near the end of the cycle, already counts as new moon; 0.5 is full moon
        // and 0.25 is the first quarter.
        assertEquals("New moon", WeatherUtils.getMoonPhaseName(0.97, context));
        assertEquals("Full moon", WeatherUtils.getMoonPhaseName(0.5, context));
        assertEquals(R.drawable.ic_moon_first_quarter, WeatherUtils.getMoonPhaseIcon(0.25));
        // 355° is within the north sector, so the compass wraps around at 360; 225° is southwest.
        assertEquals("N", WeatherUtils.getWindDirection(355, context));
        assertEquals("SW", WeatherUtils.getWindDirection(225, context));
        // A UV index of 5.9 is still Moderate, and 11 is Extreme.
        assertEquals("Moderate", WeatherUtils.getUvIndexLevel(context, 5.9));
        assertEquals("Extreme", WeatherUtils.getUvIndexLevel(context, 11));
        assertTrue(WeatherUtils.isPrecipTypeUnknown(context, null));
        assertFalse(WeatherUtils.isPrecipTypeUnknown(context, "sleet"));
        assertEquals("Snow", WeatherUtils.getPrecipTypeName(context, "snow"));
        // A summary containing "Humid" gets the humidity icon even though the icon code is cloudy.
        assertEquals(R.drawable.humidity, WeatherUtils.getWeatherIconResource("Humid and Overcast", "cloudy"));
        assertEquals(R.drawable.ic_weather_cloudy, WeatherUtils.getWeatherIconResource(""));
    }

    @Test
    public void theSystemDateFormatShowsThePlacesDay() {
        Context context = RuntimeEnvironment.getApplication();
        TimeZone device = TimeZone.getDefault();
        // With the default zone pinned to UTC, the date depends only on the offset or zone passed
        // in; the finally block restores the device zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 22:13 on 14 Nov 2023 in UTC is already 15 Nov at UTC+10 and in Sydney.
            long late = 1700000000000L;
            // The offset is in milliseconds: 10 × 3600000 = 36,000,000, which is ten hours.
            assertEquals("Nov 15, 2023", DateHelper.formatWithOffset(context, late, 10 * 3600000));
            assertEquals("Nov 15, 2023", DateHelper.formatDateInZone(context, late, "Australia/Sydney"));
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
