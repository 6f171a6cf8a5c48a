/*
 * Robolectric tests for WeatherLoader and ApplicationModules. Forecasts and a day's hourly data
 * are fetched from StandInServer, parsed with WeatherUtils, stored under a key and read back. The
 * loader's own rules are checked too: it refuses a repeat request within fifteen minutes of the
 * last update, and it refuses a forecast while another forecast is in flight, though an hourly
 * request may run beside it. Its timeout runnables free the loader for the next request, and
 * refusals and timeouts both reach onError with code -101.
 */
package com.zentara.todays.weather.forecast.radar.network;

import android.content.Context;

import com.android.volley.Request;
import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.BaseApplication;
import com.zentara.todays.weather.forecast.radar.Recorder;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The storage layer is taken from getInstants, so the saves and reads in a test go through one
     * instance.
     */
    private final ApplicationModules modules = ApplicationModules.getInstants();

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void forecastIsFetchedStoredAndReadBackUnderItsKey() throws Exception {
        double lat = 35.6762, lng = 139.6503;
        Recorder answer = new Recorder();
        // A last update time of 0 lies far enough in the past that the fifteen-minute rule never
        // refuses this request.
        new WeatherLoader(answer).getWeatherData(lat, lng, 0);
        Await.until(answer::answered);
        assertEquals(RequestType.WEATHER_REQUEST, answer.type);

        WeatherEntity fetched = WeatherUtils.parseWeatherEntity(answer.data);
        // The key joins latitude and longitude with a comma, so 35.6762 and 139.6503 give
        // "35.6762,139.6503".
        String key = WeatherUtils.buildLocationKey(lat, lng);
        assertEquals("35.6762,139.6503", key);
        modules.saveWeatherData(context, key, fetched);
        // Polling until the entry appears keeps the read from running before the save has
        // finished.
        Await.until(() -> modules.getWeatherData(context, key) != null);
        WeatherEntity stored = modules.getWeatherData(context, key);
        assertEquals(fetched.getTimezone(), stored.getTimezone());
        assertEquals(9.0, Float.parseFloat(stored.getOffset()), 1.0);
        assertEquals(fetched.getCurrently().getTemperature(), stored.getCurrently().getTemperature(), 0);
        // The stored forecast keeps 48 hourly and 8 daily entries and has a positive update time.
        assertEquals(48, stored.getHourly().getData().size());
        assertEquals(8, stored.getDaily().getData().size());
        assertTrue(stored.getUpdatedTime() > 0);

        // Within 15 minutes of the last update the loader refuses at once.
        Recorder again = new Recorder();
        // Passing the stored update time puts the request inside fifteen minutes. The callback
        // therefore fires before getWeatherData returns, with the type given to the constructor,
        // code -101 and no data.
        new WeatherLoader(RequestType.WIDGET_WEATHER, again).getWeatherData(lat, lng, stored.getUpdatedTime());
        assertEquals(RequestType.WIDGET_WEATHER, again.type);
        assertEquals(-101, again.errorCode);
        assertNull(again.data);
    }

    @Test
    public void aDaysHoursAreFetchedAndKeptUnderTheirTime() throws Exception {
        long day = 1700006400L;
        Recorder answer = new Recorder();
        // The hourly answer carries the requested day as its extraInfo string, which is the key
        // the hours are saved under and then read back by the same number.
        new WeatherLoader(answer).requestHourlyWeather(51.5074, -0.1278, day);
        Await.until(answer::answered);
        assertEquals(RequestType.WEATHER_REQUEST_HOURLY, answer.type);
        assertEquals(String.valueOf(day), answer.extraInfo);

        modules.saveHourlyWeatherData(context, answer.extraInfo, WeatherUtils.parseWeatherEntity(answer.data));
        WeatherEntity hours = modules.getHourlyWeatherData(context, day);
        assertEquals(24, hours.getHourly().getData().size());
        for (DataHour hour : hours.getHourly().getData()) {
            // Every one of the 24 hours lies within one day, 86400 seconds, either side of the
            // requested time.
            assertTrue(hour.getTime() >= day - 86400 && hour.getTime() < day + 86400);
        }
    }

    /**
     * Turns each answer into "TYPE extraInfo" or "TYPE errorCode" in one list, so a test can
     * compare order and content as a single string.
     */
    private static WeatherCallback into(List<String> answers) {
        return new WeatherCallback() {
            @Override
            public void onSuccess(RequestType type, String data, String extraInfo) {
                answers.add(type + " " + extraInfo);
            }

            @Override
            public void onError(RequestType type, int errorCode, String message) {
                answers.add(type + " " + errorCode);
            }
        };
    }

    @Test
    public void aForecastWaitsOnlyForAnotherForecast() throws Exception {
        List<String> answers = new ArrayList<>();
        WeatherLoader loader = new WeatherLoader(into(answers));
        // Order matters here. The hourly request starts first, then the Paris forecast, and the
        // Rome forecast comes while Paris is in flight and is refused synchronously, which is why
        // the list already holds one -101 before any waiting. The extraInfo set before each call
        // labels its answer, and three answers arrive in all.
        loader.requestHourlyWeather(48.8566, 2.3522, 1700006400L);
        loader.setExtraInfo("Paris");
        loader.getWeatherData(48.8566, 2.3522, 0);
        loader.setExtraInfo("Rome");
        loader.getWeatherData(41.9028, 12.4964, 0);
        assertEquals("[WEATHER_REQUEST -101]", answers.toString());
        Await.until(() -> answers.size() == 3);
        assertTrue(answers.toString(), answers.containsAll(Arrays.asList("WEATHER_REQUEST Paris", "WEATHER_REQUEST_HOURLY 1700006400")));
    }

    @Test
    public void aTimedOutRequestIsCancelledAndTheNextOneGoesThrough() throws Exception {
        List<Request<?>> finished = Collections.synchronizedList(new ArrayList<>());
        // Volley calls this listener as each request finishes, which lets the test wait until both
        // requests are done.
        BaseApplication.getInstance().getRequestQueue().addRequestFinishedListener(finished::add);
        List<String> answers = new ArrayList<>();
        WeatherLoader loader = new WeatherLoader(into(answers));
        loader.getWeatherData(48.8566, 2.3522, 0);
        loader.requestHourlyWeather(48.8566, 2.3522, 1700006400L);
        // Both ten-second timeouts fire before either answer is handled.
        loader.timeoutWeather.run();
        loader.timeoutHourly.run();
        Await.until(() -> finished.size() == 2);
        // Idling the main looper delivers the two error callbacks, in the order the timeouts ran.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[WEATHER_REQUEST -101, WEATHER_REQUEST_HOURLY -101]", answers.toString());

        loader.getWeatherData(48.8566, 2.3522, 0);
        Await.until(() -> answers.size() == 3);
        // The third request is accepted, so the timed-out forecast no longer blocks it; no
        // extraInfo was set, so the entry ends in a bare space.
        assertEquals("WEATHER_REQUEST ", answers.get(2));
    }

    @Test
    public void aFailedRequestIsReportedAsAFailure() throws Exception {
        List<Boolean> success = new ArrayList<>();
        // A request to the more-apps URL with no app id reports isSuccess as false through the
        // callback.
        new HttpRequester().sendRequest("http://linkapp.example/moreapp.php", "NO_APP_ID", false, (isSuccess, data) -> success.add(isSuccess));
        Await.until(() -> !success.isEmpty());
        assertEquals("[false]", success.toString());
    }
}
