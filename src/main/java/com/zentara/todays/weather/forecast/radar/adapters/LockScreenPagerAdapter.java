/*
 * Backs a two-page ViewPager for a lock screen run from a Service. Page 0 is a banner with a
 * clock, the date, current conditions, an hourly strip, an unlock bar and a settings dialog. Page
 * 1 shows detailed conditions with hourly and daily lists. instantiateItem inflates each page,
 * adds it to the pager at a fixed child index and fills it from the shared weather, locationName
 * and utcOffset fields; refreshPages replaces those fields and binds the existing children again
 * by the same indices. The constructor registers the adapter with three WeatherGlobals helpers and
 * a minute-tick receiver, which the clock views of the last bound banner depend on. User actions
 * go outward through the toggle listener and the page indicator.
 */
package com.zentara.todays.weather.forecast.radar.adapters;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.service.LockScreen;
import com.zentara.todays.weather.forecast.radar.util.AlarmScheduler;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.NotificationChecker;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.listener.WindSpeedUnitListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.TemperatureUnitListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.DateTimeListener;
import com.zentara.todays.weather.forecast.radar.weather.customview.UnlockBar;
import com.zentara.todays.weather.forecast.radar.weather.indicator.PageIndicatorListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewClickListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewToggleListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LockScreenPagerAdapter extends PagerAdapter implements ViewClickListener, WindSpeedUnitListener,
        TemperatureUnitListener, DateTimeListener {
    /**
     * The Service passed to the constructor; every inflation, preference read, broadcast, service
     * stop and receiver registration goes through it.
     */
    private Context context;
    /**
     * May be null from the constructor; both bind methods then skip every weather value, though
     * the banner still wires its buttons and clock views. refreshPages replaces it.
     */
    private WeatherEntity weather;
    private LockScreenListener listener;
    /**
     * Receives onViewToggled with true for share, rate, settings and camera taps, and with false
     * for the settings dialog's Done button.
     */
    private ViewToggleListener clickListener;
    /**
     * Closes the lock screen and switches off pager or swipe interception while the hourly list or
     * unlock bar is touched.
     */
    private PageIndicatorListener pageIndicator;
    /**
     * Decides whether the notification switch in the settings dialog can be changed and whether
     * Done applies it.
     */
    private NotificationChecker settingsChecker;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Clock views of the banner bound most recently; they stay null until then, which makes
     * updateTimeText do nothing.
     */
    private TextView timeText, amPmText;
    /**
     * Used to find pages already added by child index in refreshPages and to block interception in
     * onViewClicked.
     */
    private ViewPager viewPager;
    /**
     * The location's offset from UTC in milliseconds, passed to DateHelper for sunrise and sunset
     * and to each HourAdapter. It stays 0 until an offset parses. Example: an offset of "5.5"
     * hours gives 5.5 × 60 × 60 × 1000 = 19,800,000 ms.
     */
    private int utcOffset = 0;
    /**
     * Shown in the address view of each page; set from the constructor, then from
     * getAddressFormatted on each refreshPages.
     */
    private String locationName;

    public LockScreenPagerAdapter(Service lockService, WeatherEntity weatherEntity,
                                  String address, ViewToggleListener viewClickListener,
                                  LockScreenListener lockListener, PageIndicatorListener indicator,
                                  NotificationChecker checker, ViewPager vPager) {
        context = lockService;
        weather = weatherEntity;
        clickListener = viewClickListener;
        listener = lockListener;
        pageIndicator = indicator;
        locationName = address;
        // These three registrations are undone in destroyItem, not in unregisterTimeReceiver.
        WeatherGlobals.temperatureHelper.addListener(this);
        WeatherGlobals.windSpeedHelper.addListener(this);
        WeatherGlobals.dayHelper.addListener(this);
        settingsChecker = checker;
        viewPager = vPager;
        // timeTickReceiver is a field initializer, so it already exists here; Java runs field
        // initializers before the constructor body. The clock shows nothing until the banner page
        // is bound, because updateTimeText does nothing while timeText is null.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // With no weather, or an offset that does not parse, utcOffset keeps its initial 0.
        if (weatherEntity != null) {
            try {
                // offset is given in hours; keep it in milliseconds
                utcOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignore) {

            }
        }
    }

    /**
     * The owner must call this to balance the registration made in the constructor.
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so a second call only prints a stack trace.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Takes the new weather (its address and UTC offset too) and binds the pages already made
     * again, at the child indices instantiateItem gives them; a page not made yet is bound when it is.
     */
    public void refreshPages(WeatherEntity newWeather) {
        // newWeather must not be null, because its address and offset are read right away.
        weather = newWeather;
        locationName = newWeather.getAddressFormatted();
        // If the new offset does not parse, the previous utcOffset is kept rather than reset to 0.
        try {
            utcOffset = (int) (Float.parseFloat(newWeather.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException ignore) {
        }
        // Child 0 is the banner and child 1 the details page only because instantiateItem adds
        // them at those indices. A child that does not exist yet is skipped and gets the new data
        // when instantiateItem builds it. Each rebind uses a fresh ViewHolder, so a settings
        // dialog cached in the old holder is not reused.
        if (viewPager.getChildCount() > 0) bindBannerView(viewPager.getChildAt(0), new ViewHolder());
        if (viewPager.getChildCount() > 1) bindDetailsView(viewPager.getChildAt(1), new ViewHolder());
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two cases in instantiateItem.
        return 2;
    }

    /**
     * These callbacks do nothing. The pages read the Fahrenheit and 12-hour preferences only while
     * binding, so a change shows once refreshPages or instantiateItem binds them again.
     */
    @Override
    public void refreshSunTimes() {

    }

    @Override
    public void refreshDate() {

    }

    @Override
    public void refreshWindSpeed() {

    }

    @Override
    public void refreshUnits() {

    }

    @Override
    public void onViewClicked(View view, int index) {
        // The adapter passes itself to each HourAdapter as a callback. When a view click arrives,
        // this stops the pager and its parents from intercepting the rest of the current gesture,
        // so that touch is not turned into a page swipe.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // Returned only for a position other than 0 or 1, which getCount never produces; it is
        // never added to the container.
        View v = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Inflated without a parent, so the root's layout parameters are not applied
                // during inflation; addView attaches the page afterwards.
                v = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert v != null;
                // The explicit index is what refreshPages relies on to find this page later.
                viewGroup.addView(v, 0);
                bindBannerView(v, new ViewHolder());
                break;
            case 1:
                v = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert v != null;
                // Adding at index 1 needs page 0 to be present already, because ViewGroup rejects
                // an index beyond its current child count.
                viewGroup.addView(v, 1);
                bindDetailsView(v, new ViewHolder());
                break;
        }
        // The page view itself is the key object, which isViewFromObject compares by identity.
        return v;
    }

    /**
     * Fills the details page. Unlike bindBannerView it has no catch block, so an empty daily list
     * or a moon phase that is not a number throws to the caller, either instantiateItem or
     * refreshPages.
     */
    private void bindDetailsView(View view, ViewHolder normalHolder) {
        if (weather != null) {
            int iconHumidity;
            int icon = WeatherUtils.getWeatherIconResource(weather.getCurrently().getIcon());
            // A summary containing the case-sensitive text "Humid" swaps the condition icon for
            // the humidity drawable in both image views below.
            if (weather.getCurrently().getSummary().contains("Humid")) {
                iconHumidity = R.drawable.humidity;
            } else {
                iconHumidity = icon;
            }
            // Both preferences are stored as strings. Anything other than "true", ignoring case,
            // parses as false, which selects Celsius and 24-hour time.
            boolean fahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean format12h = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
            normalHolder.adTopLayout = view.findViewById(R.id.ll_native_adview_lock_top);
            normalHolder.adBottomLayout = view.findViewById(R.id.ll_native_adview_lock_botton);
            normalHolder.tvTemperatureDetails = view.findViewById(R.id.tv_temperature_lock_details);
            normalHolder.tvTemperatureTypeDetails = view.findViewById(R.id.tv_type_temperature_details);
            normalHolder.tvTemperatureMaxDetails = view.findViewById(R.id.tv_temperature_max_lock_details);
            normalHolder.tvTemperatureMinDetails = view.findViewById(R.id.tv_temperature_min_lock_details);
            normalHolder.tvWindDetails = (TextView) view.findViewById(R.id.tv_wind_details);
            normalHolder.tvWindSpeedDetails = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            normalHolder.tvSummaryDetails = (TextView) view.findViewById(R.id.tv_summary_details);
            normalHolder.ivPrecipTypeDetails = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            normalHolder.rvDayDetails = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            normalHolder.rvHourDetails = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            normalHolder.tvNameLock = (TextView) view.findViewById(R.id.tv_name_lock);
            normalHolder.tvHumidity = (TextView) view.findViewById(R.id.tvHumidity);
            normalHolder.tvPrecipitation = (TextView) view.findViewById(R.id.tvPrecipitation);
            normalHolder.tvApparentTemperature = (TextView) view.findViewById(R.id.tvWillHome);
            normalHolder.tvSunrise = (TextView) view.findViewById(R.id.tvSunrise);
            normalHolder.tvDewPoint = (TextView) view.findViewById(R.id.tvDewPoint);
            normalHolder.tvCloudCover = (TextView) view.findViewById(R.id.tvCloudCover);
            normalHolder.tvPressure = (TextView) view.findViewById(R.id.tvPressure);
            normalHolder.tvSunset = (TextView) view.findViewById(R.id.tvSunset);
            normalHolder.tvChanceOfRain = (TextView) view.findViewById(R.id.tv_chance_of_rain);
            normalHolder.tvUvIndex = (TextView) view.findViewById(R.id.tv_uv_index);
            normalHolder.tvMoonPhases = (TextView) view.findViewById(R.id.tv_moon_phases);
            normalHolder.ivMoonPhases = (ImageView) view.findViewById(R.id.iv_moon_phases);
            normalHolder.ivWeatherHome = (ImageView) view.findViewById(R.id.ivWeatherHome);
            normalHolder.ivShareDetails = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            normalHolder.ivRateDetails = (ImageView) view.findViewById(R.id.iv_rate_details_lock);
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dataDays = weather.getDaily().getData();
            ArrayList<DataHour> hours = weather.getHourly().getData();
            // Index 0 of the daily data is treated as today for moon phase, sunrise, sunset and
            // the min and max temperatures.
            DataDay today = weather.getDaily().getData().get(0);
            String timezone = weather.getTimezone();
            normalHolder.tvNameLock.setText(locationName);
            normalHolder.tvNameLock.setSelected(true);
            // Share and rate taps are only reported outward; clickListener decides what they do.
            normalHolder.ivShareDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onViewToggled(view, true);
                }
            });
            normalHolder.ivRateDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onViewToggled(view, true);
                }
            });
            // Cloud cover is a 0 to 1 fraction: 0.37 becomes Math.round(37.0) = 37 and shows "37
            // %". Humidity below uses the same scaling.
            String cloudCover = String.valueOf(Math.round(currently.getCloudCover() * 100)) + " %";
            normalHolder.tvCloudCover.setText(cloudCover);
            normalHolder.ivPrecipTypeDetails.setImageResource(iconHumidity);
            normalHolder.ivWeatherHome.setImageResource(iconHumidity);
            normalHolder.tvHumidity.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + " %");
            normalHolder.tvPressure.setText(String.valueOf(Math.round(currently.getPressure()))
                    + " " + context.getString(R.string.unit_mbar));
            normalHolder.tvDewPoint.setText(String.valueOf(Math.round(currently.getDewPoint())));
            normalHolder.tvSummaryDetails.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            normalHolder.tvWindDetails.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            normalHolder.tvUvIndex.setText(WeatherUtils.getUvIndexLevel(context, currently.getUvIndex()));
            // The moon phase string is parsed as a double twice, once for the name and once for
            // the icon.
            normalHolder.tvMoonPhases.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            normalHolder.ivMoonPhases.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
            // Builds "(type name) 50%" when the precipitation type is known, or " 50%" trimmed to
            // "50%" when it is not. A null probability counts as "0". A probability of 0.5 gives
            // (int)(0.5 × 100) = 50; the cast truncates rather than rounds.
            StringBuilder rainDetail = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeUnknown(context, currently.getPrecipType())) {
                rainDetail.append("(");
                rainDetail.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                rainDetail.append(")");
            }
            try {
                rainDetail.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException ignore) {
                rainDetail.append(" ").append(0);
            }
            rainDetail.append("%");
            normalHolder.tvChanceOfRain.setText(rainDetail.toString().trim());
            if (!format12h) {
                // Sunrise and sunset are Unix seconds, multiplied by 1000L into milliseconds and
                // formatted with the location's utcOffset; 12-hour mode uses the "hh:mm a" pattern
                // instead.
                normalHolder.tvSunrise.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "HH:mm"));
                normalHolder.tvSunset.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "HH:mm"));
            } else {
                normalHolder.tvSunrise.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "hh:mm a"));
                normalHolder.tvSunset.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "hh:mm a"));
            }
            // Prints at least one integer digit and up to six fraction digits, dropping trailing
            // zeros: 0.25 prints "0.25" and 0.0 prints "0".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            normalHolder.tvWindSpeedDetails.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
            // The unit preference counts as mm when it is unset. For mm the stored intensity goes
            // through inchesToMillimeters; for inches it is shown unchanged.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                normalHolder.tvPrecipitation.setText(String.valueOf(decimalFormat.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                normalHolder.tvPrecipitation.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            // Model temperatures are shown as they are in Fahrenheit mode and go through
            // fahrenheitToCelsius otherwise, then are rounded; for example 50.4 shows as 50 in
            // Fahrenheit mode.
            if (fahrenheit) {
                normalHolder.tvApparentTemperature.setText(String.valueOf(Math.round(currently.getApparentTemperature())) + "");
                normalHolder.tvTemperatureTypeDetails.setText("f");
                normalHolder.tvTemperatureDetails.setText(String.valueOf(Math.round(currently.getTemperature())) + "");
                normalHolder.tvTemperatureMinDetails.setText(String.valueOf(Math.round(today.getTemperatureMin())) + "");
                normalHolder.tvTemperatureMaxDetails.setText(String.valueOf(Math.round(today.getTemperatureMax())) + "");
            } else {
                normalHolder.tvApparentTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))) + "");
                normalHolder.tvTemperatureTypeDetails.setText("c");
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    normalHolder.tvTemperatureDetails.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "");
                } else {
                    normalHolder.tvTemperatureDetails.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "");
                }
                normalHolder.tvTemperatureMinDetails.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))) + "");
                normalHolder.tvTemperatureMaxDetails.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))) + "");
            }

            // The hourly list scrolls horizontally and gets this adapter as its callback, together
            // with the same offset and unit settings as the rest of the page.
            HourAdapter hourAdapter = new HourAdapter(context, hours, utcOffset, fahrenheit, format12h, null, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            normalHolder.rvHourDetails.setLayoutManager(linearLayoutManager);
            normalHolder.rvHourDetails.setItemAnimator(new DefaultItemAnimator());
            normalHolder.rvHourDetails.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            // The daily list receives the timezone name rather than utcOffset, and no callbacks.
            DayAdapter dayAdapter = new DayAdapter(context, dataDays, timezone, fahrenheit, null, null);
            LinearLayoutManager linearLayoutManagerDay = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            normalHolder.rvDayDetails.setLayoutManager(linearLayoutManagerDay);
            normalHolder.rvDayDetails.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is off, so the vertical daily list does not dispatch nested scroll
            // events to its ancestors.
            normalHolder.rvDayDetails.setNestedScrollingEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The 600 is in pixels and is applied only on API 23 and above.
                normalHolder.rvDayDetails.setMinimumHeight(600);
            }
            normalHolder.rvDayDetails.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();

            // Each touch on this hourly list first switches off pager interception through
            // pageIndicator, when there is one, then hands the event to the RecyclerView and
            // returns its result.
            normalHolder.rvHourDetails.setOnTouchListener((v, event) -> {
                if (pageIndicator != null) pageIndicator.disablePagerIntercept();
                return normalHolder.rvHourDetails.onTouchEvent(event);
            });

        }
    }

    /**
     * Fills the banner page. The whole body is inside a try block, so any failure is logged and
     * leaves the page partly bound rather than propagating.
     */
    private void bindBannerView(View view, ViewHolder holder) {
        try {
            boolean fahrenheit = Boolean.parseBoolean(preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean format12h = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
            holder.tvSummaryLock = (TextView) view.findViewById(R.id.tv_summary_lock);
            holder.tvTemperatureTypeLock = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            holder.tvTimeHour = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            holder.tvTimeType = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            holder.tvTimeDay = (TextView) view.findViewById(R.id.tv_time_day_lock);
            holder.tvTemperatureLock = (TextView) view.findViewById(R.id.tv_temperature_lock);
            holder.tvTemperatureMaxLock = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            holder.tvTemperatureMinLock = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            holder.tvWindSpeedLock = (TextView) view.findViewById(R.id.tv_wind_speed);
            holder.ivThumbnailWeather = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            holder.rvHourWeather = view.findViewById(R.id.rv_hour_weather);
            holder.ivSettingLock = (ImageView) view.findViewById(R.id.iv_setting_lock);
            holder.ivCameraLock = (ImageView) view.findViewById(R.id.iv_camera_lock);
            holder.tvAddressLock = (TextView) view.findViewById(R.id.tv_address_lock);
            holder.unlockBar = view.findViewById(R.id.iv_unlock);
            // These references are what updateTimeText writes to on every tick. Only the most recently
            // bound banner receives updates.
            timeText = holder.tvTimeHour;
            amPmText = holder.tvTimeType;
            // The unlock bar is reset on every bind, before its listeners are replaced.
            holder.unlockBar.reset();
            holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    // Completing the unlock gesture closes the lock screen through pageIndicator;
                    // with no indicator nothing happens.
                    if (pageIndicator != null) pageIndicator.closeLockScreen();
                }

            });
            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves the event to the UnlockBar itself; the call only
                    // switches off swipe interception first.
                    pageIndicator.disableSwipeIntercept();
                    return false;
                }
            });
            holder.ivSettingLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The settings tap is reported first, then the settings dialog opens for this
                    // holder.
                    clickListener.onViewToggled(view, true);
                    showRenameDialog(holder, view);
                }
            });
            holder.ivCameraLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onViewToggled(view, true);
                }
            });
            // Without weather the rest is skipped, including updateTimeText, so the clock stays
            // blank until the next minute tick.
            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay today = weather.getDaily().getData().get(0);
                int iconHumidity;
                int icon = WeatherUtils.getWeatherIconResource(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    iconHumidity = R.drawable.humidity;
                } else {
                    iconHumidity = icon;
                }
                holder.unlockBar.setContentDescription("Gif");
                holder.tvAddressLock.setText(locationName);
                // The date and the clock follow the device's current time, not the location's
                // utcOffset that the details page uses.
                holder.tvTimeDay.setText(DateHelper.formatDate(context, System.currentTimeMillis()));
                holder.tvSummaryLock.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                holder.ivThumbnailWeather.setImageResource(iconHumidity);
                // Fills the clock at once instead of waiting up to a minute for the next tick.
                updateTimeText();
                holder.tvWindSpeedLock.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
                if (fahrenheit) {
                    holder.tvTemperatureLock.setText(String.valueOf(Math.round(currently.getTemperature())) + "");
                    holder.tvTemperatureMinLock.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    holder.tvTemperatureMaxLock.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    holder.tvTemperatureTypeLock.setText("f");
                } else {
                    holder.tvTemperatureTypeLock.setText("c");
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        holder.tvTemperatureLock.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "");
                    } else {
                        holder.tvTemperatureLock.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "");
                    }

                    holder.tvTemperatureMinLock.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                    holder.tvTemperatureMaxLock.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                }
                ArrayList<DataHour> data = weather.getHourly().getData();
                // The banner's hourly strip uses the same offset, units and callback as the one on
                // the details page.
                HourAdapter hourAdapter = new HourAdapter(context, data, utcOffset, fahrenheit, format12h, null, this);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.rvHourWeather.setLayoutManager(linearLayoutManager);
                holder.rvHourWeather.setItemAnimator(new DefaultItemAnimator());
                holder.rvHourWeather.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The dialog is built once per ViewHolder and kept there, so repeated taps on the same bound
     * banner reuse it, while a rebind creates a new holder and a new dialog. The switches are
     * loaded from the preferences again on every opening.
     */
    private void showRenameDialog(ViewHolder holder, View view) {
        if (holder.renameDialog == null) {
            holder.renameDialog = new Dialog(context);
            holder.renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mDialogView = inflater.inflate(R.layout.dialog_rename, null);
            // requestFeature must run before setContentView, since Android rejects a window
            // feature requested after content is added.
            holder.renameDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A system-alert window type is used because the dialog is created on a Service
            // context, which has no activity window to attach to.
            holder.renameDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            holder.renameDialog.setContentView(mDialogView);
            holder.renameDialog.setCancelable(true);
            // The dialog content takes 90% of the screen width; -1 leaves its height as it is.
            WeatherUtils.resizeDialogView(context, mDialogView, 90, -1);
        }
        final ToggleButton tg_lock_screen_menu = (ToggleButton) holder.renameDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton tg_notifi_screen_menu = (ToggleButton) holder.renameDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDoneLock = holder.renameDialog.findViewById(R.id.tvDoneLock);
        // The notification state is stored as the string "true" or "false" and the lock-screen
        // state as a boolean, so they are read with different getters.
        tg_notifi_screen_menu.setChecked(Boolean.parseBoolean(preferences.getStringKey("KEY_NOTIFICATION", context)));

        tg_lock_screen_menu.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // When notifications are not allowed, the switch still shows the saved state but cannot be
        // changed.
        if (settingsChecker.isNotificationAllowed()) {
            tg_notifi_screen_menu.setClickable(true);
        } else {
            tg_notifi_screen_menu.setClickable(false);
        }

        // Done reports the tap with false, dismisses the dialog and sends the unlock broadcast
        // before any preference is saved.
        tvDoneLock.setOnClickListener(v -> {
            clickListener.onViewToggled(v, false);
            holder.renameDialog.dismiss();
            sendUnlockBroadcast();
            // The notification choice is applied only when notifications are allowed: checked
            // schedules the daily alarms and saves "true", unchecked cancels them and saves
            // "false". Otherwise the saved value stays and a long toast with
            // txt_enable_notification is shown.
            if (settingsChecker.isNotificationAllowed()) {
                if (tg_notifi_screen_menu.isChecked()) {
                    AlarmScheduler.scheduleDailyAlarms(context);
                    preferences.saveStringSPR("KEY_NOTIFICATION", "true", context);
                } else {
                    AlarmScheduler.cancelDailyAlarms(context);
                    preferences.saveStringSPR("KEY_NOTIFICATION", "false", context);
                }

            } else {
                Toast.makeText(context,R.string.txt_enable_notification,Toast.LENGTH_LONG).show();
            }

            // Only switching the lock screen off is acted on: the preference is saved as false,
            // the service is stopped and the lock screen closes. Leaving it on changes nothing.
            if (!tg_lock_screen_menu.isChecked()) {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopLockService();
                pageIndicator.closeLockScreen();
            }

        });
        holder.renameDialog.show();

    }

    private void stopLockService() {
        // Explicit intent naming the LockScreen service class.
        Intent serviceIntent = new Intent(context, LockScreen.class);
        context.stopService(serviceIntent);
    }

    private void sendUnlockBroadcast() {
        // Custom action sent to any receivers registered for it; the intent carries no extras.
        context.sendBroadcast(new Intent("com.forecast.dailyforecast.unlock"));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view, then drops this adapter from the three helpers it joined in the
        // constructor; this happens whenever either page is destroyed.
        container.removeView((View) object);
        WeatherGlobals.temperatureHelper.removeListener(this);
        WeatherGlobals.windSpeedHelper.removeListener(this);
        WeatherGlobals.dayHelper.removeListener(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    // Refreshes the clock on every minute tick.
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a Handler gets onReceive on the main thread, so the
            // clock TextViews can be updated directly.
            updateTimeText();
        }
    };

    @Override
    public void updateTimeText() {
        // Both clock views must already be bound; before the first banner bind this does nothing.
        if (timeText != null && amPmText != null) {
            try {
                // The 12-hour preference is read on each call, so a change shows by the next tick.
                boolean format12h = Boolean.parseBoolean(preferences.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!format12h) {
                    timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    // In 24-hour mode the AM/PM view is cleared, so no marker from 12-hour mode
                    // stays on screen.
                    amPmText.setText("");
                } else {
                    timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    amPmText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * A fresh set of view references for one bind. Banner and details fields share the class, so
     * each bind fills only its own half; it also holds the settings dialog for that bind.
     */
    private class ViewHolder {
        TextView tvNameLock, tvTimeHour, tvTimeType, tvTimeDay, tvTemperatureTypeLock, tvTemperatureLock,
                tvTemperatureMaxLock, tvTemperatureMinLock, tvWindSpeedLock, tvAddressLock, tvSummaryLock;
        TextView tvTemperatureDetails, tvTemperatureTypeDetails, tvTemperatureMaxDetails, tvTemperatureMinDetails,
                tvWindSpeedDetails, tvWindDetails, tvSummaryDetails, tvHumidity, tvPrecipitation,
                tvApparentTemperature, tvSunrise, tvDewPoint, tvCloudCover;
        TextView tvPressure, tvSunset, tvChanceOfRain, tvMoonPhases, tvUvIndex;
        ImageView ivThumbnailWeather, ivSettingLock, ivCameraLock, ivMoonPhases, ivPrecipTypeDetails,
                ivWeatherHome, ivShareDetails, ivRateDetails;
        UnlockBar unlockBar;
        RecyclerView rvHourWeather;
        RecyclerView rvHourDetails, rvDayDetails;
        LinearLayout adTopLayout, adBottomLayout;
        private Dialog renameDialog;
    }

    /**
     * Type taken by the constructor and stored in listener; it declares no methods, so nothing is
     * called on it.
     */
    public interface LockScreenListener {

    }
}
