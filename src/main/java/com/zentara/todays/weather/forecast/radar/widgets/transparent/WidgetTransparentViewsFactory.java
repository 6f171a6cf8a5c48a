/*
 * Supplies the rows of a widget's daily forecast list, five at a time. The widget id comes from
 * the launching intent, and onCreate and onDataSetChanged both call reloadData. reloadData
 * resolves the widget's address, reads cached weather by a "lat,lng" key and turns daily entries
 * into HourlyItem rows. A page counter selects the window of days. The provider advances it by
 * adding the widget id to WidgetPrefs.dailyNextPageWidgetIds, which onDataSetChanged consumes, and
 * it wraps back to 0 at the end of the data.
 */
package com.zentara.todays.weather.forecast.radar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetAddressHelper;
import com.zentara.todays.weather.forecast.radar.widgets.WidgetPrefs;
import com.zentara.todays.weather.forecast.radar.widgets.hourly.HourlyItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetTransparentViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context;
	/**
	 * reloadData clears and refills this list while getViewAt reads it by index.
	 */
	private volatile List<HourlyItem> items = new ArrayList<>();
	private volatile int appWidgetId;
	private volatile String addressKey = "";
	private volatile String addressName = "";
	private volatile String timeZoneId = TimeZone.getDefault().getID();
	private volatile String temperatureUnit = "C";
	private RemoteViews loadingView;
	private WidgetAddressHelper addressHelper;
	private int page=0;

	public WidgetTransparentViewsFactory(final Context context, final Intent intent) {
		this.context = context;
		this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// reloadData uses its own local key, so this field keeps its constructor value and is only
		// passed on in fill-in intents.
		this.addressKey = WidgetPrefs.loadWidgetAddressId(this.context, appWidgetId);
		this.temperatureUnit = WeatherUtils.isFahrenheitUnit(context) ? "F" : "C";
		this.addressHelper = new WidgetAddressHelper();
	}

	@Override
	public void onCreate() {
		DebugLog.loge("mAppWidgetId: " + appWidgetId);
		reloadData();
	}

	@Override
	public void onDataSetChanged() {
		temperatureUnit = WeatherUtils.isFahrenheitUnit(context) ? "F" : "C";
		// A pending "next" request for this widget advances to the following page
		if(WidgetPrefs.dailyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {
			// Removing the id consumes the request, so each flag moves the list forward by exactly
			// one page.
			WidgetPrefs.dailyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
			page = page+1;
		}
		reloadData();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		// The count is fixed, so positions past the end of items get an unbound row that still
		// carries the click intent.
		return 5;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
		// getLoadingView returns whichever row was built last, or null before the first getViewAt.
		loadingView = rv;
		if (position <= items.size()-1) {
			final HourlyItem item = items.get(position);
			// Null entries come from the no-data branch of reloadData and show placeholders.
			if (item != null) {
				rv.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatDayLabel(item.time, timeZoneId,"EEE"));
				rv.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(item.icon));
				if (temperatureUnit.equals("C")) {
					rv.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.maxTemp))));
					rv.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.minTemp))));
				} else {
					rv.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.maxTemp)));
					rv.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.minTemp)));
				}
			} else {
				rv.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
				rv.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
				rv.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
				rv.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
			}
		}
		Intent fillInIntent = new Intent();
		fillInIntent.putExtra("ADDRESS_NAME",addressName);
		fillInIntent.putExtra("ADDRESS_ID",addressKey);
		rv.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return loadingView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private HourlyItem toHourlyItem(DataDay day) {
		HourlyItem item = new HourlyItem();
		item.icon = day.getIcon();
		// Seconds to milliseconds.
		item.time = day.getTime() * 1000L;
		item.minTemp = day.getTemperatureMin();
		item.maxTemp = day.getTemperatureMax();
		return item;
	}

	private void reloadData() {
		final int pos = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
		final Address address = addressHelper.resolveAddress(context, pos, appWidgetId);
		WeatherEntity weatherData = null;
		if (address != null) {
			String addressKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
			weatherData = ApplicationModules.getInstants().getWeatherData(context, addressKey);
		}
		items.clear();
		final List<HourlyItem> temp = new ArrayList<>();
		if (weatherData != null && address != null) {
			timeZoneId = weatherData.getTimezone();
			addressName = address.getFormatted_address();


			// Five days per page; start again from the first page once past the end
			if((page-1)*5 >= weatherData.getDaily().getData().size() || (page)*5 >= weatherData.getDaily().getData().size()){
				page = 0;
			}
			int st = (page)*5;
			int ed = (page+1)*5;

			if(ed >= weatherData.getDaily().getData().size() ) {
				st = Math.max(0, st - (ed - (weatherData.getDaily().getData().size() -1)));
			}

			// ed is inclusive and the last daily entry is never added, so page 0 with 8 days
			// yields entries 0 to 5, six items.
			for(int i = st; i <= ed; i++){
				if(i < weatherData.getDaily().getData().size() -1) {
					temp.add(toHourlyItem(weatherData.getDaily().getData().get(i)));
				}
			}

		} else {
			// With no data the page resets and six null placeholders are queued.
			page = 0;
			for(int i = 0; i <= 5; i++){
				temp.add(null);
			}
		}
		items.addAll(temp);
	}
}
