/*
 * Robolectric tests for the daily weather-news card shown when the screen turns on.
 * WeatherNewsManager answers the screen-on broadcast by starting DailyNewsDIalogActivity at most
 * once a day while the app is in the background, and GetDataService shows the same card as a
 * dialog. The card reads weather cached under the saved address's key or fetches it from
 * StandInServer, shows it in the stored units, and its buttons finish it or open MainActivity.
 * Tests steer the outcome through the last-shown day in WEATHER_NEWS_PREFS, the process importance
 * and the cache.
 */
package com.zentara.todays.weather.forecast.radar.news;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.activities.SettingActivity;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.Statics;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.Collections;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyNewsTest {
    /**
     * Cached weather in Fahrenheit and mph: 68 °F is (68−32)×5/9 = 20 °C, the daily 50 and 86
     * become 10 and 30, 10 mph shows as 16 km/h, and precipProbability 0.35 shows as 35%.
     */
    private static final String WEATHER = "{\"timezone\":\"Europe/Paris\",\"offset\":\"1\",\"hourly\":{},"
            + "\"currently\":{\"icon\":\"rain\",\"summary\":\"Light Rain\",\"temperature\":68,\"windSpeed\":10,"
            + "\"windBearing\":90,\"precipType\":\"rain\",\"precipProbability\":\"0.35\"},"
            + "\"daily\":{\"data\":[{\"temperatureMin\":50,\"temperatureMax\":86}]}}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * The card's date must contain the current year, which is read once per test instance.
     */
    private final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    @BeforeClass
    public static void server() {
        // The setup screen's IP lookup sets imperial units for some countries; this user is in Paris.
        StandInServer.setIpCity("Paris");
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.setIpCity("New York");
        StandInServer.stop();
    }

    @Before
    public void placeInTheBackground() throws Exception {
        // Statics outlive a test's application: PreferenceHelper's store, the registered receiver.
        Statics.freshBooleanStore();
        Statics.clear(WeatherNewsManager.class, "screenStateReceiver");
        // Every test works from one saved address in Paris, whose coordinates form the cache key
        // "48.8566,2.3522".
        Address address = new Address();
        address.setFormatted_address("Paris, France");
        address.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addDataBase(context, address);
        // Overlay permission is granted and the process marked as cached, the state in which
        // screen-on may show the card.
        ShadowSettings.setCanDrawOverlays(true);
        background(true);
    }

    private void background(boolean inBackground) {
        // Replaces the process list with this package alone, marked cached or foreground; only the
        // importance matters to these tests.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = inBackground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void cacheWeather() throws Exception {
        // Stores the fixed JSON under the Paris key and polls until it can be read back, since the
        // save may not have finished when saveWeatherData returns.
        ApplicationModules.getInstants().saveWeatherData(context, "48.8566,2.3522", WeatherUtils.parseWeatherEntity(WEATHER));
        Await.until(() -> ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522") != null);
    }

    private void lastShownOnAnEarlierDay() {
        // Writes an earlier value as the last-shown day, so today's screen-on counts as the first
        // of the day; apply updates the in-memory preferences at once.
        context.getSharedPreferences("WEATHER_NEWS_PREFS", Context.MODE_PRIVATE).edit().putString("KEY_WEATHER_NEWS_SHOWN_DAY", "20000101").apply();
    }

    /**
     * Drains started activities, sends ACTION_SCREEN_ON and runs the main looper so the receiver
     * has handled it, then returns what it started, or null.
     */
    private Intent screenOn() {
        while (app.getNextStartedActivity() != null) ;
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        return app.getNextStartedActivity();
    }

    /**
     * Fails unless screen-on started the news activity, then builds that activity from the same
     * intent so it gets the extras sent with it.
     */
    private DailyNewsDIalogActivity card() {
        Intent started = screenOn();
        assertEquals(DailyNewsDIalogActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DailyNewsDIalogActivity.class, started).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void screenOnShowsTheCardWithTheCachedWeatherOnceADayAndNotWithNewsOff() throws Exception {
        cacheWeather();
        // After the setup screen runs, the install day already counts as shown, so the first
        // screen-on starts nothing until an earlier day is written.
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertNull("the install day already counts as shown", screenOn());
        lastShownOnAnEarlierDay();

        DailyNewsDIalogActivity news = card();
        assertFalse(news.isFinishing());
        assertEquals(View.VISIBLE, news.containerWeatherNews.getVisibility());
        assertEquals("Paris, France", text(news.tvAddressName));
        assertEquals("20", text(news.tvTemperature));
        assertEquals("C", text(news.tvTypeTemperature));
        assertEquals("10", text(news.tvMinTemperature));
        assertEquals("30", text(news.tvMaxTemperature));
        // The wind text pairs the km/h speed with the direction WeatherUtils gives for bearing 90,
        // and the rain text pairs the precip type label with the percentage.
        assertEquals("16 km/h, " + WeatherUtils.getWindDirection(90, context), text(news.tvWind));
        assertEquals("(" + context.getString(R.string.precip_type_rain) + ") 35%", text(news.tvRainProbability));
        assertTrue(text(news.tvDate), text(news.tvDate).contains(year));
        assertFalse(text(news.tvHour).isEmpty());
        // Showing the card recorded today as the shown day, so a second screen-on on the same day
        // starts nothing.
        assertNull("not again the same day", screenOn());

        lastShownOnAnEarlierDay();
        WeatherNewsManager.setWeatherNewsEnabled(context, false);
        // With news turned off nothing starts, even though the day check would pass.
        assertNull("not with news off", screenOn());
    }

    /**
     * Clicks a view, runs the main looper and returns the activity the click started, or null.
     */
    private Intent tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return app.getNextStartedActivity();
    }

    @Test
    public void theCardsButtonsTurnOffRowAndUnit() throws Exception {
        cacheWeather();
        // Screen-on handling is started directly through startScreenService here rather than
        // through the setup screen.
        WeatherNewsManager.startScreenService(context);
        lastShownOnAnEarlierDay();
        DailyNewsDIalogActivity first = card();
        // The turn-off row depends on how many cards have been shown: it is visible on the first
        // three and gone on the fourth.
        assertEquals(View.VISIBLE, first.llTurnOffFeature.getVisibility());
        // Got it only finishes the card and starts nothing.
        assertNull(tap(first.dialogView.findViewById(R.id.btn_got_it)));
        assertTrue(first.isFinishing());

        lastShownOnAnEarlierDay();
        DailyNewsDIalogActivity second = card();
        // The background image needs two taps: the first starts nothing, and the second opens
        // MainActivity and finishes the card.
        assertNull("the first tap on the card", tap(second.ivBackgroundWeatherNews));
        assertEquals(MainActivity.class.getName(), tap(second.ivBackgroundWeatherNews).getComponent().getClassName());
        assertTrue(second.isFinishing());

        lastShownOnAnEarlierDay();
        DailyNewsDIalogActivity third = card();
        assertEquals(View.VISIBLE, third.llTurnOffFeature.getVisibility());
        Intent settings = tap(third.tvLinkToAppSettings);
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        // The settings link passes OPEN_APP_SETTINGS as both the extra's key and its value.
        assertEquals("OPEN_APP_SETTINGS", settings.getStringExtra("OPEN_APP_SETTINGS"));
        assertTrue(third.isFinishing());

        lastShownOnAnEarlierDay();
        // Storing "true" under the Fahrenheit key makes the card show the raw 68 with an F label.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        DailyNewsDIalogActivity fourth = card();
        assertEquals("the turn-off row shows on the first three cards", View.GONE, fourth.llTurnOffFeature.getVisibility());
        assertEquals("68", text(fourth.tvTemperature));
        assertEquals("F", text(fourth.tvTypeTemperature));
        assertEquals(MainActivity.class.getName(), tap(fourth.dialogView.findViewById(R.id.btn_more_details)).getComponent().getClassName());
        assertTrue(fourth.isFinishing());
    }

    @Test
    public void withNothingCachedTheCardFetchesAndWithTheAppInFrontItCloses() throws Exception {
        // With nothing cached the card must fetch; it becomes visible only after the answer
        // arrives, and the fetched forecast is then saved under the Paris key.
        WeatherNewsManager.startScreenService(context);
        lastShownOnAnEarlierDay();
        DailyNewsDIalogActivity news = card();
        Await.until(() -> news.containerWeatherNews.getVisibility() == View.VISIBLE);
        assertEquals("Paris, France", text(news.tvAddressName));
        assertTrue(text(news.tvTemperature).matches("-?\\d+"));
        Await.until(() -> ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522") != null);

        // With the process in the foreground the card finishes as soon as it is created, and
        // because it was never really shown, shouldShowWeatherNews stays true for today.
        background(false);
        lastShownOnAnEarlierDay();
        assertTrue(card().isFinishing());
        assertTrue("a card closed at once does not count as shown", WeatherNewsManager.shouldShowWeatherNews(context));
    }

    @Test
    public void theOlderServiceFetchesThenShowsTheDialogUntilGotIt() throws Exception {
        // Below API 23 screen-on starts this service instead of the activity. The fetched weather
        // shows even while its save (an AsyncTask) has not run yet.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        // Creating the service starts its fetch, and the executor override just above drops every
        // AsyncTask, which keeps the save from running.
        ServiceController<GetDataService> service = Robolectric.buildService(GetDataService.class).create();
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.container_weather_news).getVisibility());
        assertEquals("Paris, France", text(dialog.findViewById(R.id.tv_address_name)));
        assertTrue(text(dialog.findViewById(R.id.tvDate)).contains(year));
        // Showing the dialog already records today, so the card does not show again on the same
        // day.
        assertFalse(WeatherNewsManager.shouldShowWeatherNews(context));
        dialog.findViewById(R.id.btn_got_it).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Got it dismisses the dialog, and the service then stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theOlderServiceLeavesNoDialogAndStopsWhenTheWeatherHasNoDays() throws Exception {
        // Removing the single daily entry leaves an empty day list, and setting the update time to
        // now marks the cached entry as just updated.
        WeatherEntity noDays = WeatherUtils.parseWeatherEntity(WEATHER.replace("{\"temperatureMin\":50,\"temperatureMax\":86}", ""));
        noDays.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context, "48.8566,2.3522", noDays);
        Await.until(() -> ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522") != null);
        ServiceController<GetDataService> service = Robolectric.buildService(GetDataService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // With no days in the weather the service leaves its dialog not showing and stops itself.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
