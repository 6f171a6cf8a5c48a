/*
 * Robolectric tests for LocationDetector. It gets an API key for IP location, saves it in
 * preferences, then asks for the device's location by IP and reports through the callback with
 * RequestType.CURRENT_LOCATION_IP. StandInServer decides which city the IP maps to, and a saved
 * key the server refuses ends in an error.
 */
package com.zentara.todays.weather.forecast.radar.network;

import android.content.Context;

import com.google.gson.Gson;
import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.Recorder;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.LocationNetwork;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LocationDetectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // The IP city is static state on the server, so it is put back to New York for the test
        // classes that run later.
        StandInServer.setIpCity("New York");
        StandInServer.stop();
    }

    @Test
    public void fetchesAKeyThenLocatesByIp() throws Exception {
        StandInServer.setIpCity("Berlin");
        Recorder answer = new Recorder();
        new LocationDetector(answer).detectLocation(context);
        Await.until(answer::answered);
        assertEquals(RequestType.CURRENT_LOCATION_IP, answer.type);
        // A key was fetched and saved before the lookup, so the preference is no longer empty.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        LocationNetwork place = new Gson().fromJson(answer.data, LocationNetwork.class);
        assertEquals("Berlin", place.getCity());
        assertEquals("DE", place.country_code);
        assertEquals(52.52, place.getLatitude(), 1e-6);
    }

    @Test
    public void aRefusedKeyReportsFailure() throws Exception {
        // An invalid key is saved before detecting, and the detector then answers on the same
        // request type with error code -101.
        PreferenceHelper.saveApiKeyFindLocation(context, "not-a-key");
        Recorder answer = new Recorder();
        new LocationDetector(answer).detectLocation(context);
        Await.until(answer::answered);
        assertEquals(RequestType.CURRENT_LOCATION_IP, answer.type);
        assertEquals(-101, answer.errorCode);
    }
}
