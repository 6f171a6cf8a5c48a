/*
 * Tests for the radar screen under Robolectric. Places are saved to the app's database, and
 * RadarActivity is started with their name in the ADDRESS_NAME extra. The assertions read the URL
 * the WebView last loaded, the address and layer labels, and the radar type saved in preferences.
 * One test follows the path from MainActivity's drawer to RadarActivity and back through the
 * activity result. The others cover layers chosen from the drop menu, the offline toasts, the
 * RadarUtils mappings, and a map at 0,0 for a place with no geometry or one never saved.
 */
package com.zentara.todays.weather.forecast.radar.radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.custom.CustomViewPager;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.zentara.todays.weather.forecast.radar.helper.util.RadarUtils;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.Statics;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    /**
     * The Robolectric application, used for the database, the preferences and the string resources
     * the assertions compare against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Started once before the first test and stopped after the last, so every test in the
        // class runs while the same server is up.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void freshBooleanStore() throws Exception {
        // Runs before every test, so booleans left by an earlier test cannot change the path the
        // next one takes.
        Statics.freshBooleanStore();
    }

    /**
     * The geometry may be null, as in the zero-coordinates test. The radar screen finds the place
     * by this name, so tests pass the same string to RadarActivity.
     */
    private void save(String name, Geometry geometry) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(geometry);
        Preference.addDataBase(context, address);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar).findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Draining the main looper after setup lets posted work, such as the first WebView load, run
     * before the caller reads the screen.
     */
    private static RadarActivity radar(String name) {
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, new Intent().putExtra("ADDRESS_NAME", name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return radar;
    }

    private static String url(RadarActivity radar) {
        // Robolectric's WebView shadow records the last loadUrl argument, so the tests compare
        // URLs and no page is fetched.
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    /** The menu's layer of that position, in its two-column grid. */
    private static View layer(RadarActivity radar, int position) {
        // The menu's first child holds the grid, and the grid's first child holds rows of two.
        // Position 3 therefore maps to row 1 (3 / 2) and column 1 (3 % 2), and position 0 maps to
        // row 0, column 0.
        ViewGroup grid = (ViewGroup) ((ViewGroup) radar.findViewById(R.id.rv_drop_menu)).getChildAt(0);
        ViewGroup row = (ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(position / 2);
        return row.getChildAt(position % 2).findViewById(R.id.view_type_radar_item);
    }

    /** A bound button's tap; ButterKnife takes the next tap only after the main looper ran. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDrawersRadarShowsThePagesPlaceAndBackShowsItAgain() throws Exception {
        // Saved in this order. The assertions below show pager item 1 as Paris and item 2 as Rome.
        save("Paris, France", new Geometry(new Location(48.8566, 2.3522)));
        save("Rome, Italy", new Geometry(new Location(41.9, 12.5)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // A second of main-looper time lets the pager build its pages before an item is selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CustomViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        // The title is polled rather than read once, because the page switch reaches the toolbar
        // through later work.
        Await.until(() -> title(main).equals("Rome, Italy"));
        NavigationDrawerFragment.drawerView.findViewById(R.id.llWeatherRadar).performClick();
        // Robolectric records the activity started for a result instead of launching it, so the
        // test can check its target and start it by hand.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RadarActivity.class.getName(), open.getComponent().getClassName());

        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, open).setup().get();
        // Rome's coordinates appear with zoom 5, the temp overlay and metric=C. With no layer
        // chosen, the map shows temperature in Celsius.
        assertEquals("https://embed.windy.com/embed2.html?lat=41.9&lon=12.5&zoom=5&overlay=temp&metric=C", url(radar));
        assertEquals("Rome, Italy", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());
        assertEquals(context.getString(R.string.settings_temperature) + " (°C)", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());

        // The pager is moved to Paris while the radar is open. When the title later returns to
        // Rome, that proves the radar's result caused it.
        pager.setCurrentItem(1);
        Await.until(() -> title(main).equals("Paris, France"));
        click(radar, R.id.btn_back_radar);
        // Robolectric does not deliver the result itself. After back sets RESULT_OK, receiveResult
        // hands the radar's result intent to MainActivity, which must go back to the radar's
        // place.
        assertEquals(Activity.RESULT_OK, shadowOf(radar).getResultCode());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(radar).getResultIntent());
        Await.until(() -> title(main).equals("Rome, Italy"));
    }

    @Test
    public void aLayerFromTheMenuIsSavedAndTheMapReloadedWithIt() throws Exception {
        save("Paris, France", new Geometry(new Location(48.8566, 2.3522)));
        // Saving Mph makes the wind layer's URL carry metricWind=mph and its label read "Wind
        // (mph)".
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Mph");
        RadarActivity radar = radar("Paris, France");
        click(radar, R.id.iv_drop_menu);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        // Position 0 is the wind layer, as the saved type WIND shows. Choosing it saves the type,
        // hides the menu and reloads the map.
        layer(radar, 0).performClick();
        assertEquals("WIND", PreferenceHelper.getRadarType(context));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals("https://embed.windy.com/embed2.html?lat=48.8566&lon=2.3522&zoom=5&overlay=wind&metricWind=mph", url(radar));
        assertEquals("Wind (mph)", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());
        ((WebView) radar.findViewById(R.id.web_view_radar)).loadUrl("about:blank");
        // The WebView was set to about:blank just before, so the wind URL seen afterwards can only
        // come from the reload button.
        click(radar, R.id.btn_radar_reload);
        assertEquals("https://embed.windy.com/embed2.html?lat=48.8566&lon=2.3522&zoom=5&overlay=wind&metricWind=mph", url(radar));
    }

    @Test
    public void offlineTheMenuAndReloadShowTheToastAndChangeNothing() throws Exception {
        save("Paris, France", new Geometry(new Location(48.8566, 2.3522)));
        RadarActivity radar = radar("Paris, France");
        // With no active network info, the app's connectivity check sees the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((WebView) radar.findViewById(R.id.web_view_radar)).loadUrl("about:blank");
        click(radar, R.id.btn_radar_reload);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        click(radar, R.id.iv_drop_menu);
        // The menu still opens while offline, and its close icon becomes visible.
        assertEquals(View.VISIBLE, radar.findViewById(R.id.iv_close_radar).getVisibility());
        // Position 1 is temperature. The type is saved even offline, but the map stays on
        // about:blank, and the second toast counted comes from this choice.
        layer(radar, 1).performClick();
        assertEquals("TEMPERATURE", PreferenceHelper.getRadarType(context));
        assertEquals("about:blank", url(radar));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void theLayerParameterAndTitleIgnoreCaseAndUnknownLayersShowWind() {
        // getApiParam maps humidity to rh, and it maps APPARENT_TEMPERATURE to wind, the value it
        // gives for layers it has no entry for.
        assertEquals("wind", RadarUtils.getApiParam("wind"));
        assertEquals("wind", RadarUtils.getApiParam("APPARENT_TEMPERATURE"));
        assertEquals("rh", RadarUtils.getApiParam("humidity"));
        assertEquals("Wind", RadarUtils.getRadarTypeTitle(context, "wind"));
        // No wind unit is saved in this test, so the unit query is kmh.
        assertEquals("&metricWind=kmh", RadarUtils.getUnitQuery(context, "wind"));
    }

    @Test
    public void aPlaceWithoutCoordinatesOrUnknownShowsTheMapAtZero() {
        // "Nowhere" is saved without geometry and "Atlantis" is never saved. Both give lat 0.0,
        // lon 0.0 with the temperature layer, and the label still shows the given name.
        save("Nowhere", null);
        for (String name : new String[]{"Nowhere", "Atlantis"}) {
            RadarActivity radar = radar(name);
            assertEquals("https://embed.windy.com/embed2.html?lat=0.0&lon=0.0&zoom=5&overlay=temp&metric=C", url(radar));
            assertEquals(name, ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());
        }
    }
}
