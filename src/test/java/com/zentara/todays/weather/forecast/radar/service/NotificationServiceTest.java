/*
 * Follows the ongoing notification from its start to its cancellation, with StandInServer running
 * for the class. AlarmScheduler schedules an alarm; the test fires that alarm's saved intent into
 * AlarmOngoingNotification and takes the service start it records. With no cache yet, the handler
 * stores the fetched weather and posts notification 1122. The test reads that stored entity back
 * to compare temperature, address and tap target. Stopping through AlarmScheduler must remove both
 * the notification and the alarm.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.receiver.AlarmOngoingNotification;
import com.zentara.todays.weather.forecast.radar.util.AlarmScheduler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** New York, the one saved place; current location off. */
    public static void onePlace(Context context) {
        Address address = new Address();
        address.setFormatted_address("New York, NY, USA");
        address.setGeometry(new Geometry(new Location(40.7128, -74.006)));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        Preference.addDataBase(context, address);
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
    }

    @Test
    public void ongoingNotificationShowsTheFetchedWeatherAndIsCancelledWhenTurnedOff() throws Exception {
        onePlace(context);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        AlarmScheduler.startNotificationService(context);
        // The alarm's PendingIntent keeps the broadcast intent it wraps, and that intent is
        // delivered to the receiver by hand, just as the alarm would deliver it.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmOngoingNotification().onReceive(context, fired);
        // Robolectric only records the start request from the receiver, so the test builds the
        // service itself from that same intent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());

        // No cache yet: the service fetches from the stand-in, stores, then notifies.
        Robolectric.buildIntentService(NotificationService.class, start).create().get().onHandleIntent(start);
        Await.until(() -> notifications.getNotification(1122) != null);
        Notification n = notifications.getNotification(1122);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        WeatherEntity stored = ApplicationModules.getInstants().getWeatherData(context, "40.7128,-74.006");
        View view = n.contentView.apply(context, null);
        String temp = ((TextView) view.findViewById(R.id.tv_temperature_second)).getText().toString();
        // The displayed value must be the stored Fahrenheit value converted to whole degrees
        // Celsius, so it follows whatever the server returned; the actual text is the failure
        // message.
        assertTrue(temp, temp.startsWith(Math.round((stored.getCurrently().getTemperature() - 32) * 5 / 9) + "°C ("));
        assertEquals("New York, NY, USA", ((TextView) view.findViewById(R.id.tv_address_second)).getText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        AlarmScheduler.stopNotificationService(context);
        assertNull(notifications.getNotification(1122));
        assertNull(alarms.getNextScheduledAlarm());
    }
}
