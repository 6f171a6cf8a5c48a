/*
 * Tests the per-place weather cache. A save made more than eight days after the last one drops
 * forecasts older than that, and the old single WEATHER_DATA blob is split into one entry per
 * place when it is read.
 */
package com.zentara.todays.weather.forecast.radar.database;

import android.content.Context;

import com.utility.SharedPreference;
import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {

    @Test
    public void aSaveAfterMoreThanEightDaysDropsOldForecasts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 10 * 86400000 ms is ten days, past the eight-day limit; the second place is stamped one
        // minute ago and must survive.
        long now = System.currentTimeMillis(), tenDaysAgo = now - 10 * 86400000L;
        PreferenceHelper.saveWeatherData(context, "1.5,2.5", "{\"timezone\":\"UTC\"}");
        PreferenceHelper.saveWeatherData(context, "3.5,4.5", "{\"timezone\":\"UTC\"}");
        // The key map gives each coordinate key its save time in milliseconds. Dating the last
        // update ten days back makes the next save run the pruning.
        PreferenceHelper.saveKeyMapWeatherData(context, "{\"1.5,2.5\":" + tenDaysAgo + ",\"3.5,4.5\":" + (now - 60000) + "}");
        PreferenceHelper.saveKeyMapLastUpdateWeatherData(context, tenDaysAgo);

        ApplicationModules modules = ApplicationModules.getInstants();
        modules.saveWeatherData(context, "5.5,6.5", WeatherUtils.parseWeatherEntity("{\"timezone\":\"Europe/Paris\"}"));
        // The save and pruning finish asynchronously; the last-update time moving past tenDaysAgo
        // marks the end.
        Await.until(() -> PreferenceHelper.getKeyLastUpdateMapWeatherData(context) > tenDaysAgo);
        assertNull(PreferenceHelper.getWeatherData(context, "1.5,2.5"));
        assertEquals("UTC", modules.getWeatherData(context, "3.5,4.5").getTimezone());
        assertEquals("Europe/Paris", modules.getWeatherData(context, "5.5,6.5").getTimezone());
    }

    @Test
    public void theOldSingleBlobIsSplitForEveryPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreference.setString(context, "WEATHER_DATA", "{\"1.5,2.5\":{\"timezone\":\"UTC\"},\"3.5,4.5\":{\"timezone\":\"Asia/Tokyo\"}}");
        ApplicationModules modules = ApplicationModules.getInstants();
        // The first read returns UTC right away from the old blob, while the per-place entries are
        // written later, hence the wait for Tokyo's entry.
        assertEquals("UTC", modules.getWeatherData(context, "1.5,2.5").getTimezone());
        Await.until(() -> PreferenceHelper.getWeatherData(context, "3.5,4.5") != null);
        assertEquals("Asia/Tokyo", modules.getWeatherData(context, "3.5,4.5").getTimezone());
    }
}
