/*
 * Robolectric tests that drive the real main activity. Places are saved with
 * Preference.addDataBase before launch, launch runs the activity's setup and then one second of
 * main-looper time, and the checks read texts from the visible pager page and from the shown
 * dialogs. StandInServer is started once for the whole class, and Statics.freshBooleanStore runs
 * before each test. Work done on real threads is waited for with Await.until, while delayed
 * main-thread work is advanced with idleFor.
 */
package com.zentara.todays.weather.forecast.radar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.adapters.WeatherPagerAdapter;
import com.zentara.todays.weather.forecast.radar.custom.CustomViewPager;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used for saving addresses and preferences and for looking up
     * strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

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

    /**
     * A place stored as the app reads it, a formatted name plus coordinates. The tests call this
     * before launch and then expect a page for the place.
     */
    private void save(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addDataBase(context, address);
    }

    private static MainActivity launch() {
        // setup() runs create, start, resume and the first layout. The one-second idle then runs
        // main-looper work that is posted or delayed by up to a second.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /**
     * Returns the first pager child that is VISIBLE, or null when none is. The tests treat it as
     * the page on screen.
     */
    public static View page(MainActivity main) {
        CustomViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The showing dialog with this title: a location answer on a real thread may show another. */
    private AlertDialog shownDialog(int title) {
        // The last matching dialog that is still showing wins. The assertion message names the
        // title when no dialog matches.
        AlertDialog found = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()
                    && context.getString(title).equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) found = (AlertDialog) shown;
        }
        assertTrue(context.getString(title), found != null);
        return found;
    }

    private static void back(MainActivity main) {
        // Sent through onKeyDown, so the activity's own key handling is what gets checked. The
        // 300ms idle lets any posted dialog or finish take effect.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void eachSavedPlaceGetsAPageWithTheStandInForecastInTheChosenUnit() throws Exception {
        save("Paris, France", 48.8566, 2.3522);
        save("Rome, Italy", 41.9, 12.5);
        MainActivity main = launch();
        CustomViewPager pager = main.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        View paris = page(main);
        // Waits until the page shows the Celsius symbol, which the test takes as the sign that the
        // forecast has loaded.
        Await.until(() -> text(paris, R.id.tvTypeTemperature).equals("C"));
        assertEquals("Paris, France", text(main.findViewById(R.id.toolbar), R.id.tvTitle));
        // Online, with the current location off, no network dialog shows.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof AlertDialog && context.getString(R.string.network_not_found).equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())));
        }
        // Fetches the same forecast again to get the Fahrenheit value the page converts. For
        // example, 68°F gives round(36 * 5 / 9) = 20.
        double fahrenheit = ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522").getCurrently().getTemperature();
        assertEquals(String.valueOf(Math.round((fahrenheit - 32) * 5 / 9)), text(paris, R.id.tvTemperature));
        assertFalse(text(paris, R.id.tvDate).isEmpty());
        assertEquals(24, ((android.support.v7.widget.RecyclerView) paris.findViewById(R.id.rvHour)).getAdapter().getItemCount());

        // The setting is stored as the string "true". refreshUnits then tells the registered
        // screens to redraw in the new unit without a relaunch.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        WeatherGlobals.temperatureHelper.refreshUnits();
        assertEquals("F", text(paris, R.id.tvTypeTemperature));
        assertEquals(String.valueOf(Math.round(fahrenheit)), text(paris, R.id.tvTemperature));

        // Page 2 must show the second saved place, in the unit that was just chosen.
        pager.setCurrentItem(2);
        Await.until(() -> text(page(main), R.id.tvTypeTemperature).equals("F"));
        assertEquals("Rome, Italy", text(main.findViewById(R.id.toolbar), R.id.tvTitle));
    }

    @Test
    public void offlineTheNetworkDialogAndToastShow() throws Exception {
        // With no active network info, the app finds no connection at launch.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        save("Paris, France", 48.8566, 2.3522);
        MainActivity main = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.network_not_found), shadowOf(dialog).getTitle().toString());
        Await.until(() -> context.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // With no forecast loaded, the temperature shows "--".
        assertEquals("--", text(page(main), R.id.tvTemperature));
    }

    @Test
    public void aScreenClosedDuringTheSplashShowsNoDialogAfterwards() throws Exception {
        // On a second open the end of the splash asks for the news overlay permission.
        PreferenceHelper.saveIntSPR("KEY_OPEN_COUNT", 1, context);
        // Built without setup() and closed at once, before the looper runs, so any delayed work
        // queued by the start meets a destroyed activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).create().start().resume();
        controller.pause().stop().destroy();
        // Runs all main-looper work that falls due within eight seconds of the destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The stored open count is still the 1 written above.
        assertEquals(1, PreferenceHelper.getIntSPR("KEY_OPEN_COUNT", context));
    }

    @Test
    public void backClosesTheDrawerThenAsksForFeedbackThenOffersTheExitDialog() throws Exception {
        MainActivity first = launch();
        // The drawer layout and drawer view are static fields of the fragment, filled in by the
        // launch.
        NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
        back(first);
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START));
        assertFalse(first.isFinishing());
        // With the drawer closed, back on a first open shows the question titled with the app
        // name. Its negative button finishes the activity.
        back(first);
        AlertDialog feedback = shownDialog(R.string.app_name);
        feedback.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(first.isFinishing());

        // The second open asks for the news overlay permission; back now offers the exit dialog.
        MainActivity second = launch();
        AlertDialog news = shownDialog(R.string.lbl_today_weather_news);
        news.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        back(second);
        AlertDialog exit = shownDialog(R.string.msg_exit_app);
        // Ticks the dialog's never-show-again box before confirming the exit.
        exit.findViewById(R.id.cb_never_show_again).performClick();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(second.isFinishing());

        // The third open offers the pro version, whose OK opens its store page; back now just exits.
        MainActivity third = launch();
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.lbl_get_pro_version_title), shadowOf(pro).getMessage().toString());
        pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK starts an activity whose data is the store link for the pro package.
        assertEquals("market://details?id=com.zentara.todays.weather.forecast.radar.pro",
                shadowOf(third).getNextStartedActivity().getDataString());
        back(third);
        // Back showed no new dialog: the latest one is still the pro offer.
        assertSame(pro, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(third.isFinishing());
    }
}
