/*
 * Checks how NotificationService builds the ongoing notification from cached weather, with the
 * service's handler called directly and no server started in this class. The entity is parsed from
 * inline JSON and stored with the current time as its update time, so the service should display
 * it rather than fetch. The same cache is shown in Celsius and then in Fahrenheit. Then, with the
 * ongoing setting off, a notification posted by hand must be cancelled.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The ongoing notification's rules: a fresh cache is shown without a fetch, in the chosen unit. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Every notification is cancelled first, so a leftover one with id 1122 cannot end the wait
     * early. The wait also ends when the ongoing setting is off, and in that case null is returned
     * instead of the wait hanging.
     */
    private Notification show() throws Exception {
        manager.cancelAll();
        // onHandleIntent is called directly on the created service with a null intent, so the
        // service's own worker thread is not used.
        NotificationService service = Robolectric.buildIntentService(NotificationService.class).create().get();
        service.onHandleIntent(null);
        Await.until(() -> notifications.getNotification(1122) != null || !PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context));
        return notifications.getNotification(1122);
    }

    private String temperature(Notification n) {
        // The content view is a RemoteViews, so it is inflated against the application context to
        // read the text the user would see.
        return ((TextView) n.contentView.apply(context, null).findViewById(R.id.tv_temperature_second)).getText().toString();
    }

    @Test
    public void freshCacheInEachUnitWithNegativeIconLevelsAndOffCancels() throws Exception {
        NotificationServiceTest.onePlace(context);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        // The current temperature is 23°F; in the default Celsius unit (23 − 32) × 5 / 9 = −5,
        // which gives "-5°C" followed by the translated summary in parentheses.
        WeatherEntity weather = WeatherUtils.parseWeatherEntity("{\"timezone\":\"America/New_York\",\"offset\":-5,"
                + "\"currently\":{\"temperature\":23,\"summary\":\"Clear\",\"icon\":\"clear-day\"},\"hourly\":{\"data\":[]},\"daily\":{\"data\":[]}}");
        weather.setUpdatedTime(System.currentTimeMillis());
        // The key "40.7128,-74.006" matches the place saved by onePlace, so the service finds this
        // entity as that place's cache.
        ApplicationModules.getInstants().saveWeatherData(context, "40.7128,-74.006", weather);
        Await.until(() -> ApplicationModules.getInstants().getWeatherData(context, "40.7128,-74.006") != null);

        Notification n = show();
        assertEquals("-5°C (" + WeatherUtils.translateSummary("Clear", context) + ")", temperature(n));
        assertEquals(65, n.iconLevel);
        // The Fahrenheit setting is stored as the string "true", not as a boolean, and afterwards
        // the raw 23 is shown.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        n = show();
        assertEquals("23°F (" + WeatherUtils.translateSummary("Clear", context) + ")", temperature(n));
        assertEquals(23, n.iconLevel);

        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, context);
        // The notification is posted by hand first, so the assertion below shows that the handler
        // cancelled it, not that it never existed.
        manager.notify(1122, n);
        Robolectric.buildIntentService(NotificationService.class).create().get().onHandleIntent(null);
        Await.until(() -> notifications.getNotification(1122) == null);
        assertNull(notifications.getNotification(1122));
    }
}
