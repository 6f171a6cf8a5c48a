/*
 * Keeps the stored widget height for each row count and answers size questions from it, so
 * subclasses can pick layouts and fonts. onAppWidgetOptionsChanged saves the maximum height under
 * a key for the subclass's row count and sets one shared large-resolution flag;
 * shouldUseSmallLayout, isAboveMinHeight and isAboveMaxHeight later compare that saved height
 * against their own thresholds. onUpdate refreshes the address count and unit fields, then hands
 * each widget id to the subclass. onReceive handles button broadcasts built by createActionIntent:
 * next and previous address, refresh through WidgetService, and next page of the hourly and daily
 * lists.
 */
package com.zentara.todays.weather.forecast.radar.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.service.WidgetService;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.zentara.todays.weather.forecast.radar.widgets.hourly.WidgetDailyService;
import com.zentara.todays.weather.forecast.radar.widgets.hourly.WidgetHourlyService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Subclasses supply the row count, receiver class, per-widget drawing and post-refresh redraw; the
 * helpers here read only shared preferences and the fields below.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Holds "C" or "F", set only by refreshUnitSettings; it keeps "C" until onUpdate has run.
     */
    protected String temperatureUnit = "C";
    /**
     * Holds "12h" or "24h", set together with temperatureUnit by refreshUnitSettings.
     */
    protected String timeFormat = "12h";

    /**
     * Created lazily in onReceive the first time a non-empty widget action arrives, then reused by
     * that provider instance.
     */
    protected WidgetAddressHelper navigator;
    /**
     * Size of the address list, read at the start of each onUpdate; it stays 0 before the first
     * update.
     */
    protected int addressCount = 0;


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // The options are read as boxed objects and unboxed; width is only logged, while height
        // drives everything below.
        int maxWidth = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Each row count writes its own preference key, so providers of different heights keep
        // separate values, but the large-resolution flag is a single setting, so the last provider
        // to report wins. Example for one row: a height of 110 is stored and, being at least 100,
        // sets the flag to true. Row counts outside 1 to 4 store nothing and leave the flag as it
        // was. These thresholds match isAboveMinHeight.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100)
                WidgetPrefs.setLargeResolution(context, true);
            else
                WidgetPrefs.setLargeResolution(context, false);
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224)
                WidgetPrefs.setLargeResolution(context, true);
            else
                WidgetPrefs.setLargeResolution(context, false);
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345)
                WidgetPrefs.setLargeResolution(context, true);
            else
                WidgetPrefs.setLargeResolution(context, false);
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468)
                WidgetPrefs.setLargeResolution(context, true);
            else
                WidgetPrefs.setLargeResolution(context, false);
        }

        // Redraws every widget so a changed height or flag is reflected at once.
        WeatherUtils.updateAllWidgets(context);
        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");
    }


    /**
     * Returns true when the stored height reaches the lowest threshold for the row count (89, 198,
     * 308 or 417), and for one or two rows also whenever the device model name starts with the
     * given prefix. The preference default of 1 keeps it false until a height has been reported.
     * Example: two rows with a stored 200 gives true, since 200 is at least 198.
     */
    protected boolean shouldUseSmallLayout(Context context) {
        boolean useMinLayout = false;
        String modelName = android.os.Build.MODEL;
        if (getRowCount() == 1) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            if (currentHeight >= 89 || modelName.startsWith("SM-G950F"))
                useMinLayout = true;
            else
                useMinLayout = false;
        } else if (getRowCount() == 2) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            if (currentHeight >= 198 || modelName.startsWith("SM-G950F"))
                useMinLayout = true;
            else
                useMinLayout = false;
        } else if (getRowCount() == 3) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            if (currentHeight >= 308)
                useMinLayout = true;
            else
                useMinLayout = false;
        } else if (getRowCount() == 4) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            if (currentHeight >= 417)
                useMinLayout = true;
            else
                useMinLayout = false;
        }
        return useMinLayout;
    }


    /**
     * Uses the same thresholds as the large-resolution flag (100, 224, 345, 468), so the two agree
     * for the provider that last reported its size. Unknown row counts and the default height of 1
     * both give false.
     */
    protected boolean isAboveMinHeight(Context context) {
        boolean useMinLayout = true;
        if (getRowCount() == 1) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            if (currentHeight >= 100)
                useMinLayout = true;
            else
                useMinLayout = false;
        } else if (getRowCount() == 2) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            if (currentHeight >= 224)
                useMinLayout = true;
            else
                useMinLayout = false;
        } else if (getRowCount() == 3) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            if (currentHeight >= 345)
                useMinLayout = true;
            else
                useMinLayout = false;
        } else if (getRowCount() == 4) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            if (currentHeight >= 468)
                useMinLayout = true;
            else
                useMinLayout = false;
        } else {
            useMinLayout = false;
        }
        return useMinLayout;
    }


    /**
     * Thresholds are 125, 270, 415 and 560; for three rows, 375 + 40 makes 415, so a stored 400
     * gives false. For each row count the three checks rise in order, so a height that passes this
     * one also passes isAboveMinHeight and shouldUseSmallLayout.
     */
    protected boolean isAboveMaxHeight(Context context) {
        boolean isMaxHeight = true;
        if (getRowCount() == 1) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            if (currentHeight >= 125)
                isMaxHeight = true;
            else
                isMaxHeight = false;
        } else if (getRowCount() == 2) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            if (currentHeight >= 270)
                isMaxHeight = true;
            else
                isMaxHeight = false;
        } else if (getRowCount() == 3) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            if (currentHeight >= 375 + 40)
                isMaxHeight = true;
            else
                isMaxHeight = false;
        } else if (getRowCount() == 4) {
            int currentHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            if (currentHeight >= 500 + 60)
                isMaxHeight = true;
            else
                isMaxHeight = false;
        } else {
            isMaxHeight = false;
        }
        return isMaxHeight;
    }


    /**
     * Formats the current time with the caller's pattern through DateHelper, and puts the short
     * weekday name and a comma in front unless the formatted text already begins with that name. A
     * pattern with no weekday thus gains one, while a pattern that starts with the weekday is not
     * doubled.
     */
    protected String getDateHeader(Context context, String pattern) {
        StringBuilder stringBuilder = new StringBuilder();
        String currentDayStr = WeatherUtils.formatTime(System.currentTimeMillis(), "EEE");
        String currentDates = DateHelper.formatDateInZone(context, System.currentTimeMillis(), pattern);
        if (!currentDates.startsWith(currentDayStr)) {
            stringBuilder.append(currentDayStr);
            stringBuilder.append(", ");
        }
        stringBuilder.append(currentDates);
        return stringBuilder.toString().trim();
    }


    /**
     * The value is taken as miles per hour; the WIND_SPEED_UNIT preference, defaulting to the Kmh
     * name, picks the conversion, and the result is rounded to a whole number before the unit
     * label is added. A stored unit matching none of the four names falls to the last branch: 12.6
     * is rounded to 13 with no conversion and gets the distance_mi label.
     */
    protected String formatWindSpeed(Context context, double value) {
        StringBuilder stringBuilder = new StringBuilder();

        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(value)))).append(" ").append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(value)))).append(" ").append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(value)))).append(" ").append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(value)))).append(" ").append(context.getString(R.string.distance_fts));
        } else {
            stringBuilder.append(String.valueOf(Math.round(value))).append(" ").append(context.getString(R.string.distance_mi));
        }
        return stringBuilder.toString().trim();
    }


    /**
     * The icon code picks the resource, but a summary text containing "Humid" (matched
     * case-sensitively) overrides it with the humidity drawable.
     */
    protected int getWeatherIcon(String dailyIconText, String weatherIcon) {
        int icIconRes = WeatherUtils.getWeatherIconResource(weatherIcon);
        if (dailyIconText.contains("Humid")) {
            icIconRes = R.drawable.humidity;
        }
        return icIconRes;
    }


    /**
     * addressCount and the unit fields are refreshed before the loop so each updateAppWidget call
     * reads current values. An exception in one widget is printed and the loop moves on to the
     * rest.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        addressCount = ApplicationModules.getAddressList(context).size();
        refreshUnitSettings(context);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks; after it, only intents whose extras carry the widget-action key lead to
        // anything further here.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String widgetAction = "";
            // Stays -1 when the intent carries no widget id, and that value is then passed on to
            // the handlers below.
            int appWidgetId = -1;

            // The key is the package name joined to "WIDGET_ACTION" with no dot, the same key
            // createActionIntent writes.
            if (bundle.containsKey("com.zentara.todays.weather.forecast.radarWIDGET_ACTION"))
                widgetAction = String.valueOf(bundle.getString("com.zentara.todays.weather.forecast.radarWIDGET_ACTION", ""));

            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);


            if (!widgetAction.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + widgetAction);

                if (navigator == null)
                    navigator = new WidgetAddressHelper();

                // Each action is matched exactly and in a separate if; the hourly and daily action
                // strings contain a dot before "WIDGET_" that the next, previous and refresh
                // strings lack, so senders must pass exactly these texts.
                if (widgetAction.equals("com.zentara.todays.weather.forecast.radarWIDGET_NEXT"))
                    navigator.showNextAddress(context, appWidgetId, getReceiverClass());

                if (widgetAction.equals("com.zentara.todays.weather.forecast.radarWIDGET_PREVIOUS"))
                    navigator.showPreviousAddress(context, appWidgetId, getReceiverClass());

                if (widgetAction.equals("com.zentara.todays.weather.forecast.radarWIDGET_REFRESH")) {
                    // With no network the user gets a toast and nothing else changes, not even the
                    // shared fetching set.
                    if (!UtilsLib.isNetworkConnect(context)) {
                        UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                        return;
                    }

                    // The saved id is either "CURRENT_ADDRESS" or a location key, the two forms
                    // findAddress resolves; any pending-fetch entry for it is cleared before the
                    // new request.
                    String address_id = WidgetPrefs.loadWidgetAddressId(context, appWidgetId);
                    if (WidgetPrefs.fetchingAddressKeys.contains(address_id))
                        WidgetPrefs.fetchingAddressKeys.remove(address_id);

                    DebugLog.loge("address_id: " + address_id);
                    Address address = findAddress(context, address_id);
                    // An id that matches no address ends the refresh quietly, with no loading mark
                    // set.
                    if (address == null)
                        return;

                    if (UtilsLib.isNetworkConnect(context)) {
                        // The loading mark is stored before the service starts and before
                        // refreshWidget runs, so the subclass redraw happens with the mark already
                        // set.
                        WidgetPrefs.setLoadingAddress(appWidgetId, address_id);

                        requestWidgetRefresh(context, address);
                        refreshWidget(context, appWidgetId);
                    }
                }

                if (widgetAction.equals("com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT")) {
                    // The hourly-next and daily-next actions only record the widget id as a string
                    // in a shared set, then make the widget's lists reload; the list factories turn
                    // the mark into the next page.
                    WidgetPrefs.hourlyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }

                if (widgetAction.equals("com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT")) {
                    WidgetPrefs.dailyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }
            }
        }
    }


    /**
     * Each list intent gets its own URI form as data; Intent.filterEquals ignores extras, so
     * without this the launcher would treat the intents for different widgets as equal and reuse
     * one list factory for all of them. The empty layout appears while a list has no rows.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews remoteViews, int appWidgetId) {
        // daily forecast list
        Intent dailyListIntent = new Intent(context, WidgetDailyService.class);
        dailyListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dailyListIntent.setData(Uri.parse(dailyListIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, dailyListIntent);
        remoteViews.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        // hourly forecast list
        Intent hourlyListIntent = new Intent(context, WidgetHourlyService.class);
        hourlyListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyListIntent.setData(Uri.parse(hourlyListIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, hourlyListIntent);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }


    /**
     * Called by onUpdate before any widget is drawn, so subclasses read units that match the
     * current preferences.
     */
    protected void refreshUnitSettings(Context context) {
        if (WeatherUtils.is12HourFormat(context))
            timeFormat = "12h";
        else
            timeFormat = "24h";

        if (WeatherUtils.isFahrenheitUnit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }


    /**
     * The broadcast targets the runtime subclass, whose onReceive reads the action extra.
     * Appending the widget id to the intent action makes each widget and action pair distinct:
     * with request code 0 and FLAG_UPDATE_CURRENT, otherwise equal intents would share one
     * PendingIntent and every widget's button would carry the latest widget id. Example: widget
     * 7's next button gets an action ending in "WIDGET_NEXT7".
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String widgetAction) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.zentara.todays.weather.forecast.radarWIDGET_ACTION", widgetAction);
        intent.setAction(widgetAction + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * The service always receives a key built from the address coordinates, even when the widget
     * follows "CURRENT_ADDRESS". If the coordinates cannot be read, the error is logged and no
     * service is started.
     */
    protected void requestWidgetRefresh(Context context, Address address) {
        try {
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.zentara.todays.weather.forecast.radarWIDGET_REFRESH", "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
            WidgetService.startWidgetService(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * "CURRENT_ADDRESS" in any letter case returns the current address. Otherwise the first list
     * entry whose "lat,lng" key matches is returned. Entries that throw, such as one without
     * coordinates, are skipped. Returns null when nothing matches or on any error, including a null address_id.
     */
    protected Address findAddress(Context context, String address_id) {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            if (address_id.equalsIgnoreCase("CURRENT_ADDRESS"))
                return ApplicationModules.getCurrentAddress(context);

            for (int i = 0; i < addressList.size(); i++) {
                try {
                    if (WeatherUtils.buildLocationKey(addressList.get(i).getGeometry().getLocation().getLat(), addressList.get(i).getGeometry().getLocation().getLng()).equals(address_id)) {
                        return addressList.get(i);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }


    /**
     * Passed to WidgetAddressHelper when the next and previous buttons change the widget's
     * address.
     */
    public abstract Class getReceiverClass();

    /**
     * Selects which stored height key and which thresholds the size checks use; any value other
     * than 1 to 4 makes all three checks return false.
     */
    public abstract int getRowCount();

    /**
     * Called right after a refresh request has been sent to WidgetService, for the widget whose
     * button was pressed.
     */
    public abstract void refreshWidget(Context context, int appWidgetId);

    /**
     * Called once per id from onUpdate, after the unit fields are refreshed; exceptions thrown
     * here are caught there so other widgets still update.
     */
    public abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);
}
