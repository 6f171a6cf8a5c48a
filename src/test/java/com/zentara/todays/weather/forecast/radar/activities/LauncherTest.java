/*
 * Checks that the package's launch intent targets SettingActivity, and that the screen built from
 * that same intent inflates its Done button and temperature toggle.
 */
package com.zentara.todays.weather.forecast.radar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zentara.todays.weather.forecast.radar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherIntentOpensTheSetupScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher activity. If the package has
        // no launcher entry it returns null, and the next line then fails with a
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.tvDone));
        assertNotNull(activity.findViewById(R.id.tgTemperature_setting));
    }
}
