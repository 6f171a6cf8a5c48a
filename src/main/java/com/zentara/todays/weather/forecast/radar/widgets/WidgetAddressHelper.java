/*
 * Maps a widget to one entry of the saved address list and moves it forward or back through that
 * list in a ring. The entry is stored per widget through WidgetPrefs as a location key plus a list
 * position. resolveAddress clamps a stored position into the list and writes it back.
 * showNextAddress and showPreviousAddress step the stored position, then broadcast an update to
 * every widget of the given provider, whose update path calls resolveAddress again to pick up the
 * new entry. getWeatherData reads cached weather for a location key.
 */
package com.zentara.todays.weather.forecast.radar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressHelper {
    public WeatherEntity getWeatherData(Context context, String addressKey) {
        // The key passed here is built with WeatherUtils.buildLocationKey, the same builder
        // getAddressKey uses, so lookups and stored keys share one format.
        return ApplicationModules.getInstants().getWeatherData(context, addressKey);
    }

    /**
     * The "lat,lng" key of an address; an address without coordinates, such as the current place
     * before it is located, gets an empty key.
     */
    private static String getAddressKey(Address address) {
        return address.getGeometry() == null ? "" : WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
    }

    public Address resolveAddress(Context context, int addressIndex, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // With no addresses the widget's entry is reset to an empty key at position 0, and null
        // tells the caller to show its empty layout.
        if (addresses.isEmpty()) {
            WidgetPrefs.saveWidgetAddress(context, widgetId, "", 0);
            return null;
        }
        // Clamps the position into range: with 3 addresses, -1 (what WidgetPrefs returns for a
        // widget with no entry) becomes 0 and 5 becomes 2.
        int index = addressIndex < 0 ? 0 : addressIndex;
        if (index >= addresses.size()) {
            index = addresses.size() - 1;
        }
        Address address = addresses.get(index);
        String addressKey = getAddressKey(address);
        // Writes the clamped position back, so later next and previous steps start from a valid
        // index.
        WidgetPrefs.saveWidgetAddress(context, widgetId, addressKey, index);
        return address;
    }

    public void showNextAddress(Context context, int widgetId, Class providerClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int currentPosition = WidgetPrefs.loadWidgetAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + currentPosition);
        if (!addresses.isEmpty()) {
            // Wraps around: with 3 addresses, position 2 goes to 0. A stored -1 takes the other
            // branch and lands on index 0.
            if (currentPosition >= addresses.size() - 1) {
                Address firstAddress = addresses.get(0);
                WidgetPrefs.saveWidgetAddress(context, widgetId, getAddressKey(firstAddress), 0);
            } else {
                Address nextAddress = addresses.get(currentPosition + 1);
                String nextAddressKey = getAddressKey(nextAddress);
                currentPosition++;
                WidgetPrefs.saveWidgetAddress(context, widgetId, nextAddressKey, currentPosition);
            }
        }
        // The broadcast is sent even when the list is empty, so the widgets redraw and fall back
        // to their empty layout.
        broadcastWidgetUpdate(context, providerClass);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetPrefs.loadWidgetAddressPosition(context, widgetId));
    }

    public void showPreviousAddress(Context context, int widgetId, Class providerClass) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int currentPosition = WidgetPrefs.loadWidgetAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + currentPosition);
        if (!addresses.isEmpty()) {
            // With 3 addresses, position 0, a missing entry (-1) or a stale position such as 5
            // after an address was removed all go to the last index, 2; position 2 goes to 1.
            if (currentPosition <= 0 || currentPosition > addresses.size() - 1) {
                Address lastAddress = addresses.get(addresses.size() - 1);
                WidgetPrefs.saveWidgetAddress(context, widgetId, getAddressKey(lastAddress), addresses.size() - 1);
            } else {
                Address prevAddress = addresses.get(currentPosition - 1);
                WidgetPrefs.saveWidgetAddress(context, widgetId, getAddressKey(prevAddress), currentPosition - 1);
            }
        }
        broadcastWidgetUpdate(context, providerClass);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetPrefs.loadWidgetAddressPosition(context, widgetId));
    }

    public void broadcastWidgetUpdate(Context context, Class providerClass) {
        Intent broadcastIntent = new Intent(context, providerClass);
        broadcastIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        // Sends APPWIDGET_UPDATE with the standard "appWidgetIds" extra only when at least one
        // widget of this provider is placed; otherwise nothing is sent.
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            broadcastIntent.putExtra("appWidgetIds", appWidgetIds);
            context.sendBroadcast(broadcastIntent);
        }
    }
}
