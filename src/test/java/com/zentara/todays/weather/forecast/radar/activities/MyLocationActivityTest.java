/*
 * Drives MyLocationActivity, the places screen, from MainActivity under Robolectric against
 * StandInServer. Each test seeds places in Preference, opens the screen from the toolbar title or
 * the drawer, then searches, picks or deletes. It then hands the result back and checks
 * MainActivity's pager page count and toolbar title. The server runs for the whole class. Before
 * each test, the boolean preference store and ApplicationModules' current-address static are
 * cleared, because both outlive a test's application. openPlaces must run before close, pages or
 * title, since it sets the main and opened fields they read.
 */
package com.zentara.todays.weather.forecast.radar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.custom.CustomViewPager;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.service.LocationServiceTest;
import com.zentara.todays.weather.forecast.radar.util.PlaceCache;
import com.zentara.todays.weather.forecast.radar.Statics;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openPlaces and read by close, pages and title; calling those first fails with a
     * NullPointerException.
     */
    private MainActivity main;
    /**
     * The intent MainActivity started for the places screen, kept so that a result can be matched
     * to it and the screen rebuilt from it.
     */
    private Intent opened;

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
        // ApplicationModules keeps the last current place in a static, across tests too.
        Statics.clear(ApplicationModules.class, "currentAddress");
    }

    /**
     * Only the formatted name and a latitude/longitude geometry are set, the two fields the
     * assertions and coordinate keys in these tests use.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** MainActivity, then its toolbar title (or the drawer's Location row) opens the places screen. */
    private MyLocationActivity openPlaces(boolean fromDrawer) {
        // Idling the main looper for a second lets the work MainActivity posts during setup run,
        // so the clicked views are attached and wired.
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        (fromDrawer ? NavigationDrawerFragment.drawerView.findViewById(R.id.llLocation)
                : main.findViewById(R.id.llTitleToolbar)).performClick();
        // The places screen is launched for a result, so the started intent is taken from the
        // for-result queue; close later passes this same intent to receiveResult.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MyLocationActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(MyLocationActivity.class, opened).setup().get();
    }

    /** Hands the places screen's result back to MainActivity, as the system does on finish. */
    private void close(MyLocationActivity places) {
        // receiveResult delivers the places screen's result code and data to MainActivity's
        // onActivityResult; the idle that follows runs any redraw MainActivity posts in response.
        shadowOf(main).receiveResult(opened, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the query and returns each result row's formatted address in adapter order. Hiding the
     * list first means the wait cannot pass on a list that is still showing the previous query's
     * results.
     */
    private static List<String> search(MyLocationActivity places, String query) throws Exception {
        ListView list = places.findViewById(R.id.lv_search_location);
        // It shows again once this query's results are in.
        list.setVisibility(View.GONE);
        ((EditText) places.findViewById(R.id.et_search_location)).setText(query);
        // Both conditions must hold: the list shown again and the progress spinner gone, so the
        // adapter holds this query's final rows.
        Await.until(() -> list.getVisibility() == View.VISIBLE
                && places.findViewById(R.id.progress_search).getVisibility() == View.GONE);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are Address objects; any other item type fails here with a
            // ClassCastException.
            found.add(((Address) list.getAdapter().getItem(i)).getFormatted_address());
        }
        return found;
    }

    /**
     * The assertions imply three pages beyond the places: one saved place gives 4 pages, and the
     * current location plus two saved places give 6.
     */
    private int pages() {
        return ((CustomViewPager) main.findViewById(R.id.pager)).getAdapter().getCount();
    }

    /**
     * Reads the title inside the main toolbar, which the tests expect to name the place just
     * chosen, or the current location after a delete.
     */
    private String title() {
        return ((TextView) main.findViewById(R.id.toolbar).findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Paris saved gives 4 pages; tapping the single Hanoi result finishes the screen, and once the
     * result is delivered the pager has 5 pages and the title reads Hanoi. The last wait passes
     * only when the new page's temperature has arrived from the server and no longer reads "--".
     */
    @Test
    public void aPlaceChosenFromTheSearchGetsAPageAndIsShown() throws Exception {
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        MyLocationActivity places = openPlaces(false);
        assertEquals(4, pages());
        // Not a famous city: the stand-in's geocoding answers.
        assertEquals("[Hanoi, Vietnam]", search(places, "Hanoi").toString());
        ListView list = places.findViewById(R.id.lv_search_location);
        // Row 0 is built directly from the adapter, and clicking its ll_item_search runs the
        // handler that selects the first result.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_item_search).performClick();
        assertTrue(places.isFinishing());
        close(places);
        assertEquals(5, pages());
        assertEquals("Hanoi, Vietnam", title());
        Await.until(() -> !"--".equals(LocationServiceTest.temperature(main)));
    }

    /**
     * The current-location flag on, with Lazio stored as the current address and Paris and Berlin
     * saved, gives 6 pages. Deleting Paris leaves Berlin at stored index 0. After the screen
     * closes, MainActivity has 5 pages and shows Lazio, the current location.
     */
    @Test
    public void aDeletedPlaceLosesItsPageBehindTheCurrentLocation() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Address here = place("Lazio, Italy", 41.9, 12.5);
        here.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(here, "KEY_OBJECT_ADDRESS", context);
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, place("Berlin, Germany", 52.52, 13.405));
        MyLocationActivity places = openPlaces(true);
        assertEquals(6, pages());
        // The screen lists the saved places only: the row index is the stored index.
        ArrayList<View> rows = new ArrayList<>();
        places.findViewById(R.id.rv_my_location).findViewsWithText(rows, "Paris, France", View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).findViewById(R.id.ivDelete).performClick();
        // The delete waits for confirmation in an AlertDialog; the positive button performs it,
        // and idle lets any posted store update finish before the saved list is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Berlin, Germany", Preference.getAddressList(context).get(0).getFormatted_address());
        places.finish();
        close(places);
        assertEquals(5, pages());
        assertEquals("Lazio, Italy", title());
    }

    /**
     * Prefix matching works on whole words: "pari" finds Paris, "seat" finds Seattle, and "eattle"
     * finds nothing and shows the not-found toast. Closing the screen without a change returns
     * RESULT_CANCELED and leaves the page count and MainActivity as they were.
     */
    @Test
    public void searchMatchesHistoryFamousAndLocalCitiesByWordPrefix() throws Exception {
        PlaceCache.cacheLocalCities(context, "US");
        MyLocationActivity places = openPlaces(false);
        // The famous-city list fills asynchronously, so searching before it is loaded could miss
        // Paris.
        Await.until(() -> !ApplicationModules.getInstants().getFamousCities(context).isEmpty());
        assertEquals("[Paris, France]", search(places, "pari").toString());
        assertEquals("[Seattle, United States]", search(places, "seat").toString());
        assertTrue(search(places, "eattle").isEmpty());
        assertEquals(context.getString(R.string.lbl_location_not_found), ShadowToast.getTextOfLatestToast());
        // A place chosen from the geocoding is found again from the history, by its name's words.
        List<String> madrid = search(places, "madrid");
        ListView list = places.findViewById(R.id.lv_search_location);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_item_search).performClick();
        // The row click finishes the first screen, so a second one is built from the same saved
        // intent to search again.
        MyLocationActivity again = Robolectric.buildActivity(MyLocationActivity.class, opened).setup().get();
        assertEquals(madrid, search(again, "community"));

        // An empty query shows the saved places again; back without a change leaves the pages.
        ((EditText) again.findViewById(R.id.et_search_location)).setText("");
        assertEquals(View.GONE, again.findViewById(R.id.lv_search_location).getVisibility());
        int before = pages();
        again.finish();
        // Finishing with no choice reports RESULT_CANCELED; delivering that result must leave the
        // page count taken just before unchanged.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        close(again);
        assertEquals(before, pages());
        assertFalse(main.isFinishing());
    }

    /**
     * Taps the search field through the activity's dispatchTouchEvent while the field's own
     * listener clears the focus during handling. Both the DOWN and UP events must still be
     * reported as handled.
     */
    @Test
    public void aTapWhoseHandlingClearsTheSearchFieldsFocusIsDispatched() throws Exception {
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        EditText field = places.findViewById(R.id.et_search_location);
        // Robolectric's activity reports the focus it is given: the field before the tap, none after.
        shadowOf(places).setCurrentFocus(field);
        field.setOnTouchListener((v, event) -> {
            v.clearFocus();
            shadowOf(places).setCurrentFocus(null);
            // Returning true marks the touch as consumed by the field, so the dispatch result
            // reflects the activity's handling around a listener that took the event.
            return true;
        });
        int[] at = new int[2];
        // getLocationOnScreen fills at with the field's screen x and y; adding 1 to each puts the
        // touch one pixel inside its top-left corner.
        field.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        assertTrue(places.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0)));
        assertTrue(places.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0)));
    }
}
