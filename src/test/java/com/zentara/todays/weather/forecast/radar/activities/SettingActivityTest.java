/*
 * Tests SettingActivity, the first-run setup screen, with StandInServer's IP-lookup city or a
 * direct lookup answer choosing the country defaults for the units. The first test reads the US
 * defaults, changes the wind unit and presses Done, checks every saved setting, then shows that a
 * later launch goes straight to MainActivity and forwards a widget extra. The second test sets the
 * system 24-hour and date formats, then feeds country codes to onSuccess and checks the
 * temperature, wind and precipitation defaults. The boolean preference store is cleared before
 * each test.
 */
package com.zentara.todays.weather.forecast.radar.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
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


import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // Restores the IP city that the second test changes to Berlin before the server stops.
        StandInServer.setIpCity("New York");
        StandInServer.stop();
    }

    @Before
    public void freshBooleanStore() throws Exception {
        Statics.freshBooleanStore();
    }

    @Test
    public void firstRunSavesTheSettingsOpensTheMainScreenAndLaterLaunchesGoStraightThere() throws Exception {
        StandInServer.setIpCity("New York");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        ToggleButton fahrenheit = setup.findViewById(R.id.tgTemperature_setting);
        TextView wind = setup.findViewById(R.id.tv_wind_speed_format);
        // The Fahrenheit toggle turns on only after the IP lookup for New York answers, so the
        // test waits on it before reading the wind label and the saved precipitation unit.
        Await.until(fahrenheit::isChecked);
        assertEquals("mph", wind.getText().toString());
        assertEquals("in", SharedPreference.getString(context, "PRECIPITATION_UNIT", ""));
        assertTrue(((ToggleButton) setup.findViewById(R.id.tg_format_time_setting)).isChecked());

        setup.findViewById(R.id.rl_wind_speed_format).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1, the second entry of the wind picker, is km/h; choosing it updates the label and
        // closes the picker.
        shadowOf(picker).clickOnItem(1);
        assertEquals("km/h", wind.getText().toString());
        assertFalse(picker.isShowing());

        // Done saves the choices as string "true" flags for remember, Fahrenheit and 12-hour time,
        // "Kmh" for wind, and the current-location and first-settings booleans. It then starts
        // MainActivity and finishes.
        setup.findViewById(R.id.tvDone).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        assertEquals("Kmh", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", context));

        // With KEY_FIRT_SETTINGS now set, a new launch skips the form: MainActivity receives the
        // widget's place plus KEY_HAS_WIDGET true, and the setup screen finishes at once.
        SettingActivity later = Robolectric.buildActivity(SettingActivity.class,
                new Intent(launch).putExtra("KEY_LOCATION_WIDGET", "Paris, France")).setup().get();
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Paris, France", main.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(main.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(later.isFinishing());
    }

    @Test
    public void theIpCountryAndTheSystemFormatsChooseTheDefaults() throws Exception {
        // Germany: neither list, so the lookup on resume changes nothing.
        StandInServer.setIpCity("Berlin");
        // The system formats are set before the screen is built, because its setup reads them:
        // 24-hour leaves the 12-hour toggle off, and yyyy-MM-dd is copied into DATE_FORMAT.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Settings.System.putString(context.getContentResolver(), "date_format", "yyyy-MM-dd");
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ToggleButton fahrenheit = setup.findViewById(R.id.tgTemperature_setting);
        assertFalse(((ToggleButton) setup.findViewById(R.id.tg_format_time_setting)).isChecked());
        assertEquals("yyyy-MM-dd", SharedPreference.getString(context, "DATE_FORMAT", ""));

        // onSuccess is called directly with an IP-lookup body, so each country code's effect can
        // be checked at once without the server.
        setup.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"DE\"}", null);
        assertFalse(fahrenheit.isChecked());
        assertEquals("Kmh", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));
        assertEquals("mm", SharedPreference.getString(context, "PRECIPITATION_UNIT", ""));
        // The United Kingdom is imperial for wind and rain but keeps °C; Palau is °F only.
        setup.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"GB\"}", null);
        assertFalse(fahrenheit.isChecked());
        assertEquals("Mph", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));
        assertEquals("in", SharedPreference.getString(context, "PRECIPITATION_UNIT", ""));
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        fahrenheit = again.findViewById(R.id.tgTemperature_setting);
        again.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"country_code\":\"PW\"}", null);
        // After GB saved Mph, Palau's answer writes Kmh again as well as turning on Fahrenheit, so
        // each lookup sets the wind unit itself.
        assertTrue(fahrenheit.isChecked());
        assertEquals("Kmh", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));

        // A system date format no pattern reproduces leaves DATE_FORMAT as it was.
        Settings.System.putString(context.getContentResolver(), "date_format", "yyyy MMMM");
        // initDateFormat is called again on the first screen to re-read the system value after the
        // change.
        setup.initDateFormat();
        assertEquals("yyyy-MM-dd", SharedPreference.getString(context, "DATE_FORMAT", ""));
    }
}
