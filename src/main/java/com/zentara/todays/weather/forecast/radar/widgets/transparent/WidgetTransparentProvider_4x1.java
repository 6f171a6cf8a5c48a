/*
 * Drives a one-row transparent current-weather widget. updateAppWidget resolves the widget's saved
 * address, picks a layout by screen height, and starts a background fetch of weather for that
 * address's location key. When the fetch finishes, renderWeather fills in the location name,
 * summary, icon, temperatures and local time, requests a refresh when data is missing or stale,
 * sets the refresh icon state, and pushes the views. A missing address instead shows a not-found
 * view that links to settings. refreshWidget separately toggles only the refresh icon through a
 * partial update.
 */
package com.zentara.todays.weather.forecast.radar.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.activities.SettingActivity;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.zentara.todays.weather.forecast.radar.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {

    public Class getReceiverClass(){
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
         return 1;
    }

    /**
     * Checks run from tallest to smallest and the first match wins; if none match, the default 4x1
     * layout is used.
     */
    public  int getLayoutId(Context context){
        int layoutId = R.layout.view_widget_transparent_4x1;
        if(isAboveMaxHeight(context)){
            layoutId = R.layout.view_widget_transparent_4x1_note8;
        }else if(isAboveMinHeight(context)){
            layoutId = R.layout.view_widget_transparent_4x1_s8;
        }else if(shouldUseSmallLayout(context)){
            layoutId = R.layout.view_widget_transparent_4x1_hl;
        }
        return layoutId;
    }

    /**
     * Redraws only the refresh/loading icon state; the partial update leaves the other views as bound.
     */
    public void  refreshWidget(Context context,int appWidgetId){
        RemoteViews  view = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Exactly one of the static and animated refresh icons is visible, chosen by this widget's
        // loading flag.
        if(WidgetPrefs.isLoading(appWidgetId)) {
            view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else {
            view.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, view);
    }
    /**
     * Holds the last fetch started by this provider instance; it is replaced on each update even
     * for another widget id, so only a pending fetch for the same id can be cancelled.
     */
    private WeatherFetchTask weatherTask = null;
    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The address helper is created on the first update and then reused, including by the
        // fetch task.
        if(navigator==null)
            navigator= new WidgetAddressHelper();
        int addressPosition = WidgetPrefs.loadWidgetAddressPosition(context,appWidgetId);
        Address address=navigator.resolveAddress(context,addressPosition,appWidgetId);

        RemoteViews   views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // tv_widget_date is set from the device time zone before any data is fetched.
        views.setTextViewText(R.id.tv_widget_date,getDateHeader(context, TimeZone.getDefault().getID()));
        if(address==null){
            // Without an address no fetch is started, and the whole widget is replaced by the
            // not-found view.
            RemoteViews errView = buildNotFoundViews(context,appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId,errView);
        }else {
            String addressKey= WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // Only one fetch per widget; a newer update cancels the pending one so
            // stale data does not overwrite newer.
            if(weatherTask!=null && weatherTask.appWidgetId == appWidgetId){
                // cancel(true) on an AsyncTask keeps onPostExecute from running, so the cancelled
                // fetch never reaches renderWeather.
                weatherTask.cancel(true);
            }
            weatherTask =new WeatherFetchTask(context,appWidgetManager,appWidgetId,views,address,addressKey);
            // fetchWeather does not read the string argument; the location comes from addressKey.
            weatherTask.execute("");

        }
    }

    /**
     * An inner class, so the background step can use navigator and the result step can call
     * renderWeather; doInBackground runs off the main thread and onPostExecute runs on it.
     */
    private  class WeatherFetchTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context = null;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        /**
         * The views built in updateAppWidget, which already carry the date header, are filled in
         * after the fetch.
         */
        private RemoteViews views;
        private Address address;
        private String addressKey;
        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, RemoteViews views,Address address,String addressKey){
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address=address;
            this.addressKey=addressKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... param) {
            return fetchWeather(param);
        }

        protected WeatherEntity fetchWeather(String... param){
            return navigator.getWeatherData( context, addressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            applyWeather(data  );
        }

        protected void applyWeather(WeatherEntity data){
             renderWeather(context,appWidgetManager,appWidgetId,views,address,addressKey,data);
        }
    }

    /**
     * Binds fetched weather, or placeholders when data is null, into views and pushes them as a
     * full update; address must be non-null, since its name is read on both paths.
     */
    private void renderWeather(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId,RemoteViews  views,Address address,String addressKey,WeatherEntity data){
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        boolean autoRefresh=false;
        if(data!=null){
            int offset=0;
            try {
                // The data offset is in hours and is converted to milliseconds, but the branches
                // below replace it with the current offset of the matching zone, including
                // daylight saving; e.g. a zone with a raw offset of 3,600,000 ms during summer
                // time gets 7,200,000.
                offset = (int)((Float
                        .parseFloat(data.getOffset())*60f*60f*1000f));
                // The device zone is used for the device's own location; other locations use the
                // zone id from the data.
                if(address.isCurrentAddress){
                    int defaultOffset = TimeZone.getDefault().getRawOffset();
                    if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())){
                        defaultOffset+=TimeZone.getDefault().getDSTSavings();
                    }
                    if(offset!=defaultOffset)
                        offset = defaultOffset;

                }else {
                    String timeZone=data.getTimezone();
                    TimeZone timeZoneObj =  TimeZone.getTimeZone(timeZone);
                    int defaultOffset = timeZoneObj.getRawOffset();
                    if(timeZoneObj.inDaylightTime(Calendar.getInstance().getTime())){
                        defaultOffset+=timeZoneObj.getDSTSavings();
                    }
                    if(offset!=defaultOffset)
                        offset = defaultOffset;


                }
            }catch (Exception e ){
                // Any failure is logged, and offset keeps the last value assigned to it, which is
                // 0 if parsing failed.
                DebugLog.loge(e);
            }

            // The day header uses the data's time zone id.
            views.setTextViewText(R.id.tv_widget_day,getDateHeader(context, data.getTimezone()));
            views.setTextViewText(R.id.tv_summary,WeatherUtils.translateSummary(data.getCurrently().getSummary(),context ));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(data.getCurrently().getSummary(),data.getCurrently().getIcon()));

            if(temperatureUnit.equals("C")){
                // Values are treated as Fahrenheit, rounded, converted, then rounded again; e.g.
                // 71.6 rounds to 72, converts to 22.2 and shows as 22. The first daily entry
                // supplies max and min.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(data.getDaily().getData().get(0).getTemperatureMin())))));

            }else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(data.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(data.getDaily().getData().get(0).getTemperatureMin()))));

            }
            // In 12-hour mode the clock is split into hh:mm and a separate am/pm field; 24-hour
            // mode clears that field.
            if(timeFormat.equals("12h")){
                views.setTextViewText(R.id.tv_time,DateHelper.formatNow(offset,"hh:mm"));
                views.setTextViewText(R.id.tv_time_type,DateHelper.formatNow(offset,"a"));
            }else {
                views.setTextViewText(R.id.tv_time,DateHelper.formatNow(offset,"HH:mm"));
                views.setTextViewText(R.id.tv_time_type,"");
            }
            // refresh data older than 30 minutes
            if((System.currentTimeMillis()-data.getUpdatedTime())>=1800000L && UtilsLib.isNetworkConnect(context)){
                // A refresh is requested only with a network connection, and the views are still
                // bound with the current data.
                requestWidgetRefresh(context, address);
            }

        }else{
            // With no data, a refresh is requested unless addressKey is already listed in
            // WidgetPrefs.fetchingAddressKeys; autoRefresh records that one was just requested
            // here.
            if(!WidgetPrefs.fetchingAddressKeys.contains(addressKey) && UtilsLib.isNetworkConnect(context)) {
                requestWidgetRefresh(context, address);
                autoRefresh=true;
            }
            // The placeholders use the device clock, since no data offset is known.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary,"--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary,R.drawable.ic_cloudy_max);
            if(timeFormat.equals("12h")){
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a") );
            }else {
                views.setTextViewText(R.id.tv_time,UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type,"");
            }
        }
        views.setOnClickPendingIntent(R.id.iv_refresh_widget,
                createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH"));

        // The animated icon gets its own pending intent, with a fixed request code and a different
        // action from the refresh icon's.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11,"fake"));

        if(WidgetPrefs.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget,View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,View.VISIBLE);
        }else {
            views.setViewVisibility(R.id.iv_refresh_widget,View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,View.GONE);
        }
        // This check runs after the loading check, so a refresh just requested here shows the
        // animated icon even if isLoading returned false.
        if( autoRefresh){
            views.setViewVisibility(R.id.iv_refresh_widget,View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation,View.VISIBLE);
        }
        Intent intent = new Intent(context,SettingActivity.class);
        // Setting the action to the widget id keeps each widget's intent distinct, so with request
        // code 0 and FLAG_UPDATE_CURRENT, different widgets do not share one PendingIntent or
        // overwrite each other's location extra.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET",address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts SettingActivity in a cleared task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget,pendingIntent);
        // A full update replaces every view of the widget, unlike the merging partial update in
        // refreshWidget.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds placeholder views with the location-not-found label and the device time; its settings
     * intent carries the widget id instead of a location name and omits CLEAR_TASK.
     */
    public RemoteViews buildNotFoundViews(Context context,int appWidgetId){
        RemoteViews   view = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        view.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        view.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        view.setTextViewText(R.id.tv_summary,"--");
        view.setTextViewText(R.id.tv_temp, "--");
        view.setTextViewText(R.id.tv_temp_max, "--");
        view.setTextViewText(R.id.tv_temp_min, "--");
        view.setImageViewResource(R.id.iv_summary,R.drawable.ic_cloudy_max);
        if(timeFormat.equals("12h")){
            view.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            view.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a") );
        }else {
            view.setTextViewText(R.id.tv_time,UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            view.setTextViewText(R.id.tv_time_type,"");
        }

        Intent intent = new Intent(context,SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId",appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(com.zentara.todays.weather.forecast.radar.R.id.rl_widget,pendingIntent);
        return view;
    }


}
