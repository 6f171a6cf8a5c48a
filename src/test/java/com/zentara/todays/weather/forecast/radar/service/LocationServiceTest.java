/*
 * Tests under Robolectric for how the app finds and names the device's place. MainActivity asks
 * for LocationService and FetchAddressIntentService, and runStartedServices drains those start
 * requests and runs them, reusing one LocationService until it stops itself. Each test starts with
 * a fresh boolean store, the current-location setting on, both location permissions granted and
 * GPS enabled, and fixes are fed through the LocationManager shadow. Assertions follow the toolbar
 * title, the detecting dialog and the toasts through a first fix, taps on the location icon, a
 * lookup with StandInServer down, and denied permission or GPS off. Two tests shadow Geocoder to
 * check how the address service shortens the address it sends and caches.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.Statics;
import com.zentara.todays.weather.forecast.radar.util.PlaceCache;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Kept across calls, so later start requests reach the same LocationService instance until it
     * stops itself.
     */
    private ServiceController<LocationService> locationService;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void deviceWithLocation() throws Exception {
        Statics.freshBooleanStore();
        // With the current-location setting on, MainActivity looks for the device's place when it
        // starts.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time, and simulateLocation then hands it to the GPS
        // provider's listeners.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The system's part: runs the services the app starts and ends one that stops itself. */
    private void runStartedServices() {
        // A service that stopped itself is destroyed and dropped first, so the next start request
        // builds a fresh one.
        if (locationService != null && shadowOf(locationService.get()).isStoppedBySelf()) {
            locationService.destroy();
            locationService = null;
        }
        // Loops until no start request is left, so services started while another one runs are
        // handled in the same call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(LocationService.class.getName())) {
                if (locationService == null) locationService = Robolectric.buildService(LocationService.class, i).create();
                locationService.withIntent(i).startCommand(0, 1);
            } else if (name.equals(FetchAddressIntentService.class.getName())) {
                // The intent service's handler runs directly on this thread, so its result is sent
                // before the loop continues.
                Robolectric.buildIntentService(FetchAddressIntentService.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar).findViewById(R.id.tvTitle)).getText().toString();
    }

    private void awaitTitle(MainActivity main, String expected) throws Exception {
        Await.until(() -> {
            // Pending services are run on every poll, because the title changes only after they
            // have answered.
            runStartedServices();
            return expected.equals(title(main));
        });
    }

    /** The shown page's temperature: "--" until its weather is in. */
    public static String temperature(android.app.Activity main) {
        ViewGroup pager = main.findViewById(R.id.pager);
        // The first visible child is taken as the shown page. If no child is visible, the result
        // is an empty string.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getVisibility() == View.VISIBLE) return ((TextView) page.findViewById(R.id.tvTemperature)).getText().toString();
        }
        return "";
    }

    @Test
    public void theDeviceLocationBecomesTheCurrentPlacesPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Until the device has a fix, the current place is the one the IP address gives.
        Await.until(() -> {
            runStartedServices();
            return title(main).startsWith("New York");
        });
        // While no fix has come, LocationService must still be running.
        assertFalse("the service waits for its fix", shadowOf(locationService.get()).isStoppedBySelf());
        fix(48.8566, 2.3522);
        // Three minutes of main-looper time let any delayed work that follows the fix run before
        // the title is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        awaitTitle(main, "Île-de-France, France");
        // The test waits for the page's weather, so the next tap does not race the first load.
        Await.until(() -> !"--".equals(temperature(main)));

        // The toolbar's location icon: the device moved; the proxy names the new place.
        fix(41.9028, 12.4964);
        main.findViewById(R.id.ivLocation).performClick();
        // The tap shows a ProgressDialog, which must close once the title names the new fix's
        // place.
        ProgressDialog detecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(detecting.isShowing());
        awaitTitle(main, "Lazio, Italy");
        assertFalse(detecting.isShowing());

        // Back in Paris: the address now comes from the place cache, through the same result path
        // as the platform Geocoder's.
        fix(48.8566, 2.3522);
        main.findViewById(R.id.ivLocation).performClick();
        awaitTitle(main, "Île-de-France, France");
    }

    @Test
    public void aFailedLookupDismissesTheDialogAndTellsTheUser() throws Exception {
        // The fix is given before MainActivity starts, so the first lookup already has it.
        fix(40.4168, -3.7038);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitTitle(main, "Community of Madrid, Spain");
        // With the server stopped, the next lookup fails. It is restarted in finally so later
        // tests find it up.
        StandInServer.stop();
        try {
            fix(-33.8688, 151.2093);
            main.findViewById(R.id.ivLocation).performClick();
            ProgressDialog detecting = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Polls, running services each time, until the dialog closes. The not-found toast must
            // then show, and the title must keep the previous place.
            Await.until(() -> {
                runStartedServices();
                return !detecting.isShowing();
            });
            assertEquals(app.getString(R.string.lbl_location_not_found), ShadowToast.getTextOfLatestToast());
            assertEquals("Community of Madrid, Spain", title(main));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void noPermissionOrGpsLeftOffIsReportedToTheUser() throws Exception {
        // No IP fallback may land between a tap and its answer: a found IP place takes the tap's
        // request as its own. The server is down, so every fallback fails.
        StandInServer.stop();
        try {
            noPermissionOrGpsLeftOff();
        } finally {
            // Restarted even when an assertion fails, so the other tests and stopServer find it
            // running.
            StandInServer.start();
        }
    }

    private void noPermissionOrGpsLeftOff() throws Exception {
        // Both permissions are denied before MainActivity starts, so the tap must ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String told = app.getString(R.string.lbl_location_not_found);
        // Toasts are cleared so that only the toast caused by the tap is checked.
        ShadowToast.reset();
        main.findViewById(R.id.ivLocation).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Robolectric records the permission request but does not answer it. It is answered here
        // with both permissions denied.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(told));

        // Next case: fine location is granted but GPS is off. The tap opens an alert, and its
        // negative button must also end in the not-found toast.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowToast.reset();
        main.findViewById(R.id.ivLocation).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(told));
    }

    /** The device's geocoder: one address in the lines the test gives, wherever it is asked. */
    @Implements(Geocoder.class)
    public static class GivenLinesGeocoder {
        /**
         * Static, because Robolectric creates the shadow itself. Each test sets the lines before
         * the service runs.
         */
        static String[] lines;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Every call gives exactly one address with each given line at its own index. The
            // coordinates and max are ignored.
            Address found = new Address(Locale.UK);
            for (int i = 0; i < lines.length; i++) found.setAddressLine(i, lines[i]);
            return Collections.singletonList(found);
        }
    }

    /**
     * Runs the address service on a fix at 51.5034, -0.1276 with the geocoder giving these lines,
     * and returns the text it sends once the place it cached is in.
     */
    private String addressSentForDowningStreet(String... lines) throws Exception {
        GivenLinesGeocoder.lines = lines;
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(51.5034);
        at.setLongitude(-0.1276);
        // A one-element array, so the anonymous receiver can store the bundle it is sent.
        Bundle[] sent = new Bundle[1];
        Intent i = new Intent(app, FetchAddressIntentService.class)
                .putExtra("com.zentara.todays.weather.forecast.radar.LOCATION_DATA_EXTRA", at)
                .putExtra("com.zentara.todays.weather.forecast.radar.RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        sent[0] = resultData;
                    }
                });
        Robolectric.buildIntentService(FetchAddressIntentService.class, i).create().get().onHandleIntent(i);
        // The cache is keyed by the coordinates as strings, and the entry is polled for because
        // the test reads it next.
        Await.until(() -> PlaceCache.getGeoPlace(app, "51.5034", "-0.1276") != null);
        return sent[0].getString("com.zentara.todays.weather.forecast.radar.RESULT_DATA_KEY");
    }

    @Test
    @Config(shadows = GivenLinesGeocoder.class)
    public void theGeocodersAddressIsTakenFromItsFirstLine() throws Exception {
        // Three lines give sent text without the first line, "London SW1A 2AA, United Kingdom".
        // The cache keeps all three lines joined by ", ".
        assertEquals("London SW1A 2AA, United Kingdom", addressSentForDowningStreet("10 Downing Street", "London SW1A 2AA", "United Kingdom"));
        assertEquals("10 Downing Street, London SW1A 2AA, United Kingdom", PlaceCache.getGeoPlace(app, "51.5034", "-0.1276").full_address_name);
    }

    @Test
    @Config(shadows = GivenLinesGeocoder.class)
    public void anAddressGivenWholeInOneLineIsShortenedAsItsLinesWouldBe() throws Exception {
        // One comma-joined line is split as separate lines would be, so it gives the same sent
        // text and the same cached full address.
        assertEquals("London SW1A 2AA, United Kingdom", addressSentForDowningStreet("10 Downing Street, London SW1A 2AA, United Kingdom"));
        assertEquals("10 Downing Street, London SW1A 2AA, United Kingdom", PlaceCache.getGeoPlace(app, "51.5034", "-0.1276").full_address_name);
    }
}
