/*
 * Tests the detail screens reached from MainActivity's weather page, against StandInServer. These
 * are a day's hours, more hours, more days, the current and detail dialogs, offline hours, a
 * reused dialog, listener cleanup and an answer arriving for a place no longer shown. launch saves
 * Paris and waits for its page. The helpers find the visible page, list rows and dialog texts, and
 * c turns stored Fahrenheit values into the Celsius the pages show. lockMode tells a detail screen
 * from home through the drawer lock. The boolean store is cleared before each test.
 */
package com.zentara.todays.weather.forecast.radar.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.adapters.WeatherPagerAdapter;
import com.zentara.todays.weather.forecast.radar.custom.CustomViewPager;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.Statics;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.component.ListenerHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive MainActivity on to destroy.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void freshBooleanStore() throws Exception {
        Statics.freshBooleanStore();
    }

    /** Paris saved, the main screen launched and its page drawn from the stand-in. */
    private MainActivity launch() throws Exception {
        Address address = new Address();
        address.setFormatted_address("Paris, France");
        address.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addDataBase(context, address);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "--" is the temperature text before weather arrives, so this waits for Paris's data to
        // be loaded and drawn.
        Await.until(() -> !text(page(main), R.id.tvTemperature).equals("--"));
        return main;
    }

    /**
     * Returns the first visible child of the pager, or null if none is visible.
     */
    private static View page(MainActivity main) {
        CustomViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The stand-in RecyclerView holds its rows in a list inside a scroller. */
    private static View row(View list, int i) {
        return ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) list).getChildAt(0)).getChildAt(0)).getChildAt(i);
    }

    private WeatherEntity paris() {
        // The cache key is the coordinates joined by a comma, the same key form WeatherCacheTest
        // uses.
        return ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static long c(double fahrenheit) {
        // Stored temperatures are Fahrenheit, and the pages round the Celsius value: 50°F gives 18
        // * 5 / 9 = 10, and 33°F gives 0.56, which rounds to 1.
        return Math.round((fahrenheit - 32) * 5 / 9);
    }

    private static String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static int lockMode() throws Exception {
        // Reads DrawerLayout's private lockMode; 0 is LOCK_MODE_UNLOCKED, seen at home, and 1 is
        // LOCK_MODE_LOCKED_CLOSED, seen while a detail screen shows.
        Field mode = android.support.v4.widget.DrawerLayout.class.getDeclaredField("lockMode");
        mode.setAccessible(true);
        return mode.getInt(NavigationDrawerFragment.drawerLayout);
    }

    private static void back(MainActivity main) {
        // The back key goes straight to MainActivity.onKeyDown, and idle then runs the transition
        // it posts.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The detail screen toolbar's up arrow. */
    private static void up(MainActivity main) {
        android.view.ViewGroup toolbar = main.findViewById(R.id.toolbar_hourly);
        // Every ImageButton child of the detail toolbar is clicked; the up arrow is such a child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    /** Back from a detail screen: the pager, its title and an open drawer again. */
    private static void assertHome(MainActivity main) throws Exception {
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        assertEquals("Paris, France", text(main.findViewById(R.id.toolbar), R.id.tvTitle));
        assertEquals(0, lockMode());
        // The hour and day lists are removed when the detail screen closes, so neither id is
        // found.
        assertNull(main.findViewById(R.id.lvHour));
        assertNull(main.findViewById(R.id.lvDay));
    }

    @Test
    public void aDayRowOpensThatDaysHoursFromTheStandIn() throws Exception {
        MainActivity main = launch();
        // Row 1 is the second day; its hours are fetched from the server, so the wait is for all
        // 24 rows.
        row(page(main).findViewById(R.id.rvDay), 1).findViewById(R.id.tvDayItem).performClick();
        idle();
        assertEquals(1, lockMode());
        ListView hours = main.findViewById(R.id.lvHour);
        Await.until(() -> hours.getAdapter() != null && hours.getAdapter().getCount() == 24);
        long time = paris().getDaily().getData().get(1).getTime();
        // Looking up by the day's start time returns an entity whose current time is that same
        // time.
        WeatherEntity day = ApplicationModules.getInstants().getHourlyWeatherData(context, time);
        assertEquals(time, day.getCurrently().getTime());
        View first = hours.getAdapter().getView(0, null, hours);
        assertEquals(String.valueOf(c(day.getHourly().getData().get(0).getTemperature())), text(first, R.id.tvTemperature));
        up(main);
        assertHome(main);
    }

    @Test
    public void moreHoursListsTheHoursInCelsiusAndARowOpensItsDialog() throws Exception {
        MainActivity main = launch();
        page(main).findViewById(R.id.llMoreHour).performClick();
        idle();
        assertEquals(1, lockMode());
        ListView hours = main.findViewById(R.id.lvHour);
        // No wait is needed here: the hours come from Paris's cached data and are counted right
        // after idle.
        assertEquals(24, hours.getAdapter().getCount());
        DataHour hour = paris().getHourly().getData().get(0);
        View first = hours.getAdapter().getView(0, null, hours);
        assertEquals(String.valueOf(c(hour.getTemperature())), text(first, R.id.tvTemperature));
        first.performClick();
        assertEquals(String.valueOf(c(hour.getTemperature())), shown(R.id.tvTemperature));
        assertEquals("C", shown(R.id.tvTypeTemperature));
        assertEquals(String.valueOf(c(hour.getDewPoint())), shown(R.id.tvDewPoint));
        ShadowDialog.getLatestDialog().dismiss();
        back(main);
        assertHome(main);
    }

    @Test
    public void moreDaysListsTheDaysInFahrenheitAndARowOpensItsDialog() throws Exception {
        // Fahrenheit is set before launch, so rows show the stored value only rounded, without
        // conversion.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        MainActivity main = launch();
        page(main).findViewById(R.id.llMoreDay).performClick();
        idle();
        ListView days = main.findViewById(R.id.lvDay);
        DataDay day = paris().getDaily().getData().get(2);
        assertEquals(paris().getDaily().getData().size(), days.getAdapter().getCount());
        View third = days.getAdapter().getView(2, null, days);
        assertEquals(String.valueOf(Math.round(day.getTemperatureMax())), text(third, R.id.tvMaxTemperature));
        third.performClick();
        assertEquals(String.valueOf(Math.round(day.getTemperatureMax())), shown(R.id.tvMaxTemperature));
        assertEquals(String.valueOf(Math.round(day.getTemperatureMin())), shown(R.id.tvMinTemperature));
        ShadowDialog.getLatestDialog().dismiss();
        back(main);
        assertHome(main);
    }

    @Test
    public void theCurrentAndDetailLinksOpenTheirDialogsInTheChosenUnit() throws Exception {
        MainActivity main = launch();
        Currently now = paris().getCurrently();
        page(main).findViewById(R.id.tv_detail_currently).performClick();
        assertEquals(String.valueOf(c(now.getTemperature())), shown(R.id.tvTemperature));
        assertEquals("C", shown(R.id.tvTypeTemperature));
        // The rain chance and the wind (speed, direction) each in their own text, as on the page.
        String rain = (int) (Float.parseFloat(now.getPrecipProbability()) * 100) + "%";
        String wind = WeatherUtils.formatWindSpeed(context, now.getWindSpeed()) + ", " + WeatherUtils.getWindDirection(now.getWindBearing(), context);
        assertTrue(shown(R.id.tv_rain_probability).endsWith(rain));
        assertEquals(wind, shown(R.id.tvWind));
        assertTrue(text(page(main), R.id.tv_rain_probability).endsWith(rain));
        assertEquals(wind, text(page(main), R.id.tvWind));
        page(main).findViewById(R.id.tv_detail_weather_detail).performClick();
        assertEquals(String.valueOf(c(now.getDewPoint())), shown(R.id.tvDewPoint));

        // Switched after launch: dialogs opened later show Fahrenheit, so each open reads the
        // preference.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        page(main).findViewById(R.id.tv_detail_currently).performClick();
        assertEquals(String.valueOf(Math.round(now.getTemperature())), shown(R.id.tvTemperature));
        assertEquals("F", shown(R.id.tvTypeTemperature));
        page(main).findViewById(R.id.tv_detail_weather_detail).performClick();
        assertEquals(String.valueOf(Math.round(now.getDewPoint())), shown(R.id.tvDewPoint));
    }

    /**
     * The first visit fetches day 1's hours while online. With no network, day 1 still shows 24
     * hours from the cache, while day 2 shows the not-found toast and leaves the hour list without
     * an adapter.
     */
    @Test
    public void offlineADaysHoursComeFromTheCacheOrTheToast() throws Exception {
        MainActivity main = launch();
        row(page(main).findViewById(R.id.rvDay), 1).findViewById(R.id.tvDayItem).performClick();
        idle();
        ListView hours = main.findViewById(R.id.lvHour);
        Await.until(() -> hours.getAdapter() != null && hours.getAdapter().getCount() == 24);
        back(main);

        // A null active network makes ConnectivityManager report no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(page(main).findViewById(R.id.rvDay), 1).findViewById(R.id.tvDayItem).performClick();
        idle();
        assertEquals(24, ((ListView) main.findViewById(R.id.lvHour)).getAdapter().getCount());
        back(main);
        row(page(main).findViewById(R.id.rvDay), 2).findViewById(R.id.tvDayItem).performClick();
        idle();
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) main.findViewById(R.id.lvHour)).getAdapter());
        back(main);
        assertHome(main);
    }

    @Test
    public void anHourShownAfterADayInTheSameDialogShowsItsTemperature() throws Exception {
        MainActivity main = launch();
        DataDay day = paris().getDaily().getData().get(0);
        DataHour hour = paris().getHourly().getData().get(0);
        // One instance shows a day and then an hour, so nothing the day call set may stay on the
        // hour's view.
        WeatherDetailDialogs dialogs = new WeatherDetailDialogs();
        dialogs.showHourlyDetailDialog(main, day, null, 0, paris().getTimezone(), day.getMoonPhase());
        dialogs.showHourlyDetailDialog(main, null, hour, 0, paris().getTimezone(), day.getMoonPhase());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tvTemperature).getVisibility());
        assertEquals(String.valueOf(c(hour.getTemperature())), shown(R.id.tvTemperature));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> backgroundListeners() throws Exception {
        // Copies the private listener list of WeatherGlobals.backgroundHelper, so the snapshot
        // does not change when the helper's list does.
        Field listeners = ListenerHelper.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return new ArrayList<>((List<Object>) listeners.get(WeatherGlobals.backgroundHelper));
    }

    @Test
    public void aClosedMainScreenLeavesNoScreenToldOfTheBackgroundSetting() throws Exception {
        List<Object> before = backgroundListeners();
        launch();
        // After destroy the count must match the snapshot taken before launch, so MainActivity
        // removed the listeners it added.
        controller.pause().stop().destroy();
        assertEquals(before.size(), backgroundListeners().size());
    }

    @Test
    public void anAnswerForThePlaceShownBeforeIsNeitherStoredNorShownForTheNext() throws Exception {
        MainActivity main = launch();
        CustomViewPager pager = main.findViewById(R.id.pager);
        WeatherPagerAdapter pages = (WeatherPagerAdapter) pager.getAdapter();
        WeatherHomeFragment home = (WeatherHomeFragment) pages.getItem(pager.getCurrentItem());
        Address paris = Preference.getAddressList(context).get(pages.getDataPosition(pager.getCurrentItem()));
        String parisTemperature = text(page(main), R.id.tvTemperature);
        Address newYork = new Address();
        newYork.setFormatted_address("New York, USA");
        newYork.setGeometry(new Geometry(new Location(40.7128, -74.006)));

        // New York's weather is asked for, and the page is back on Paris (cached) before the answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        home.updateAddress(newYork, false);
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing())) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        home.updateAddress(paris, true);
        Await.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        idle();
        // Paris's cached entry still has timezone Etc/GMT, so New York's answer was not saved
        // under Paris's key, and the page keeps Paris's temperature.
        assertEquals("Etc/GMT", paris().getTimezone());
        assertEquals(parisTemperature, text(page(main), R.id.tvTemperature));
    }
}
