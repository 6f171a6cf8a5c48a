/*
 * Drives the LockScreen service under Robolectric with StandInServer running, and reads the lock
 * screen through the overlay windows held by the shadow window manager. Before each test the store
 * is reset with the lock screen on and overlays allowed. Helpers save a place, send the screen-on
 * broadcast, build a fresh service and wait until its summary leaves the "--" placeholder, and
 * unlock either by the seek bar or by a drag. The tests check the weather shown and both unlock
 * paths, the settings dialog and the icon actions, and when screen-on starts the service.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.BaseApplication;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;


import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's record of the services and activities the application asked to start; screenOn
     * and tap drain it before acting so that they read only what their own action started.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * The StandInServer runs for every test in this class: it is started before the first test and
     * stopped after the last.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void lockScreenOn() throws Exception {
        Statics.freshBooleanStore();
        // The lock screen is switched on for each test; the last test and the settings dialog test
        // depend on changing this value partway through.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // The address list is kept in a static until told to reload from this test's store.
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
        // Overlay permission is granted so that the service can add its window; overlay() finds
        // the lock screen only among those windows.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Adds one place with the given display name and coordinates to the saved address list that
     * the lock screen reads.
     */
    private void save(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addDataBase(context, address);
    }

    /** The lock screen's overlay window, or null when none is shown. */
    private View overlay() {
        // Each window the service added is checked for the lock screen's root view id, so a window
        // of another kind is never mistaken for the lock screen.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View v : windows.getViews()) if (v.findViewById(R.id.view_main_lock_screen) != null) return v;
        return null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen-on broadcast; returns the service it started, if any. */
    private Intent screenOn() {
        while (app.getNextStartedService() != null) ;
        // Once the started-service queue is empty, the value returned can only come from this
        // broadcast, and idling the main looper runs the receiver before the queue is read; null
        // means the broadcast started nothing.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        return app.getNextStartedService();
    }

    private void slideToUnlock(View lock) {
        SeekBar bar = lock.findViewById(R.id.iv_unlock);
        // Moving the progress to the maximum and then calling the bar's own onStopTrackingTouch
        // reproduces a finger lifted at the far end; the cast works because the bar is its own
        // change listener.
        bar.setProgress(bar.getMax());
        ((SeekBar.OnSeekBarChangeListener) bar).onStopTrackingTouch(bar);
    }

    private void drag(View v, float dx) {
        // The gesture is one DOWN at x = 10, then ten MOVEs 10 ms apart, each dx / 10 further on,
        // then an UP at t + 120; with dx = 900 the finger ends at x = 910, at half the view's
        // height.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + dx * i / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10 + dx, y, 0));
    }

    /** A fresh lock screen, once its weather shows. */
    private View start() throws Exception {
        Robolectric.buildService(LockScreen.class).create();
        // overlay() is read once, right after create, and the same view is polled: the wait passes
        // only when this window's summary changes, not when some later window appears.
        View lock = overlay();
        Await.until(() -> !text(lock, R.id.tv_summary_lock).equals("--"));
        return lock;
    }

    /** Taps an icon on a fresh lock screen; the screen closes and the activity it opened is returned. */
    private Intent tap(int id) throws Exception {
        while (app.getNextStartedActivity() != null) ;
        // Each tap uses a new service, so start() waits for its weather again before the icon is
        // clicked, and the overlay has to be gone afterwards.
        start().findViewById(id).performClick();
        assertNull(overlay());
        return app.getNextStartedActivity();
    }

    @Test
    public void showsTheStandInWeatherUnlocksAndScreenOnBringsItBack() throws Exception {
        save("Paris, France", 48.8566, 2.3522);
        ServiceController<LockScreen> first = Robolectric.buildService(LockScreen.class).create();
        View lock = overlay();
        Await.until(() -> !text(lock, R.id.tv_summary_lock).equals("--"));
        // The cache key is the latitude and longitude joined by a comma, as they were saved; the
        // test waits until the fetched entity is stored so that it can compare against the served
        // value.
        Await.until(() -> ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522") != null);
        WeatherEntity served = ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522");
        // The stored temperature is in Fahrenheit and the default unit is Celsius, so for example
        // 50°F becomes (50 − 32) × 5 / 9 = 10 and is shown as "10".
        long celsius = Math.round((served.getCurrently().getTemperature() - 32) * 5 / 9);
        assertEquals(String.valueOf(celsius), text(lock, R.id.tv_temperature_lock));
        assertEquals("c", text(lock, R.id.tv_type_temperate_lock));
        assertEquals("Paris, France", text(lock, R.id.tv_address_lock));
        assertTrue(text(lock, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        // Both the hourly list and the daily list on the details page are filled from the same
        // served data: 48 hourly rows and 8 daily rows.
        assertEquals(48, ((RecyclerView) lock.findViewById(R.id.rv_hour_weather)).getAdapter().getItemCount());
        assertEquals("Paris, France", text(lock, R.id.tv_name_lock));
        assertEquals(String.valueOf(celsius), text(lock, R.id.tv_temperature_lock_details));
        assertEquals(8, ((RecyclerView) lock.findViewById(R.id.rv_day_lock_details)).getAdapter().getItemCount());

        // Sliding the unlock bar to its end closes the overlay, and its zero-sized window too.
        slideToUnlock(lock);
        assertNull(overlay());
        // The window list has to be empty, not just free of the lock screen view, so no other
        // window the service added may be left behind.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
        assertTrue(shadowOf(first.get()).isStoppedBySelf());

        // Screen-on starts it again; it shows the cached weather at once, and a swipe closes it.
        assertEquals(LockScreen.class.getName(), screenOn().getComponent().getClassName());
        // Robolectric only records startService and does not create the service, so the test
        // builds a second instance itself; that instance shows the cached temperature at once,
        // with no wait.
        ServiceController<LockScreen> again = Robolectric.buildService(LockScreen.class).create();
        View shown = overlay();
        assertEquals(String.valueOf(celsius), text(shown, R.id.tv_temperature_lock));
        // Laying the view out at 1080 × 1920 gives it a height, so the drag runs at y = 960 rather
        // than at 0, and the 900-pixel swipe covers most of the width.
        shown.layout(0, 0, 1080, 1920);
        drag(shown, 900);
        assertNull(overlay());
        assertTrue(shadowOf(again.get()).isStoppedBySelf());

        // Once the lock screen is turned off, screen-on must start nothing, so screenOn() returns
        // null.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
        assertNull(screenOn());
    }

    @Test
    public void settingsDialogSavesAndClosesAndTheIconsActAsCoded() throws Exception {
        save("Tokyo, Japan", 35.6762, 139.6503);
        // The settings icon opens a dialog, and ShadowDialog.getLatestDialog returns that dialog.
        start().findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((ToggleButton) settings.findViewById(R.id.tg_notifi_screen_menu)).setChecked(true);
        ((ToggleButton) settings.findViewById(R.id.tg_lock_screen_menu)).setChecked(false);
        // Done closes the dialog, saves the notification toggle as the string "true", saves the
        // lock screen toggle as off, and closes the overlay too.
        settings.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(settings.isShowing());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", context));
        assertFalse(PreferenceHelper.isLockScreenEnable(context));
        assertNull(overlay());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // A text/plain ACTION_SEND target is registered with the package manager, so the share
        // icon finds an app to offer.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        // No main screen on show: the camera icon starts it.
        MainActivity.instance = null;
        // This marks the app as not in the foreground, so the camera icon takes the branch that
        // starts MainActivity.
        BaseApplication.activityPaused();
        // Share wraps its send intent in a chooser, and rate opens a market details URI for the
        // app's own package.
        assertEquals(Intent.ACTION_CHOOSER, tap(R.id.iv_share_details_lock).getAction());
        assertEquals("market://details?id=com.zentara.todays.weather.forecast.radar", tap(R.id.iv_rate_details_lock).getDataString());
        assertEquals(MainActivity.class.getName(), tap(R.id.iv_camera_lock).getComponent().getClassName());
    }

    @Test
    public void screenOnStartsItOnlyWithAPlaceAndNoCallAndNoWeatherStillUnlocks() throws Exception {
        // With no saved place, screen-on starts no service, and a service created directly stops
        // itself at once.
        assertNull(screenOn());
        ServiceController<LockScreen> noPlace = Robolectric.buildService(LockScreen.class).create();
        assertTrue(shadowOf(noPlace.get()).isStoppedBySelf());
        noPlace.destroy();

        save("Sydney, Australia", -33.8688, 151.2093);
        // The phone state permission lets the call state be read; while a call rings or is
        // off-hook, screen-on starts nothing, and only the idle state lets it start.
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(screenOn());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(screenOn());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(LockScreen.class.getName(), screenOn().getComponent().getClassName());

        // Offline with nothing cached the pages stay empty, but their unlock bar still closes them.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network and no cached weather for Sydney, create shows the
        // network_not_found toast and leaves the "--" placeholders in place.
        Robolectric.buildService(LockScreen.class).create();
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        View lock = overlay();
        assertEquals("--", text(lock, R.id.tv_summary_lock));
        slideToUnlock(lock);
        assertNull(overlay());
    }
}
