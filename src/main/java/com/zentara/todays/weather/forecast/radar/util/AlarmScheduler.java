/*
 * Schedules the app's background work through AlarmManager. It starts a service paired with a
 * 15-minute repeating broadcast for the ongoing notification, and sets three daily service alarms
 * near 6, 12 and 18 o'clock. Each alarm is identified by its request code and target class, so the
 * cancel methods rebuild PendingIntents with the same codes to remove them. Both scheduling entry
 * points cancel first, so calling them again replaces the alarms rather than adding more.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;

import com.zentara.todays.weather.forecast.radar.receiver.AlarmOngoingNotification;
import com.zentara.todays.weather.forecast.radar.service.AlarmService;
import com.zentara.todays.weather.forecast.radar.service.NotificationService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Calendar;
import java.util.Random;

public class AlarmScheduler {
    /**
     * Request code used by both schedule and cancel for the ongoing-notification broadcast;
     * scheduleAlarm's parameter of the same name hides it.
     */
    private static int requestCode = 102;

    public static void startNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        context.startService(intent);
        // The service starts once now, and from then on the repeating alarm keeps triggering
        // AlarmOngoingNotification.
        scheduleOngoingAlarm(context);
    }

    /**
     * Removes the notification with id 1122 and the repeating alarm; NotificationService itself is
     * not stopped here.
     */
    public static void stopNotificationService(Context context) {
        // cancel ongoing notification
        NotificationManagerCompat.from(context).cancel(1122);

        // cancel alarm
        cancelOngoingAlarm(context);
    }

    private static void cancelOngoingAlarm(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, AlarmOngoingNotification.class);
            // The PendingIntent must use the same request code and target as in
            // scheduleOngoingAlarm for cancel to match the scheduled alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(pi);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private static void scheduleOngoingAlarm(Context context) {
        cancelOngoingAlarm(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmOngoingNotification.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // The first trigger comes 15 minutes from now on the elapsed-time clock, which ignores
        // wall-clock changes and wakes the device; being inexact, deliveries may be shifted or
        // batched by the system.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pi);
    }

    public static void scheduleDailyAlarms(Context context) {
        cancelDailyAlarms(context);

        // Each slot gets a random offset of 0–4 minutes and 0–59 seconds, so hour 6 with 3 and 41
        // targets 06:03:41; the distinct codes 111–113 keep the three alarms from replacing each
        // other.
        scheduleAlarm(context, 111, 6, new Random().nextInt(5), new Random().nextInt(60));
        scheduleAlarm(context, 112, 12, new Random().nextInt(5), new Random().nextInt(60));
        scheduleAlarm(context, 113, 18, new Random().nextInt(5), new Random().nextInt(60));
    }

    public static void scheduleAlarm(Context context, int requestCode, int hour, int min, int sec) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The trigger time is today's, or tomorrow's when today's is already past, so the alarm
        // does not fire at once.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        // Example: for hour 6, minute 3, second 41 checked at 07:00, the time is already past, so
        // the first trigger moves to 06:03:41 the next day.
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        // Repeats once a day from the first trigger; with inexact repeating the actual firing time
        // can drift within the system's window.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    public static void cancelDailyAlarms(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Codes 111, 112 and 113 must match those in scheduleDailyAlarms, or the old daily alarms
        // stay scheduled.
        PendingIntent pi = PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
        pi = PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
        pi = PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }
}
