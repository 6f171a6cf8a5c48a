/*
 * Drives the app's home-screen widget providers under Robolectric and checks what their views
 * show: the place name, the cached temperature, the spinner, the hourly and daily lists, and the
 * layout chosen by height. Each test saves places with place() and fills the weather cache through
 * cache(). It then creates widgets through the shadow AppWidgetManager and uses Await to wait
 * until the place name appears. Fetches that a widget asks for are run by hand with
 * runWidgetService(). Taps go through tap(), which idles the main looper so the broadcasts they
 * send are handled. PartialUpdates adds the platform's partial updates, so a spinner change merges
 * into the views already held rather than replacing them.
 */
package com.zentara.todays.weather.forecast.radar.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RemoteViewsService;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.Recorder;
import com.zentara.todays.weather.forecast.radar.activities.SettingActivity;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.service.WidgetService;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.zentara.todays.weather.forecast.radar.widgets.hourly.WidgetDailyService;
import com.zentara.todays.weather.forecast.radar.widgets.hourly.WidgetHourlyService;
import com.zentara.todays.weather.forecast.radar.widgets.hourly.WidgetProvider_4x4;
import com.zentara.todays.weather.forecast.radar.widgets.transparent.*;
import com.zentara.todays.weather.forecast.radar.Statics;

import com.utility.UtilsLib;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.PartialUpdates.class)
public class WidgetsTest {
    /**
     * These are the formatted addresses that place() saves. The tests look for them in a widget's
     * texts to tell that the widget has been drawn for that place.
     */
    private static final String NY = "New York, NY, USA", PARIS = "Paris, France";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @BeforeClass
    public static void startServer() {
        // One StandInServer runs for the whole class. The offline test stops it to make fetches
        // fail and restarts it in a finally block, so it is running again when stopServer runs.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void fresh() throws Exception {
        // Resets state that outlives a single test: Statics' boolean store and the set of places
        // marked after a failed fetch. It also turns the current-location entry off, so the saved
        // places alone fill a widget's list and position 0 is the first place saved.
        Statics.freshBooleanStore();
        WidgetPrefs.fetchingAddressKeys.clear();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
    }

