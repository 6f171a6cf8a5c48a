/*
 * Background service that takes the first saved address, gets its weather and shows it in a
 * WeatherNewsDialog, then stops itself once the dialog is dismissed. The weather comes from the
 * stored entry if that entry was updated within the last fifteen minutes, and otherwise from a
 * WeatherLoader that reports back through the WeatherCallback methods. Both paths reach onSuccess
 * as JSON, which parses, stamps, saves and shows the data. loadAd runs alongside, and its listener
 * hands the banner to the dialog whenever both exist. A missing address, an exception or a request
 * error ends in stopSelf.
 */
package com.zentara.todays.weather.forecast.radar.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.util.JsonHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.google.android.gms.ads.AdView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, WeatherCallback {
    /**
     * This is the service itself; onSuccess drops callbacks while it is null.
     */
    private Context context;
    private WeatherEntity weatherEntity;
    private AdView adView;
    private Address address;
    private WeatherNewsDialog newsDialog;
    private WeatherLoader weatherRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // Only the first address in the list is used, here and in the dialog's loadContent.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if(addressList != null && !addressList.isEmpty()){
            try{
                address = addressList.get(0);
                // The key has the form "lat,lng", for example "10.5,106.7". onSuccess and
                // WeatherNewsDialog.loadContent build it the same way, so all three read and write
                // the same stored entry.
                String locationKey = address.getGeometry().getLocation().getLat() + "," +
                        address.getGeometry().getLocation().getLng();
                this.weatherEntity = ApplicationModules.getInstants().getWeatherData(context, locationKey);

                // 900000 ms. An entry updated 10 minutes ago (600000 ms) counts as fresh; one
                // updated 16 minutes ago triggers a new request.
                long fifteenMinutes = 1000 * 60 * 15;
                if(this.weatherEntity != null &&
                        System.currentTimeMillis() - this.weatherEntity.getUpdatedTime() <= fifteenMinutes){
                    // Cached data is serialized back to JSON so it goes down the same onSuccess
                    // path as a network reply, which restamps updatedTime to now and saves it
                    // again.
                    String weatherData = new com.google.gson.Gson().toJson(weatherEntity);
                    onSuccess(RequestType.WEATHER_REQUEST, weatherData, "");
                }
                else {
                    weatherRequest = new WeatherLoader(RequestType.WEATHER_REQUEST, this);
                    weatherRequest.getWeatherData(address.getGeometry().getLocation().getLat(),
                            address.getGeometry().getLocation().getLng(), 0L);
                }
            }
            catch (Exception ex){
                ThrowableExtension.printStackTrace(ex);
                // Returning here also skips loadAd, because no dialog will be shown.
                stopSelf();
                return;
            }
            // With fresh cached data the dialog is already showing by this point, so the banner
            // can reach it only through onAdLoaded.
            loadAd();
        }
        else {
            stopSelf();
        }
    }

    private void showWeatherNews(WeatherEntity weatherData){
        DebugLog.loge("showWeatherNews");
        // This keeps a second dialog from being opened if another success arrives while one is
        // still on screen.
        if(newsDialog == null || !newsDialog.isShowing()) {
            newsDialog = new WeatherNewsDialog();
            newsDialog.weatherEntity = weatherData;
            newsDialog.show(context, this);
            // adView may still be null here; showAd ignores null, and the ad listener attaches the
            // banner later.
            newsDialog.showAd(adView);
        }
    }

    private void loadAd(){
        // Without ads enabled or a network connection no banner is created, and adView stays null
        // for the life of the service.
        if(AppConfig.SHOW_ADS && UtilsLib.isNetworkConnect(context)){
            adView = AdHelper.createWeatherNewsBanner(context, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if(adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if(newsDialog != null){
                            newsDialog.showAd(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if(newsDialog != null){
                        // With no ad, the background is sized with no extra height for the banner.
                        newsDialog.adjustBackgroundHeight(0);
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if(newsDialog != null){
            // Releasing the bindings drops the dialog's view references before the service stops.
            newsDialog.unbind();
            newsDialog = null;
        }
        // The service's lifetime is tied to the dialog: dismissing it for any reason ends the
        // service.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }


    @Override
    public void onSuccess(RequestType requestType, String json, String msg) {
        // Replies of another request type, or with an empty body, are ignored and leave the
        // service running.
        if(context ==  null || !requestType.equals(RequestType.WEATHER_REQUEST) ||
                json == null || json.isEmpty()) return;

        try {
            WeatherEntity weatherData = JsonHelper.fromJson(json, WeatherEntity.class);
            if (weatherData != null) {
                weatherData.setAddressFormatted(address.getFormatted_address());
                // The stamp set here is what the fifteen-minute freshness check in onCreate
                // compares against.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    String locationKey = address.getGeometry().getLocation().getLat() + "," +
                            address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstants().saveWeatherData(context, locationKey, weatherData);
                }

                // Widgets are refreshed on a separate thread so the main thread can go on to show
                // the dialog.
                new Thread(() -> {
                    WeatherUtils.updateAllWidgets(context);
                }).start();
            }
            // The save runs in the background, so the dialog is handed this parsed object.
            showWeatherNews(weatherData);
        }
        catch (Exception ex){
            ThrowableExtension.printStackTrace(ex);
            // Any failure while parsing, saving or showing stops the service without showing a
            // dialog.
            stopSelf();
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String textError) {
        stopSelf();
    }
}
