/*
 * Covers the drawer's unit settings dialog on MainActivity with one saved place. It first stores
 * the preferences the setup screen's Done leaves, including an ongoing notification. It then
 * switches the temperature to Fahrenheit and the pressure to hPa. Done must save both, redraw the
 * page's unit and the drawer's toggle, and start NotificationService. StandInServer runs for the
 * whole class.
 */
package com.zentara.todays.weather.forecast.radar.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.MainActivityTest;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.zentara.todays.weather.forecast.radar.service.NotificationService;
import com.zentara.todays.weather.forecast.radar.service.NotificationServiceTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnitSettingsDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void unitChangesAreSavedRedrawThePageAndTheDrawerAndRefreshTheOngoingNotification() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // As the setup screen's Done leaves them, with one saved place instead of the current location.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, context);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        NotificationServiceTest.onePlace(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView unit = MainActivityTest.page(main).findViewById(R.id.tvTypeTemperature);
        // The page must first show C, so the F checked at the end can only come from the dialog.
        Await.until(() -> unit.getText().toString().equals("C"));
        NavigationDrawerFragment.drawerView.findViewById(R.id.ll_unit_settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The unit dialog is picked out of every shown dialog by its tg_temperature view, and the
        // last match wins. If none matches, dialog stays null and the next click throws.
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.tg_temperature) != null) dialog = shown;
        }
        dialog.findViewById(R.id.tg_temperature).performClick();
        dialog.findViewById(R.id.rl_pressure_format).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2, the third pressure entry, is the one the dialog's label then shows as hPa.
        shadowOf(picker).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hPa", ((TextView) dialog.findViewById(R.id.tv_pressure_format)).getText().toString());
        while (app.getNextStartedService() != null) ;
        dialog.findViewById(R.id.btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saved where the pages read them; the weather page and the drawer redraw in the new unit.
        assertEquals("F", unit.getText().toString());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals("hPa", com.utility.SharedPreference.getString(context, "PRESSURE_UNIT", ""));
        assertTrue(((android.widget.ToggleButton) NavigationDrawerFragment.drawerView.findViewById(R.id.tgTemperature)).isChecked());
        assertEquals(NotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }
}
