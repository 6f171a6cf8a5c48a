/*
 * Tests for the daily weather alarms under Robolectric. AlarmScheduler's alarms are read back from
 * the AlarmManager shadow through the HOUR_OF_DAY extra each one carries. One test replays the
 * noon alarm's intent in AlarmService by hand and checks the posted notification against the
 * weather the app stored, then checks that cancelling clears every alarm. The other moves the
 * default time zone to 20:xx and checks that each alarm falls at its own hour within the next day.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zentara.todays.weather.forecast.radar.Await;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.util.AlarmScheduler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// AlarmService reads the clock itself: instrumented, it sees Robolectric's clock, set to 12:02.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zentara.todays.weather.forecast.radar.service.AlarmService")
public class AlarmServiceTest {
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
    public void theNoonAlarmPostsTheStandInWeatherAndTurningOffCancelsTheAlarms() throws Exception {
        // Uses the same one-place setup as NotificationServiceTest, so the service has a place to
        // fetch weather for.
        NotificationServiceTest.onePlace(context);
        // The Fahrenheit flag is saved as the string "true", which puts °F in the notification
        // text.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        AlarmScheduler.scheduleDailyAlarms(context);
        List<Integer> hours = new ArrayList<>();
        Intent noon = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A missing HOUR_OF_DAY extra reads as -1. The checks below require exactly three
            // alarms, at 6, 12 and 18, and the noon one is kept for replay.
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            hours.add(i.getIntExtra("HOUR_OF_DAY", -1));
            if (i.getIntExtra("HOUR_OF_DAY", -1) == 12) noon = i;
        }
        assertTrue(hours.toString(), hours.containsAll(java.util.Arrays.asList(6, 12, 18)) && hours.size() == 3);

        // Calendar.getInstance keeps today's date and the current seconds, so the clock is set to
        // today at 12:02 in the default zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 2);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        // The service is created and its handler called directly on the noon intent, because no
        // system delivers alarms here.
        Robolectric.buildIntentService(AlarmService.class, noon).create().get().onHandleIntent(noon);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polled, because the notification with id 1100 may be posted after onHandleIntent
        // returns.
        Await.until(() -> notifications.getNotification(1100) != null);
        Notification n = notifications.getNotification(1100);
        WeatherEntity stored = ApplicationModules.getInstants().getWeatherData(context, "40.7128,-74.006");
        assertEquals("New York, NY, USA", shadowOf(n).getContentTitle().toString());
        // The expected figure is the stored current temperature rounded, so the check follows
        // whatever weather was fetched. For example, 71.6 must give text starting "72°F (".
        assertTrue(shadowOf(n).getContentText().toString().startsWith(Math.round(stored.getCurrently().getTemperature()) + "°F ("));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling must leave no alarm scheduled, not even one of the three.
        AlarmScheduler.cancelDailyAlarms(context);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void anEveningScheduleSetsEachDailyAlarmForItsNextHour() {
        // A zone where it is now between 20:00 and 21:00, after all three hours have passed.
        int offset = (20 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // The default zone is shared by the whole JVM, so it is kept here and restored in finally
        // to avoid leaking into later tests.
        TimeZone device = TimeZone.getDefault();
        // Take 07:xx UTC: the offset is (20 - 7 + 24) % 24 = 13, giving GMT+13 and 20:xx local
        // time. Offsets above 14 are written as hours behind UTC. For example, 22 becomes GMT-2,
        // which is still 20:xx locally.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            AlarmScheduler.scheduleDailyAlarms(context);
            long now = System.currentTimeMillis();
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                // At 20:xx, 6, 12 and 18 have all passed today, so each alarm must fire after now
                // but within a day, that is, tomorrow. Its local hour must equal its own extra.
                assertTrue(at.getTime().toString(), at.getTimeInMillis() > now && at.getTimeInMillis() < now + AlarmManager.INTERVAL_DAY);
                assertEquals(shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1), at.get(Calendar.HOUR_OF_DAY));
            }
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