    private void place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addDataBase(context, address);
        // Marks the weather data as needing a full update. The tests do this after every change to
        // the places list, including removing a place and turning on the current place.
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
    }

    /** Fetches the place's forecast from the stand-in and stores it as the app's cache. */
    private String cache(double lat, double lng) throws Exception {
        Recorder answer = new Recorder();
        new WeatherLoader(answer).getHourlyWeatherData(lat, lng, 0);
        // The loader reports to the Recorder, and Await.until waits for its answer before
        // answer.data is parsed.
        Await.until(answer::answered);
        // The key is built from the coordinates. Elsewhere the tests write the NY key as the
        // literal "40.7128,-74.006", the same string WidgetService receives as ADDRESS_ID.
        String key = WeatherUtils.buildLocationKey(lat, lng);
        ApplicationModules.getInstants().saveWeatherData(context, key, WeatherUtils.parseWeatherEntity(answer.data));
        // The save may finish later, so the method returns only once the entity can be read back
        // under the key, because callers read the cache right after.
        Await.until(() -> ApplicationModules.getInstants().getWeatherData(context, key) != null);
        return key;
    }

    /**
     * Collects the text of every TextView in the tree, parent before children and children in
     * order, so the list can be searched with contains() for a name or a temperature. Views that
     * are neither a TextView nor a ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * Builds the temperature string a widget is expected to show from the cached value. It rounds
     * that value to a whole degree, passes it through fahrenheitToCelsius, then rounds again.
     * String.valueOf of the rounded number gives digits without a decimal point, e.g. "22", not
     * "22.0".
     */
    private String celsius(String key) {
        double f = ApplicationModules.getInstants().getWeatherData(context, key).getCurrently().getTemperature();
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(f))));
    }

    /**
     * These are the sixteen provider classes checked by the first two tests: the plain and
     * transparent sizes plus WidgetProviderTrans. Each is created over view_widget_empty, so
     * anything shown must have been drawn by the provider itself.
     */
    private static final Class[] KINDS = {WidgetProvider_4x1.class, WidgetProvider_4x2.class, WidgetProvider_4x3.class,
            WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class, WidgetProviderTrans.class,
            WidgetProvider_4x4.class, WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class,
            WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    @Test
    public void anUpdateOfEachKindDrawsEveryWidgetWithTheCachedWeather() throws Exception {
        place(NY, 40.7128, -74.006);
        String temperature = celsius(cache(40.7128, -74.006));
        for (Class kind : KINDS) {
            // Two widgets of one kind, updated together: both are drawn.
            for (int id : widgets.createWidgets(kind, R.layout.view_widget_empty, 2)) {
                // The drawing may happen after createWidgets returns, so the test waits for the
                // address to appear before reading the temperature from the same texts.
                Await.until(() -> texts(widgets.getViewFor(id)).contains(NY));
                List<String> shown = texts(widgets.getViewFor(id));
                // The message names the kind and lists what was shown, so a failure tells which of
                // the sixteen providers drew the wrong temperature.
                assertTrue(kind.getSimpleName() + " " + shown, shown.contains(temperature));
            }
        }
    }

    /** The platform's partial update, which Robolectric lacks: the widget's views take on the new actions. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Holds the last full RemoteViews given to each widget id. Partial updates are merged into
         * this object, so it stays the whole set of views the system holds.
         */
        private final Map<Integer, RemoteViews> held = new HashMap<>();

        @Implementation
        protected void updateAppWidget(int id, RemoteViews views) {
            held.put(id, views);
            // super.updateAppWidget records the views in Robolectric's shadow, which getViewFor
            // and reconstructWidgetViewAsIfPhoneWasRotated read.
            super.updateAppWidget(id, views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            // A partial update for an id that never had a full update is dropped, since there is
            // nothing to merge it into.
            if (held.get(id) == null) return;
            held.get(id).mergeRemoteViews(views);
            // mergeRemoteViews adds the new actions to the held views, which are then applied as a
            // full update. getViewFor then shows the old content with the partial changes on top.
            // Calling super keeps this from going back through this class's updateAppWidget.
            super.updateAppWidget(id, held.get(id));
        }
    }

    @Test
    public void theSpinnerTogglesWithoutWipingTheWeatherAndAFinishedFetchStopsEverySpinnerOnItsPlace() throws Exception {
        place(NY, 40.7128, -74.006);
        String key = cache(40.7128, -74.006);
        // Collects the id of every widget made in the loop, so all of them can be checked together
        // after clearLoadingFor.
        List<Integer> ids = new ArrayList<>();
        for (Class kind : KINDS) {
            int id = widgets.createWidget(kind, R.layout.view_widget_empty);
            Await.until(() -> texts(widgets.getViewFor(id)).contains(NY));
            ids.add(id);
            // Marks the widget as loading the NY key and then redraws it. Whatever refreshWidget
            // sends must leave the weather in the views the system holds, which the reconstruction
            // below exposes.
            WidgetPrefs.setLoadingAddress(id, key);
            ((BaseWidgetProvider) widgets.getAppWidgetProviderFor(id)).refreshWidget(context, id);
            // The host draws the views the system holds afresh, as after a turn of the phone.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
            // After the reconstruction the address must still be there and the spinner visible. A
            // full update carrying only the spinner would have replaced the weather.
            assertTrue(kind.getSimpleName(), texts(widgets.getViewFor(id)).contains(NY));
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }
        // One call for the key ends loading on every widget marked with it, whatever its kind.
        WidgetPrefs.clearLoadingFor(key);
        for (int id : ids) assertFalse(String.valueOf(id), WidgetPrefs.isLoading(id));
    }

    /** Runs the WidgetService work the widget asked for, as the system would. */
    private Intent runWidgetService() {
        // Takes and removes the next queued service start. If none is queued the result is null
        // and the line below throws.
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WidgetService.class.getName(), work.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, on a new service built
        // from that intent. The returned intent lets tests check its extras, such as ADDRESS_ID.
        Robolectric.buildService(WidgetService.class, work).create().startCommand(0, 1);
        return work;
    }

    @Test
    public void aWidgetWithNoCacheIsDrawnAfterWidgetServiceFetchesAndSaves() throws Exception {
        place(NY, 40.7128, -74.006);
        onlyProvider(WidgetProvider_4x1.class);
        int id = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        // Drawn with dashes and the spinner while it waits for WidgetService.
        Await.until(() -> widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE);
        // With no cached weather, the address is drawn as "--" while the spinner runs.
        assertEquals("--", ((TextView) widgets.getViewFor(id).findViewById(R.id.tv_widget_address_name)).getText().toString());

        // The widget itself asked for the fetch: the queued start targets WidgetService and names
        // NY by its coordinate key.
        assertEquals("40.7128,-74.006", runWidgetService().getStringExtra("ADDRESS_ID"));
        Await.until(() -> texts(widgets.getViewFor(id)).contains(NY));
        // The service saves the forecast, the widget is redrawn with the place, and the
        // temperature is read back through celsius() under the same key.
        assertTrue(texts(widgets.getViewFor(id)).contains(celsius("40.7128,-74.006")));
    }

    /** The platform hands an explicit broadcast to its component only; Robolectric to every receiver whose filter matches. */
    private void onlyProvider(Class kind) {
        // Keeps the kind's own receiver and every receiver that is not a BaseWidgetProvider.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof BaseWidgetProvider && w.broadcastReceiver.getClass() != kind)
                context.unregisterReceiver(w.broadcastReceiver);
    }

    private void tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // performClick on the applied view fires the click that the RemoteViews set. Idling the
        // main looper then runs the broadcast or activity start it queued, so assertions right
        // after the tap see the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void nextPlaceShowsTheSecondPlaceAndATapOpensTheAppOnIt() throws Exception {
        place(NY, 40.7128, -74.006);
        // NY is saved first and so sits at position 0; Paris is at position 1.
        place(PARIS, 48.8566, 2.3522);
        cache(40.7128, -74.006);
        String paris = celsius(cache(48.8566, 2.3522));
        onlyProvider(WidgetProvider_4x2.class);
        int id = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        Await.until(() -> texts(widgets.getViewFor(id)).contains(NY));
        tap(id, R.id.iv_next_widget);
        Await.until(() -> texts(widgets.getViewFor(id)).contains(PARIS));
        assertTrue(texts(widgets.getViewFor(id)).contains(paris));

        View v = widgets.getViewFor(id);
        // A tap on the widget's body opens SettingActivity on the place now shown, named by its
        // formatted address in KEY_LOCATION_WIDGET.
        tap(id, R.id.rl_widget);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PARIS, open.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void theRefreshButtonFetchesAgainForTheWidgetsOwnPlace() throws Exception {
        place(NY, 40.7128, -74.006);
        cache(40.7128, -74.006);
        onlyProvider(WidgetTransparentProvider_4x2.class);
        int id = widgets.createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        Await.until(() -> texts(widgets.getViewFor(id)).contains(NY));
        tap(id, R.id.iv_refresh_widget);
        // The spinner is checked without Await: tap() has already run the tap's broadcast by
        // idling the looper, so the widget must show the spinner at once.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        // The refresh asks WidgetService for the place the widget shows, by its coordinate key.
        assertEquals("40.7128,-74.006", runWidgetService().getStringExtra("ADDRESS_ID"));
    }

    @Test
    public void withNoPlaceSavedTheWidgetSaysLocationNotFoundAndATapOpensTheApp() {
        // No place is saved here; only the update flag is set, as after a change to the places
        // list.
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
        long now = System.currentTimeMillis();
        // Builds the date line expected when no place is saved: the short weekday, a comma and a
        // space, then the app's formatted date for now.
        String date = UtilsLib.getDateTime(now, "EEE, ") + DateHelper.formatDate(context, now);
        // Each row is {provider, text it must show, view whose tap opens the app}. The transparent
        // 4x1 says location not found, while the plain 4x1 and 4x3 show the date, and the 4x3
        // takes the tap on ll_widget_empty.
        Object[][] kinds = {{WidgetTransparentProvider_4x1.class, context.getString(R.string.lbl_location_not_found), R.id.rl_widget},
                {WidgetProvider_4x1.class, date, R.id.rl_widget}, {WidgetProvider_4x3.class, date, R.id.ll_widget_empty}};
        for (Object[] kind : kinds) {
            // Every kind starts from view_widget_4x2 and is checked without Await, so the provider
            // must draw its no-place views during createWidget.
            int id = widgets.createWidget((Class) kind[0], R.layout.view_widget_4x2);
            assertTrue(texts(widgets.getViewFor(id)).toString(), texts(widgets.getViewFor(id)).contains(kind[1]));
            tap(id, (int) kind[2]);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        }
    }

    @Test
    public void theClockTickUpdatesTheTimeShown() throws Exception {
        place(NY, 40.7128, -74.006);
        cache(40.7128, -74.006);
        onlyProvider(WidgetProvider_5x1.class);
        int id = widgets.createWidget(WidgetProvider_5x1.class, R.layout.view_widget_5x1);
        Await.until(() -> texts(widgets.getViewFor(id)).contains(NY));
        TextView hour = widgets.getViewFor(id).findViewById(R.id.tv_widget_hour);
        // The text is changed only on the local view, so the pattern below can match only after a
        // redraw from the provider has replaced it.
        hour.setText("--:--");
        // The 5x1 must redraw its hour as two digits, a colon and two digits, e.g. "09:41".
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Await.until(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.tv_widget_hour)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void theClockReceiverTheAppRegisteredIsTheOneUnregistered() {
        WidgetPrefs.unregisterClockReceiver(context);
        // After unregisterClockReceiver, no registered receiver may still list ACTION_TIME_TICK,
        // so the receiver removed must be the very object that was registered.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(w.intentFilter.hasAction(Intent.ACTION_TIME_TICK));
    }

    @Test
    public void theListsShowTheRowsOfTheirFactories() throws Exception {
        place(NY, 40.7128, -74.006);
        // The cached entity is used to build the expected rows with the same formatting the
        // factories use.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, cache(40.7128, -74.006));
        int id = widgets.createWidget(WidgetProvider_4x4.class, R.layout.view_widget_empty);
        Await.until(() -> texts(widgets.getViewFor(id)).contains(NY));

        ListView hours = widgets.getViewFor(id).findViewById(R.id.widget_hourly_list);
        // Each list shows five rows at a time.
        assertEquals(5, hours.getAdapter().getCount());
        assertEquals(hourRow(weather, 0), texts(hours.getAdapter().getView(0, null, hours)));

        ListView days = widgets.getViewFor(id).findViewById(R.id.widget_daily_list);
        assertEquals(5, days.getAdapter().getCount());
        // Daily row 1 is compared with day 1, which checks that the rows follow the days in order.
        assertEquals(dayRow(weather, 1), texts(days.getAdapter().getView(1, null, days)));
    }

    @Test
    public void theLayoutFollowsTheStoredHeightTallestFirst() {
        WidgetProvider_5x2 wide = new WidgetProvider_5x2();
        WidgetProvider_4x2 narrow = new WidgetProvider_4x2();
        // Each row is {max height, expected 5x2 layout, expected 4x2 layout}, in rising height:
        // 150 gives the base layouts, 200 the _hl ones, 230 the _s8 ones and 280 the _note8 ones.
        int[][] heights = {{150, R.layout.view_widget_5x2, R.layout.view_widget_4x2},
                {200, R.layout.view_widget_5x2_hl, R.layout.view_widget_4x2_hl},
                {230, R.layout.view_widget_5x2_s8, R.layout.view_widget_4x2_s8},
                {280, R.layout.view_widget_5x2_note8, R.layout.view_widget_4x2_note8}};
        for (int[] h : heights) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h[0]);
            // Only the 5x2 receives the options, for widget id 1. The 4x2 has to pick the same
            // height band from what that call stored, since getLayoutId takes no options.
            wide.onAppWidgetOptionsChanged(context, AppWidgetManager.getInstance(context), 1, options);
            assertEquals("5x2 at " + h[0], h[1], wide.selectLayout(context));
            assertEquals("4x2 at " + h[0], h[2], narrow.getLayoutId(context));
        }
    }

    private List<String> row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // apply with a null parent inflates the row's RemoteViews on their own, so the row's texts
        // can be read.
        return texts(factory.getViewAt(position).apply(context, null));
    }

    /** What a row of the hourly list shows for hour i: its time at the place and its temperature. */
    private static List<String> hourRow(WeatherEntity weather, int i) {
        DataHour hour = weather.getHourly().getData().get(i);
        // The place's offset is in hours and is read as a float, so half hours work, then turned
        // into milliseconds: "-4" gives -14,400,000 and "5.5" gives 19,800,000.
        int offset = (int) (Float.parseFloat(weather.getOffset()) * 3600000);
        // Hour times are in seconds, hence the * 1000L. The temperature here is converted without
        // the whole-degree rounding that celsius() does first.
        return List.of(DateHelper.formatWithPattern(hour.getTime() * 1000L, offset, "HH:mm"),
                String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
    }

    /** What a row of the daily list shows for day i: weekday, high and low. */
    private static List<String> dayRow(WeatherEntity weather, int i) {
        DataDay day = weather.getDaily().getData().get(i);
        // The weekday label is formatted in the place's time zone with the short pattern "EEE".
        // High and low are converted and rounded like the hour's temperature.
        return List.of(WeatherUtils.formatDayLabel(day.getTime() * 1000L, weather.getTimezone(), "EEE"),
                String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))),
                String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));
    }

    @Test
    public void aRowTapPagesTheListByFiveWrapsAtTheEndAndShortDataShowsWhatThereIs() throws Exception {
        place(NY, 40.7128, -74.006);
        String key = cache(40.7128, -74.006);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, key);
        // No widget is created for id 7; the factories and the tap intent name it only through
        // EXTRA_APPWIDGET_ID.
        Intent list = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsService.RemoteViewsFactory hours = Robolectric.buildService(WidgetHourlyService.class).create().get().onGetViewFactory(list);
        hours.onCreate();
        assertEquals(hourRow(weather, 0), row(hours, 0));
        // A tap on a row sends the list's template to the provider; the host then asks the factory again.
        Intent tap = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
                .putExtra("com.zentara.todays.weather.forecast.radarWIDGET_ACTION", "com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT");
        // A new provider instance handles each tap, so the page must be kept outside the provider
        // object. onDataSetChanged makes the factory read the page again.
        new WidgetProvider_4x4().onReceive(context, tap);
        hours.onDataSetChanged();
        assertEquals(hourRow(weather, 5), row(hours, 0));
        // Taps until the number of taps equals the number of five-hour pages, so the last tap
        // wraps. With 48 hours the loop runs for pages 2 to 10, ten taps in all: the ninth starts
        // the list at hour 45 and the tenth brings it back to hour 0.
        for (int page = 2; page * 5 < weather.getHourly().getData().size() + 5; page++) {
            new WidgetProvider_4x4().onReceive(context, tap);
            hours.onDataSetChanged();
        }
        assertEquals(hourRow(weather, 0), row(hours, 0));

        // Five hours and five days: the rows with data are drawn from the first.
        weather.getHourly().getData().subList(5, weather.getHourly().getData().size()).clear();
        weather.getDaily().getData().subList(5, weather.getDaily().getData().size()).clear();
        ApplicationModules.getInstants().saveWeatherData(context, key, weather);
        // Waits until the stored copy has five hours. The factory, back on page 0 after the wrap,
        // then shows hour 0.
        Await.until(() -> ApplicationModules.getInstants().getWeatherData(context, key).getHourly().getData().size() == 5);
        hours.onDataSetChanged();
        assertEquals(hourRow(weather, 0), row(hours, 0));
        RemoteViewsService.RemoteViewsFactory days = Robolectric.buildService(WidgetDailyService.class).create().get().onGetViewFactory(list);
        days.onCreate();
        assertEquals(dayRow(weather, 0), row(days, 0));
    }

    private Intent action(int id, String action) {
        // The action string is the prefix joined directly to the name, e.g. "WIDGET_NEXT" gives
        // "com.zentara.todays.weather.forecast.radarWIDGET_NEXT".
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("com.zentara.todays.weather.forecast.radarWIDGET_ACTION", "com.zentara.todays.weather.forecast.radar" + action);
    }

    @Test
    public void offlineOrFailingFetchesAreNotRepeatedAndAPlaceWithoutCoordinatesIsSteppedOver() throws Exception {
        place(NY, 40.7128, -74.006);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The online NetworkInfo is kept before going offline so it can be put back for the second
        // part of the test.
        NetworkInfo online = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        int trans = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_empty);
        Await.until(() -> widgets.getViewFor(trans).findViewById(R.id.tv_address_widget) != null);
        // Offline, the Trans widget shows "--" for the address, and no service start is queued, so
        // no fetch is asked for.
        assertEquals("--", ((TextView) widgets.getViewFor(trans).findViewById(R.id.tv_address_widget)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The forecast server fails: the place is marked, the widget redrawn without a new request.
        network.setActiveNetworkInfo(online);
        onlyProvider(WidgetProvider_4x1.class);
        // Stopping StandInServer makes WidgetService's fetch fail. The finally block starts it
        // again for the later tests.
        StandInServer.stop();
        try {
            int id = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_empty);
            // peek leaves the start queued for runWidgetService to take.
            Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            runWidgetService();
            Await.until(() -> WidgetPrefs.fetchingAddressKeys.contains("40.7128,-74.006"));
            // The failed place's key is now marked in fetchingAddressKeys, the spinner is hidden,
            // and no new service start follows the redraw.
            Await.until(() -> widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.GONE);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            // The current place, not yet located, comes first: previous and next step over it.
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
            PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
            // Each row is an action and the position expected after it, applied in turn to the
            // same widget.
            for (String[] step : new String[][]{{"WIDGET_PREVIOUS", "1"}, {"WIDGET_PREVIOUS", "0"}, {"WIDGET_NEXT", "1"}}) {
                new WidgetProvider_4x1().onReceive(context, action(id, step[0]));
                assertEquals(step[0], Integer.parseInt(step[1]), WidgetPrefs.loadWidgetAddressPosition(context, id));
            }
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void widgetServiceStopsOnceTheRefreshIsDoneAndEndsOneWhosePlaceWasRemoved() throws Exception {
        place(NY, 40.7128, -74.006);
        onlyProvider(WidgetProvider_4x1.class);
        int id = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        Await.until(() -> widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) ;
        tap(id, R.id.iv_refresh_widget);
        // The service is kept so the test can check that it calls stopSelf once its work ends.
        android.app.Service service = Robolectric.buildService(WidgetService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        Await.until(() -> shadowOf(service).isStoppedBySelf());
        // By the time the service stops, the widget's loading mark has been cleared.
        assertFalse("the fetch is in when the service stops", WidgetPrefs.isLoading(id));

        // The place is removed before the service gets to the refresh: the spinner still ends.
        while (app.getNextStartedService() != null) ;
        tap(id, R.id.iv_refresh_widget);
        assertTrue(WidgetPrefs.isLoading(id));
        // Removes place 0, NY, before the service runs, so the refresh it was asked for has no
        // place to fetch.
        Preference.removeDataBase(context, 0);
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
        runWidgetService();
        Await.until(() -> !WidgetPrefs.isLoading(id));
    }
}
