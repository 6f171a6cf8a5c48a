/*
 * Opens store pages and share targets for the app. Each open method tries a market: URI first and,
 * when no activity handles it, retries the same path as a Play Store web URL, ignoring any further
 * failure. openMoreApps reads the path that saveMoreAppsInfo stored. shareApp builds one targeted
 * ACTION_SEND intent per installed app matching a fixed keyword list and offers them together in a
 * single chooser.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class AppStoreHelper {
    /**
     * Stores the store path that openMoreApps appends after the market or web prefix, for example
     * a "developer?id=..." query.
     */
    public static void saveMoreAppsInfo(Context context, String params) {
        SharedPreference.setString(context, "MORE_APPS_INFO", params);
    }

    public static void openAppPage(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the activity start from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            intent.setData(Uri.parse("market://details?id=com.zentara.todays.weather.forecast.radar"));
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zentara.todays.weather.forecast.radar"));
                context.startActivity(intent);
            } catch (Exception ex) {
                // Quietly ignore.
            }
        }
    }

    public static void openMoreApps(Context context) {
        String storeParams = SharedPreference.getString(context, "MORE_APPS_INFO", "");

        // An unset or empty saved value falls back to a default developer query.
        if (storeParams.isEmpty()) {
            storeParams = "developer?id=ExampleDeveloper";
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            intent.setData(Uri.parse("market://" + storeParams));
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/" + storeParams));
                context.startActivity(intent);
            } catch (Exception ex) {
                // Quietly ignore.
            }
        }
    }

    public static void openProVersion(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            intent.setData(Uri.parse("market://details?id=com.zentara.todays.weather.forecast.radar.pro"));
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zentara.todays.weather.forecast.radar.pro"));
                context.startActivity(intent);
            } catch (Exception ex) {
                // Quietly ignore.
            }
        }
    }

    public static void shareApp(Context context) {
        if (context == null) {
            return;
        }

        List<Intent> targetedShareIntents = new ArrayList<>();

        // Keywords are matched as lowercase substrings of package or activity names, so one
        // keyword can fit several installed apps; only the first match for each keyword is kept.
        String[] apps = new String[] {
                "facebook",
                "twitter",
                "plus",
                "line",
                "zalo",
                "gmail"
        };

        for (String app : apps) {
            final Intent intent = createShareIntent(context, app);
            if (intent != null) {
                targetedShareIntents.add(intent);
            }
        }

        // With no matching app the method does nothing.
        if (!targetedShareIntents.isEmpty()) {
            try {
                // The first intent becomes the chooser's main target and is removed from the list
                // so it is not offered twice; the rest go in EXTRA_INITIAL_INTENTS. With matches
                // for twitter and gmail, twitter is the target and gmail the single extra.
                final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Add the rest of the intents
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));

                context.startActivity(chooserIntent);

            } catch (Exception e) {
                // Quietly ignore.
            }
        }
    }

    /**
     * Returns an ACTION_SEND intent pinned to the first activity whose package or class name
     * contains the keyword, or null when none does.
     */
    private static Intent createShareIntent(Context context, String app) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (app.equals("gmail")) {
            intent.setType("*/*");
        } else {
            intent.setType("text/plain");
        }

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);

        boolean pkgFound = false;

        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                if (resInfo.activityInfo.packageName.toLowerCase().contains(app) || resInfo.activityInfo.name.toLowerCase().contains(app)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    intent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.zentara.todays.weather.forecast.radar");
                    // setPackage restricts the intent to that one app, so the chooser shows it as
                    // its own entry.
                    intent.setPackage(resInfo.activityInfo.packageName);

                    pkgFound = true;
                    break;
                }
            }
        }

        return !pkgFound ? null : intent;
    }
}
