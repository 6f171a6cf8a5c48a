package com.zentara.todays.weather.forecast.radar.service;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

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
        Field store = PreferenceHelper.class.getDeclaredField("preferencesBooleanSPR");
        store.setAccessible(true);
        store.set(null, null);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The system's part: starts the services the app asked for, as the host would. */
    private void runStartedServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(LocationService.class.getName())) {
                Robolectric.buildService(LocationService.class, i).create().startCommand(0, 1);
            } else if (name.equals(FetchAddressIntentService.class.getName())) {
                Robolectric.buildIntentService(FetchAddressIntentService.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar).findViewById(R.id.tvTitle)).getText().toString();
    }

    private void awaitTitle(MainActivity main, String expected) throws Exception {
        Await.until(() -> {
            runStartedServices();
            return expected.equals(title(main));
        });
    }

    @Test
    public void theDeviceLocationBecomesTheCurrentPlacesPage() throws Exception {
        fix(48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitTitle(main, "Île-de-France, France");

        // The toolbar's location icon: the device moved; the proxy names the new place.
        fix(41.9028, 12.4964);
        main.findViewById(R.id.ivLocation).performClick();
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
        fix(40.4168, -3.7038);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitTitle(main, "Community of Madrid, Spain");
        StandInServer.stop();
        try {
            fix(-33.8688, 151.2093);
            main.findViewById(R.id.ivLocation).performClick();
            ProgressDialog detecting = (ProgressDialog) ShadowDialog.getLatestDialog();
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
}
