/*
 * Draws a four-row weather widget showing current conditions, today's range, the clock, and hourly
 * and daily lists. updateAppWidget resolves the address saved for the widget and builds a location
 * key from its coordinates. It then starts a WeatherLoadTask, which reads weather through the
 * inherited navigator on a worker thread and hands the result to bindWidgetViews on the main
 * thread. If no address resolves, a not-found layout is pushed instead. Without data the widget
 * shows placeholders and may request a fetch, and data 30 minutes old or more also triggers a
 * refresh. refreshWidget only swaps the refresh icon and its animation through a partial update.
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

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {

	/**
	 * Only the latest task is tracked, so an update for another widget replaces this reference
	 * without cancelling the older task.
	 */
	private WeatherLoadTask loadTask = null;
	@Override
	public Class getReceiverClass() {
		return WidgetTransparentProvider_5x4.class;
	}

	/**
	 * The first matching height check wins: max-height, then min-height, then the small-layout
	 * check, with the plain 5x4 layout when none match.
	 */
	public int getLayoutResId(Context context) {
		int widgetLayout = R.layout.view_widget_transparent_5x4;

		if (isAboveMaxHeight(context)) {
			widgetLayout = R.layout.view_widget_transparent_5x4_note8;
		} else if (isAboveMinHeight(context)) {
			widgetLayout = R.layout.view_widget_transparent_5x4_s8;
		} else if (shouldUseSmallLayout(context)) {
			widgetLayout = R.layout.view_widget_transparent_5x4_hl;
		}
		return widgetLayout;
	}
	

	@Override
	public int getRowCount() {
		return 4;
	}

	@Override
	public void refreshWidget(Context context, int appWidgetId) {
		// A fresh RemoteViews carrying only two visibility changes is applied with
		// partiallyUpdateAppWidget, so the widget's other content stays as last bound; the loading
		// flag picks spinner or static icon.
		final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId(context));
		if (WidgetPrefs.isLoading(appWidgetId)) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
		}
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
	}


	@Override
	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Created lazily because both the address lookup here and WeatherLoadTask.loadWeather read
		// this inherited field.
		if (navigator == null) {
			navigator = new WidgetAddressHelper();
		}
		final int pos = WidgetPrefs.loadWidgetAddressPosition(context, appWidgetId);
		final Address model = navigator.resolveAddress(context, pos, appWidgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId(context));
		// An unresolved address replaces the whole widget with the 4x2 not-found layout, and no
		// load task is started.
		if (model == null) {
			appWidgetManager.updateAppWidget(appWidgetId, buildNotFoundViews(context, appWidgetId));
		} else {
			// This key is used both to read cached weather and, in bindWidgetViews, to check
			// whether a fetch for the same place is already pending.
			final String addressKey = WeatherUtils.buildLocationKey(model.getGeometry().getLocation().getLat(), model.getGeometry().getLocation().getLng());
			// Cancelling with AsyncTask means onPostExecute is skipped, so an older load cannot
			// overwrite the newer binding for this widget.
			if(loadTask!=null && loadTask.appWidgetId == appWidgetId) {
				loadTask.cancel(true);
			}
			loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, model, addressKey);
            // The "" argument is never read; loadWeather ignores its params.
            loadTask.execute("");
		}
	}


	/**
	 * Called from onPostExecute on the main thread. The date header is first set from the device
	 * zone and then overwritten with the data's zone when weather is present.
	 */
	private void bindWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressKey, WeatherEntity weatherData) {
		views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
		views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, TimeZone.getDefault().getID()));
		boolean refresh = false;
		if (weatherData != null) {
			// Local time offset in millis; falls back to the offset reported with the weather data
			int offsetMillis = 0;
			// The reported offset is in hours and is turned into milliseconds, e.g. "-5" gives
			// -18,000,000. It is then replaced by the live zone offset, and a parse or lookup
			// failure is only logged, keeping 0 or the parsed value.
			try {
				offsetMillis = (int) (Float.parseFloat(weatherData.getOffset()) * 60.0f * 60.0f * 1000.0f);
				if (address.isCurrentAddress) {
					// Raw offset plus DST savings when now is in daylight time, e.g. 3,600,000 +
					// 3,600,000 = 7,200,000 for a +1 zone on summer time.
					int zoneOffset = TimeZone.getDefault().getRawOffset();
					if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
						zoneOffset += TimeZone.getDefault().getDSTSavings();
					}
					if (offsetMillis != zoneOffset) {
						offsetMillis = zoneOffset;
					}
				} else {
					// TimeZone.getTimeZone returns GMT for an unrecognised ID, so a bad timezone
					// string yields an offset of 0 here.
					TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
					int zoneOffset = timeZone.getRawOffset();
					if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
						zoneOffset += timeZone.getDSTSavings();
					}
					if (offsetMillis != zoneOffset) {
						offsetMillis = zoneOffset;
					}
				}
			} catch (Exception e) {
				DebugLog.loge(e);
			}
			
			views.setTextViewText(R.id.tv_widget_day, getDateHeader(context, weatherData.getTimezone()));

			
			views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(),context));
			
			// Humidity arrives as a fraction and is shown as a percentage, e.g. 0.63 gives "63%".
			views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100.0))+ "%");
			
			views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexLevel(context, weatherData.getCurrently().getUvIndex()));
			
			views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
			
			// Entry 0 of the daily list is taken as today, so the daily list must be non-empty
			// here and for the max/min values below.
			views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherData.getDaily().getData().get(0).getMoonPhase())));
			
			// Source temperatures are Fahrenheit. In Celsius mode the value is rounded to whole
			// Fahrenheit before conversion, and the converted value is rounded again.
			if (temperatureUnit.equals("C")) {
				views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
				views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
				views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
			} else {
				views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
				views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
				views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
			}
			
			// In 12h mode the AM/PM marker goes into its own view; in 24h mode that view is
			// blanked.
			if (timeFormat.equals("12h")) {
				views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offsetMillis, "hh:mm"));
				views.setTextViewText(R.id.tv_time_type, DateHelper.formatNow(offsetMillis, "a"));
			} else {
				views.setTextViewText(R.id.tv_time, DateHelper.formatNow(offsetMillis, "HH:mm"));
				views.setTextViewText(R.id.tv_time_type, "");
			}
			// Text is "(type) NN%" when the precipitation type is known, otherwise " NN%". The int
			// cast truncates, so "0.355" gives 35, and null or unparsable input gives 0.
			final StringBuilder sbRainProbability = new StringBuilder();
			if (!WeatherUtils.isPrecipTypeUnknown(context, weatherData.getCurrently().getPrecipType())) {
				sbRainProbability.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType())).append(")");
			}
			try {
				sbRainProbability.append(" ").append((int) (Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100));
			} catch (NumberFormatException e) {
				sbRainProbability.append(" ").append(0);
			}
			sbRainProbability.append("%");
			views.setTextViewText(R.id.tv_rain_probability, sbRainProbability.toString());
			
			views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherData.getCurrently().getWindSpeed()));
			// Data older than 30 minutes is refreshed when a connection is available
			if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1000 * 60 * 30) {
				if (UtilsLib.isNetworkConnect(context)) {
					requestWidgetRefresh(context, address);
				}
			}
			bindRemoteAdapters(context, views, appWidgetId);
			WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
			WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
		} else {
			// A fetch is requested only when none is pending for this key and the network is up;
			// refresh then forces the spinner further down regardless of the loading flag.
			if ((!WidgetPrefs.fetchingAddressKeys.contains(addressKey)) && UtilsLib.isNetworkConnect(context)) {
				requestWidgetRefresh(context, address);
				refresh = true;
			}
			
			views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
			
			views.setTextViewText(R.id.tv_summary, "--");
			views.setTextViewText(R.id.tv_temp, "--");
			views.setTextViewText(R.id.tv_temp_max, "--");
			views.setTextViewText(R.id.tv_temp_min, "--");
			views.setTextViewText(R.id.tv_wind, "--");
			views.setTextViewText(R.id.tv_rain_probability, "--");
			views.setTextViewText(R.id.tv_humidity, "--");
			views.setTextViewText(R.id.tv_uv_index, "--");
			views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
			
			if (timeFormat.equals("12h")) {
				views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
				views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
			} else {
				views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
				views.setTextViewText(R.id.tv_time_type, "");
			}
		}
		// The list templates are merged with the fill-in intents each row sets in
		// WidgetTransparentViewsFactory.getViewAt.
		final PendingIntent actionIntent = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radarWIDGET_REFRESH");
		final PendingIntent intentHourlyNext  = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_HOURLY_NEXT");
		final PendingIntent intentDaillNext  = createActionIntent(context, appWidgetId, "com.zentara.todays.weather.forecast.radar.WIDGET_DAILY_NEXT");
		views.setOnClickPendingIntent(R.id.iv_refresh_widget, actionIntent);
		views.setPendingIntentTemplate(R.id.widget_hourly_list, intentHourlyNext);
		views.setPendingIntentTemplate(R.id.widget_daily_list, intentDaillNext);
		views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
		// The loading flag sets the icon state first, and the refresh override below runs after it
		// so it can take precedence.
		if (WidgetPrefs.isLoading(appWidgetId)) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
		}
		if (refresh) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		}
		// The action is set to the widget id so each widget's PendingIntent differs under
		// Intent.filterEquals despite the shared request code 0; FLAG_UPDATE_CURRENT then
		// refreshes the location extra.
		final Intent menuClickIntent = new Intent(context, SettingActivity.class);
		menuClickIntent.setAction(String.valueOf(appWidgetId));
		menuClickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
		menuClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		final PendingIntent actionMenuClickIntent = PendingIntent.getActivity(context, 0, menuClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.rl_widget, actionMenuClickIntent);
		// This is a full update, so every view not set above falls back to the layout's defaults.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Builds placeholder views on the 4x2 transparent layout. Its tap intent carries the widget id
	 * as an extra instead of the location name.
	 */
	public RemoteViews buildNotFoundViews(final Context context, int appWidgetId) {
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
		views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
		
		views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
		
		views.setTextViewText(R.id.tv_summary, "--");
		views.setTextViewText(R.id.tv_temp, "--");
		views.setTextViewText(R.id.tv_temp_max, "--");
		views.setTextViewText(R.id.tv_temp_min, "--");
		views.setTextViewText(R.id.tv_wind, "--");
		views.setTextViewText(R.id.tv_rain_probability, "--");
		views.setTextViewText(R.id.tv_humidity, "--");
		views.setTextViewText(R.id.tv_uv_index, "--");
		views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
		if (timeFormat.equals("12h")) {
			views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
			views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
		} else {
			views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
			views.setTextViewText(R.id.tv_time_type, "");
		}
		final Intent intent = new Intent(context, SettingActivity.class);
		intent.setAction(String.valueOf(appWidgetId));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		return views;
	}
	/**
	 * Keeps everything needed to bind later, because bindWidgetViews runs in onPostExecute after
	 * the background read. The class is non-static, so it uses the outer navigator and
	 * bindWidgetViews directly.
	 */
	private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
		private Context context;
		private AppWidgetManager appWidgetManager;
		private int appWidgetId;
		private RemoteViews views;
		private Address address;
		private String addressKey;

		public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
							   int appWidgetId, RemoteViews views, Address model, String addressKey) {
			this.context = context;
			this.appWidgetManager = appWidgetManager;
			this.appWidgetId = appWidgetId;
			this.views = views;
			this.address = model;
			this.addressKey = addressKey;
		}

		@Override
		protected WeatherEntity doInBackground(String... params) {
			return loadWeather(params);
		}

		protected WeatherEntity loadWeather(String... params) {
			return navigator.getWeatherData(context, addressKey);
		}

		@Override
		protected void onPostExecute(WeatherEntity weatherEntity) {
			deliverResult(weatherEntity);
		}

		protected void deliverResult(WeatherEntity entity) {
			bindWidgetViews(context, appWidgetManager, appWidgetId, views, address, addressKey, entity);
		}
	}
}
