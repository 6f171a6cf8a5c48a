package com.zentara.todays.weather.forecast.radar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.zentara.todays.weather.forecast.radar.receiver.LockScreenReceiver;

import java.util.List;

/**
 * The application: holds the Volley request queue and whether the main screen is visible, and
 * starts the widgets' clock and the lock screen's screen-on receiver.
 */
public class BaseApplication extends Application {
    /**
     * Set only in onCreate, so getInstance and isAppInForeground return or throw on null until the
     * application has been created.
     */
    private static BaseApplication instance;
    /**
     * Changes only through activityResumed and activityPaused, so it stays false until the first
     * resume.
     */
    private static boolean activityVisible;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The widgets' clocks move on with each minute tick while the process lives.
        WidgetPrefs.registerClockReceiver(this);
        // Screen-on reaches only receivers registered at run time: this one lives as long as the
        // process and starts or stops the lock screen as its setting says.
        registerReceiver(new LockScreenReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * The queue is built on first use, on the application context, so it is not tied to any single
     * activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Every request carries its tag, so RequestQueue.cancelAll(tag) can drop every pending request
     * that shares it.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * True while this app's process is the foreground one.
     */
    public static boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The answer is false when the process list is null or has no entry with this package
        // name.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(instance.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
