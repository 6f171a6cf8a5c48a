package com.zentara.todays.weather.forecast.radar.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zentara.todays.weather.forecast.radar.R;

/**
 * The feedback prompt shown on leaving the app, and the feedback mail. The prompt asks the app to
 * exit through a flag that MainActivity polls.
 */
public class FeedbackUtils {
    private static final String PREFS_NAME = "FEEDBACK_PREFS";
    private static final String KEY_PROMPT_COUNT = "KEY_FEEDBACK_PROMPT_COUNT";
    /**
     * volatile, because a click handler writes this while MainActivity's polling reads it.
     */
    private static volatile boolean exitRequested = false;

    public static boolean isExitRequested() {
        return exitRequested;
    }

    public static void setExitRequested(boolean requested) {
        exitRequested = requested;
    }

    /**
     * Shows the prompt if it has been shown fewer than maxPrompts times. Both answers, sending
     * feedback or not, ask the app to exit. Returns whether the prompt was shown.
     */
    public static boolean showFeedbackPrompt(final Activity activity, int maxPrompts, final String email, String appName) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int count = prefs.getInt(KEY_PROMPT_COUNT, 0);
        // A maxPrompts of zero or less means the prompt never shows.
        if (count >= maxPrompts) {
            return false;
        }
        // The count goes up before the dialog appears, so a prompt counts even if it is never
        // answered.
        prefs.edit().putInt(KEY_PROMPT_COUNT, count + 1).apply();
        // Not cancelable, so only the two buttons close it, and both request exit.
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage(R.string.feedback_hint_str)
                .setCancelable(false)
                .setPositiveButton(R.string.lbl_feedback, (dialog, which) -> {
                    sendFeedbackMail(activity, email, activity.getString(R.string.feedback_mail_sub_str),
                            activity.getString(R.string.feedback_hint_str));
                    setExitRequested(true);
                })
                .setNegativeButton(R.string.lbl_no_thanks, (dialog, which) -> setExitRequested(true))
                .show();
        return true;
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles mailto.
     */
    public static void sendFeedbackMail(Context context, String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }
}
