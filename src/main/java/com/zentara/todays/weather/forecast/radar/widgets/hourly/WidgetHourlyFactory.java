/*
 * Supplies the rows of an hourly-forecast widget list. It resolves the widget's saved address,
 * looks up weather data for that location, slices one page of hourly entries into items, and binds
 * each item to a row view. onCreate and onDataSetChanged both rebuild items through
 * loadHourlyItems, and getViewAt reads items together with the time offset, address name and
 * address id that loading stores. Units and clock format are read from preferences in the
 * constructor and again on every data change. pageIndex carries over between reloads, advances
 * when a next-page marker for this widget is found, and falls back to 0 when the address changes
 * or the page runs past the data.
 */
package com.zentara.todays.weather.forecast.radar.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;

import java.util.ArrayList;
import java.util.List;

public class WidgetHourlyFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private RemoteViews views;
    /**
     * Rebuilt by loadHourlyItems on each load; null entries are placeholders that getViewAt
     * renders as dashes.
     */
    private volatile List<HourlyItem> items = new ArrayList<>();
    /**
     * Starts as the id saved for this widget and is then replaced by the location key of the
     * resolved address; a change between loads resets pageIndex.
     */
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile int appWidgetId;
    /**
     * Milliseconds added when formatting row times, derived from the weather data's hour offset;
     * it keeps its previous value if that offset fails to parse.
     */
    private volatile int timeOffset=0;
    private volatile String temperatureUnit="C";
    private WidgetAddressHelper locationHelper;
    /**
     * Zero-based page of five hourly entries, advanced in onDataSetChanged.
     */
    private int pageIndex=0;
    private volatile String timeFormat ="12h";

    public WidgetHourlyFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId =   intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetPrefs.loadWidgetAddressId( this.context ,appWidgetId);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
        // other value selects 24-hour time; the unit below likewise defaults to Celsius.
        timeFormat= Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context))?"12h":"24h";

        temperatureUnit= Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))?"F":"C";
        locationHelper = new WidgetAddressHelper();
    }

    public void onCreate() {
        loadHourlyItems();
    }

    public void onDestroy() {

    }

    public int getCount() {
        // The row count is fixed at five regardless of how many items loaded; positions without an
        // item are handled in getViewAt.
        return 5;
    }

    public RemoteViews getViewAt(final int position) {
        // A fresh RemoteViews is built for each row, switching to the other layout when
        // WidgetPrefs reports a large resolution; the last one built is also what getLoadingView
        // returns.
        views = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        if(WidgetPrefs.isLargeResolution(context)){
            views = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
        }
        // Positions past the end of items keep the layout's own defaults but still get the click
        // intent below.
        if(position <= items.size()-1){
            HourlyItem hourlyItem = items.get(position);
            if (hourlyItem != null) {
                views.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(hourlyItem.icon));
                // Stored temperatures are treated as Fahrenheit and converted only for Celsius
                // display, e.g. 68.0 shows as 20.
                if(temperatureUnit.equals("C"))
                    views.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyItem.temperatureValue))));
                else
                    views.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourlyItem.temperatureValue)));
                if(timeFormat.equals("12h")){
                    // Times are epoch milliseconds shifted by timeOffset, so each row shows the
                    // location's local hour.
                    views.setTextViewText(R.id.tv_day_item_widget_hourly, DateHelper.formatWithPattern( hourlyItem.time,timeOffset,"hh:mm a"));
                }else  views.setTextViewText(R.id.tv_day_item_widget_hourly, DateHelper.formatWithPattern( hourlyItem.time,timeOffset,"HH:mm"));

            } else {
                views.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                views.setImageViewBitmap(R.id.iv_summary_item_widget_hourly,null);
                views.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }
        // Fill-in intent carries the address of this widget.
        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME",addressName);
        intent.putExtra("ADDRESS_ID",addressId);
        // The host merges this fill-in intent into the collection's click template, so tapping any
        // row passes this widget's address.
        views.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);
        return views;
    }
    private HourlyItem toHourlyItem(DataHour dataItem) {
        HourlyItem item = new HourlyItem();
        item.icon = dataItem.getIcon();
        // Hourly times arrive in seconds; multiplying by 1000 gives the milliseconds that
        // getViewAt passes to DateHelper.
        item.time = dataItem.getTime() * 1000L;
        item.temperature = dataItem.getTemperature();
        item.temperatureValue = dataItem.getTemperature();
        return item;

    }

    private void loadHourlyItems() {
        int addressPosition = WidgetPrefs.loadWidgetAddressPosition(context,appWidgetId);
        Address address=locationHelper.resolveAddress(context,addressPosition,appWidgetId);
        // items is cleared first, so a failed lookup leaves only placeholders rather than the
        // previous page.
        items.clear();
        List<HourlyItem> hourlyItems = new ArrayList<>();
        if(address!=null) {
            String addressKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // The saved key is compared before it is overwritten, so moving to another location
            // restarts from the first page.
            if (!this.addressId.equals(addressKey)) {
                pageIndex = 0;
            }
            this.addressId = addressKey;

            String coordinates = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

            WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(context, coordinates);
            if (weatherEntity != null) {
                try {
                    // The offset is in hours, e.g. "-5" becomes -5 * 3,600,000 = -18,000,000 ms.
                    this.timeOffset = (int)((Float
                            .parseFloat(weatherEntity.getOffset())*60f*60f*1000f));
                }catch (NumberFormatException e ){

                }
                this.addressName=address.getFormatted_address();
                // Wraps to page 0 once a page would start at or past the end; e.g. with 48
                // entries, page 10 starts at 50 and wraps.
                if (((pageIndex-1)*5) >= weatherEntity.getHourly().getData().size() ||
                        ((pageIndex)*5) >= weatherEntity.getHourly().getData().size()) {
                    pageIndex = 0;
                }
                int from = (pageIndex)*5;
                int to = (pageIndex + 1)*5;
                // When the window reaches the end, from moves back to keep a full page; e.g. with
                // 48 entries on page 9, to is 50, from becomes 45 - (50 - 47) = 42, and the loop
                // keeps indexes 42 to 46.
                if (to >= weatherEntity.getHourly().getData().size()) {
                    from  = Math.max(0, from - (to - (weatherEntity.getHourly().getData().size() - 1)));
                }

                for (int i = from; i <= to; i++) {
                    // the last hourly entry is left out
                    if (i < weatherEntity.getHourly().getData().size() - 1) {
                        hourlyItems.add(toHourlyItem(weatherEntity.getHourly().getData().get(i)));
                    }
                }
            } else {
                fillPlaceholders();
            }
        }else {
            fillPlaceholders();
        }
        // On the placeholder paths the nulls were added straight into items, so hourlyItems is
        // empty here.
        items.addAll(hourlyItems);
    }

    /**
     * Adds null entries that getViewAt shows as dashes, and restarts paging at 0.
     */
    public void fillPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }

    }
    public void onDataSetChanged() {
        // Preferences are read again so that a unit or clock change applies on the next list
        // refresh.
        timeFormat= Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))?"12h":"24h";

        temperatureUnit= Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))?"F":"C";
        // A marker for this widget id in hourlyNextPageWidgetIds means "show next page"; removing it makes
        // each marker advance the page only once.
        if(WidgetPrefs.hourlyNextPageWidgetIds.contains(String.valueOf(appWidgetId))){
            WidgetPrefs.hourlyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadHourlyItems();
    }
    /**
     * Returns the most recently built row view, which is null until getViewAt first runs;
     * RemoteViewsFactory treats null as a request for the default loading view.
     */
    public RemoteViews getLoadingView() {
        return views;
    }
    public int getViewTypeCount() {
        return 1;
    }
    public long getItemId(int position) {
        // Ids are row positions, which stay stable because the row count is fixed.
        return position;
    }
    public boolean hasStableIds() {
        return true;
    }
}
