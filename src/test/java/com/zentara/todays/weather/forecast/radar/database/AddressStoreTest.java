/*
 * Exercises the address store: Preference's saved places, and ApplicationModules' list, which puts
 * a current-location slot in front when that flag is on. It also covers the ApplicationModules
 * word-prefix search over bundled famous cities and cached local ones, and checks that short city
 * records given to PlaceCache do not reach RxJava's global error handler. Before each test the
 * boolean store and the current-address static are cleared.
 */
package com.zentara.todays.weather.forecast.radar.database;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.Statics;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.util.PlaceCache;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddressStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStatics() throws Exception {
        Statics.freshBooleanStore();
        Statics.clear(ApplicationModules.class, "currentAddress");
    }

    private static Address address(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * Prefixing current entries with "current:" shows both the order and the slot in one string.
     */
    private List<String> names(List<Address> list) {
        List<String> names = new ArrayList<>();
        for (Address a : list) names.add(a.isCurrentAddress ? "current:" + a.getFormatted_address() : a.getFormatted_address());
        return names;
    }

    @Test
    public void savedAddressesAndTheCurrentLocationSlot() {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Preference.addDataBase(context, address("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, address("Rome, Italy", 41.9028, 12.4964));
        Preference.addDataBase(context, address("Oslo, Norway", 59.9139, 10.7522));

        // No current location stored yet: a placeholder holds its slot, and lookups by key skip it.
        List<Address> list = ApplicationModules.getAddressList(context);
        assertEquals(4, list.size());
        assertTrue(list.get(0).isCurrentAddress);
        assertNull(list.get(0).getGeometry());
        // The lookup key is built from Rome's coordinates and skips the placeholder; assertSame
        // shows that repeated calls return the same cached list object.
        assertEquals("Rome, Italy", ApplicationModules.getAddressByID(context, WeatherUtils.buildLocationKey(41.9028, 12.4964)).getFormatted_address());
        assertSame(list, ApplicationModules.getAddressList(context));

        Address here = address("Lyon, France", 45.764, 4.8357);
        here.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(here, "KEY_OBJECT_ADDRESS", context);
        // The earlier calls cached the list; the test raises IS_NEED_UPDATE_CURRENT before
        // reading, and the next list then has Lyon in the slot ahead of the three saved places.
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
        assertEquals("[current:Lyon, France, Paris, France, Rome, Italy, Oslo, Norway]", names(ApplicationModules.getAddressList(context)).toString());

        Preference.removeAddressInDB(context, "Rome, Italy");
        // The index counts saved places only, not the current slot: saved [Paris, Rome, Oslo]
        // becomes [Paris, Oslo] after the removal by name, and index 0 then removes Paris.
        Preference.removeDataBase(context, 0);
        assertEquals("[current:Lyon, France, Oslo, Norway]", names(ApplicationModules.getAddressList(context)).toString());

        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // With the flag off and IS_NEED_UPDATE_ALL raised, the rebuilt list drops the slot and
        // keeps only Oslo.
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
        assertEquals("[Oslo, Norway]", names(ApplicationModules.getAddressList(context)).toString());
    }

    @Test
    public void localSearchFindsBundledCitiesByWordPrefix() throws Exception {
        ApplicationModules modules = ApplicationModules.getInstants();
        PlaceCache.insertFamousCities(context, WeatherUtils.readStoredJson(context, "Famous_Cities"));
        PlaceCache.cacheLocalCities(context, "us");
        PlaceCache.cacheLocalCities(context, "FR");
        // Both loads finish asynchronously; the wait expects 12 famous cities from the bundled
        // file and 5 local ones from the two country caches together.
        Await.until(() -> modules.getFamousCities(context).size() == 12 && modules.getLocalCities(context).size() == 5);
        assertEquals("Singapore", modules.getFamousCities(context).get(5).address_name);

        // "Sao" finds São Paulo, so matching ignores the accent. "york" matches a later word but
        // "ork" starts no word. "C" returns every city with a word starting with C, in stored
        // order, including Toronto through Canada.
        assertEquals("[São Paulo, Brazil]", search(modules, "Sao"));
        assertEquals("[New York, United States]", search(modules, "york"));
        assertEquals("[]", search(modules, "ork"));
        assertEquals("[Cairo, Egypt, Toronto, Canada, Mexico City, Mexico, Chicago, United States]", search(modules, "C"));
    }

    /**
     * A record with only three fields must be handled inside the inserts, not handed to RxJava's
     * global handler. The wait ends after two errors or one second, whichever comes first, and the
     * list must then be empty.
     */
    @Test
    public void aShortCityRecordDoesNotReachRxJavasGlobalHandler() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            PlaceCache.insertFamousCities(context, "1;France;Paris");
            PlaceCache.insertLocalCities(context, "1;France;Lyon");
            long end = System.currentTimeMillis() + 1000;
            Await.until(() -> uncaught.size() == 2 || System.currentTimeMillis() > end);
            assertEquals("[]", uncaught.toString());
        } finally {
            // Resetting to null removes the recording handler, so later tests in the same JVM are
            // not affected by it.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /**
     * searchLocal answers through a callback; the first list delivered is turned into names.
     */
    private String search(ApplicationModules modules, String text) throws Exception {
        List<List<Address>> found = new ArrayList<>();
        modules.searchLocal(context, text, (txtSearch, addresses) -> found.add(addresses));
        Await.until(() -> !found.isEmpty());
        return names(found.get(0)).toString();
    }
}
