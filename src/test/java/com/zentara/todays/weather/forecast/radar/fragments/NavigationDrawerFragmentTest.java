/*
 * Robolectric tests for the navigation drawer. Each test first passes the setup screen into
 * MainActivity through launch, then clicks rows or toggles in the static
 * NavigationDrawerFragment.drawerView. It then checks the intent, dialog or saved preference that
 * each click produces. StandInServer is started once for the class and answers the network calls
 * made during launch. The helpers empty the application's queue of started activities or services
 * before acting, so each assertion sees only what the last click or resume started.
 */
package com.zentara.todays.weather.forecast.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.activities.MyLocationActivity;
import com.zentara.todays.weather.forecast.radar.activities.SettingActivity;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.radar.RadarActivity;
import com.zentara.todays.weather.forecast.radar.service.NotificationService;
import com.zentara.todays.weather.forecast.radar.widget_guide.AppWidgetsGuideActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {
    /**
     * The application context; the preferences and system services read in the assertions come
     * from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of the application records started activities and services in queues,
     * which the helpers read with getNextStartedActivity and getNextStartedService.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** The launcher's setup screen, its Done, then the home screen it opens. */
    private MainActivity launch() {
        // Done on the setup screen starts MainActivity, and that started intent is taken from the
        // queue to build the activity, so MainActivity receives exactly the extras the setup
        // screen sent.
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.tvDone).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getNextStartedActivity()).setup().get();
        // Running queued main-thread work lets the drawer finish setting up before the caller
        // looks up views in drawerView.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Empties the started-activity queue first, so the returned intent, or null, belongs only to
     * this click.
     */
    private Intent click(int id) {
        while (app.getNextStartedActivity() != null) ;
        NavigationDrawerFragment.drawerView.findViewById(id).performClick();
        // Advancing the main looper by a second also runs work the click posted with a delay, not
        // just work that is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return app.getNextStartedActivity();
    }

    @Test
    public void eachDrawerRowOpensItsScreen() throws Exception {
        // A share target is registered for ACTION_SEND with text/plain, so the share row's query
        // finds one package and can address the shared intent to it.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new android.content.pm.ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.ShareActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        MainActivity main = launch();
        // Launch starts a fetch that stores MORE_APPS_INFO, and waiting for it keeps the more-apps
        // row from being clicked before its data is there.
        Await.until(() -> !SharedPreference.getString(context, "MORE_APPS_INFO", "").isEmpty());

        assertEquals("Version 1.0", ((TextView) NavigationDrawerFragment.drawerView.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(MyLocationActivity.class.getName(), click(R.id.llLocation).getComponent().getClassName());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // Home starts no activity and switches the pager instead; with the page set to 0 just
        // before, the click leaves it on page 1.
        assertNull(click(R.id.llHome));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(RadarActivity.class.getName(), click(R.id.llWeatherRadar).getComponent().getClassName());
        assertEquals(AppWidgetsGuideActivity.class.getName(), click(R.id.ll_weather_widgets).getComponent().getClassName());
        // Unit settings opens a dialog rather than an activity, which is why the started intent is
        // null and the latest dialog is checked for its done button.
        assertNull(click(R.id.ll_unit_settings));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_done));
        // Share wraps the real intent in an ACTION_CHOOSER; the inner intent sits in EXTRA_INTENT
        // and is aimed at the package registered above.
        Intent share = click(R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zentara.todays.weather.forecast.radar"));
        // Feedback and report-a-problem build the same mailto intent, so both are checked in one
        // loop, and both subjects end with the version text " 8.00".
        for (int id : new int[]{R.id.llfeedback, R.id.ll_report_problem}) {
            Intent mail = click(id);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:contact@weatherapp.example", mail.getDataString());
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 8.00"));
        }
        // The full-version, rate and more-apps rows open market links for the pro package, for
        // this package and for the developer page.
        assertEquals("market://details?id=com.zentara.todays.weather.forecast.radar.pro", click(R.id.ll_get_full_version).getDataString());
        assertEquals("market://details?id=com.zentara.todays.weather.forecast.radar", click(R.id.llRate).getDataString());
        assertEquals("market://developer?id=YOUR_APP_ID", click(R.id.llMoreApp).getDataString());

        // isProVersion is static and outlives this test, so it is set back to false in finally
        // even when the assertion fails.
        AppConfig.isProVersion = true;
        try {
            MainActivity.navigationDrawer.hideFullVersionButton();
            assertEquals(View.GONE, NavigationDrawerFragment.drawerView.findViewById(R.id.rl_get_full_version).getVisibility());
        } finally {
            AppConfig.isProVersion = false;
        }
    }

    /**
     * Casts the drawer view with the given id to a ToggleButton; every id passed here names a
     * toggle.
     */
    private ToggleButton toggle(int id) {
        return (ToggleButton) NavigationDrawerFragment.drawerView.findViewById(id);
    }

    @Test
    public void toggleIsSavedAndTheNextResumeShowsItWithoutRestartingServices() {
        launch();
        toggle(R.id.tg_alarm).performClick();
        toggle(R.id.tg_notifi_ongoing).performClick();
        toggle(R.id.tgTemperature).performClick();
        // The alarm toggle is stored as the string "true" and the ongoing-notification toggle as a
        // boolean, so each is read with its own accessor.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", context));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context));
        // After the three clicks the alarm manager holds four scheduled alarms.
        assertEquals(4, shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        while (app.getNextStartedService() != null) ;
        // With the service queue drained just before, building a second MainActivity runs a fresh
        // create, start and resume, whose drawer must read the three toggles back from
        // preferences.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle(R.id.tg_alarm).isChecked());
        assertTrue(toggle(R.id.tg_notifi_ongoing).isChecked());
        assertTrue(toggle(R.id.tgTemperature).isChecked());
        // Counts NotificationService starts among everything the new activity started; exactly one
        // is expected, so restoring the toggles must not start the service again.
        int starts = 0;
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (NotificationService.class.getName().equals(i.getComponent().getClassName())) starts++;
        }
        assertEquals("only MainActivity.onStart starts the notification", 1, starts);

        // The lock screen's unlock broadcast re-reads the saved lock state.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // Marks the lock-screen setting as changed before the broadcast, after which
        // tg_lock_screen shows the saved true while tg_hide_bg stays unchecked.
        MainActivity.navigationDrawer.onStatusChanged(true, "LOCK_SETTINGS");
        context.sendBroadcast(new Intent("com.forecast.dailyforecast.unlock"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle(R.id.tg_lock_screen).isChecked());
        assertFalse(toggle(R.id.tg_hide_bg).isChecked());
    }
}
