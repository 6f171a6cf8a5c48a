/*
 * Robolectric tests for geocoding through HttpRequester and UrlBuilder against StandInServer. One
 * test looks up an address from coordinates the way the location service does, and the other
 * searches by address text. Each sends a request, waits on the callback and parses the returned
 * JSON string into CurrentLocation with Gson.
 */
package com.zentara.todays.weather.forecast.radar.network;

import com.google.gson.Gson;
import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.Recorder;
import com.zentara.todays.weather.forecast.radar.models.CurrentLocation.AddressLocation;
import com.zentara.todays.weather.forecast.radar.models.CurrentLocation.CurrentLocation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeocodeTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void byCoordinatesAsTheLocationServiceAsks() throws Exception {
        // Recorder serves as the callback and keeps the request type and data string of the answer
        // for the assertions.
        Recorder answer = new Recorder();
        new HttpRequester().sendRequestWithCallback(UrlBuilder.buildGeocodeUrl(41.89, 12.51),
                "GET_ADDRESS_FROM_LAT_LNG", true, answer, RequestType.ADDRESS_DETAILS);
        Await.until(answer::answered);
        assertEquals(RequestType.ADDRESS_DETAILS, answer.type);
        AddressLocation place = new Gson().fromJson(answer.data, CurrentLocation.class).getResults().get(0);
        assertEquals("Rome, Lazio, Italy", place.getFormatted_address());
        // The third address component of the first result carries the country's short name.
        assertEquals("IT", place.address_components.get(2).short_name);
    }

    @Test
    public void byAddress() throws Exception {
        // A lowercase search containing a non-ASCII letter still matches, and a place the server
        // does not know yields an empty results list rather than an error.
        assertEquals("São Paulo, Brazil", geocode("são paulo").get(0).getFormatted_address());
        assertTrue(geocode("Atlantis").isEmpty());
    }

    /**
     * Collects whatever data the first callback delivers, waits for it and parses it as a
     * CurrentLocation; the success flag is not checked here.
     */
    private List<AddressLocation> geocode(String address) throws Exception {
        List<Object> answers = new ArrayList<>();
        new HttpRequester().sendRequest(UrlBuilder.buildAddressUrl(address), "SEARCH_" + address, true,
                (isSuccess, data) -> answers.add(data));
        Await.until(() -> !answers.isEmpty());
        return new Gson().fromJson((String) answers.get(0), CurrentLocation.class).getResults();
    }
}
