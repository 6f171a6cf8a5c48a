/*
 * Requests this app's more-apps data and acts as its own ResultCallback: on success the "moreapp"
 * string from the JSON body is stored through AppStoreHelper, while failures and bad JSON are only
 * logged. isCache is false, so overlapping fetches do not cancel each other.
 */
package com.zentara.todays.weather.forecast.radar.network;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.util.AppStoreHelper;
import com.utility.DebugLog;

import org.json.JSONObject;

public class MoreAppsFetcher implements ResultCallback {
    private Context context;

    public MoreAppsFetcher(Context context) {
        this.context = context;
    }

    public void fetchMoreApps() {
        if (context != null) {
            String url = "http://linkapp.example/moreapp.php?app_id=YOUR_APP_ID";
            HttpRequester requester = new HttpRequester();
            requester.sendRequestWithContext(context, url,
                    "com.zentara.todays.weather.forecast.radarMORE_APPS_API", false, this);
        }
    }

    @Override
    public void onResult(boolean isSuccess, Object data) {
        if (context != null) {
            if (isSuccess) {
                try {
                    // A missing "moreapp" field or a body that is not JSON throws a JSONException,
                    // which the catch below logs.
                    JSONObject json = new JSONObject(String.valueOf(data));
                    String moreAppsInfo = json.getString("moreapp");
                    DebugLog.loge(moreAppsInfo);
                    AppStoreHelper.saveMoreAppsInfo(context, moreAppsInfo);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            } else {
                DebugLog.loge(data);
            }
        }
    }
}
