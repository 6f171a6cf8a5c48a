package com.zentara.todays.weather.forecast.radar;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for work on real threads (Volley, AsyncTask, Rx io) whose results reach the paused main looper.
 */
public final class Await {
    public static void until(Callable<Boolean> done) throws Exception {
        // Gives up after 15 seconds of wall time; each round idles the looper, checks, then sleeps
        // 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
