/*
 * Shows the hourly forecast for one location and time, taken from a local cache or fetched over
 * the network. newInstance packs the arguments, and onCreate reads them back and creates a
 * WeatherLoader that reports to this fragment. onCreateView binds the views and calls
 * loadHourlyWeather, which either displays a cached WeatherEntity or starts an hourly request. The
 * request's reply reaches onSuccess, which parses it, displays it and caches it. displayWeather
 * derives the UTC offset, sets the dated title once and rebuilds the adapter. The loading flag and
 * the row list decide whether updateBanners adds the empty-state banner.
 */
package com.zentara.todays.weather.forecast.radar.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.adapters.ForecastListAdapter;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyForecastFragment extends BaseWeatherFragment
{
    private String addressName;
    private String timeZone;
    private double latitude;
    private double longitude;
    /**
     * Forecast time in seconds. It is multiplied by 1000 before formatting, and it is the key for
     * the cache lookup.
     */
    private long time;
    private WeatherLoader hourlyRequest;

    private ArrayList<Object> hourlyData = new ArrayList<>();
    private ListView hourlyList;
    private ForecastListAdapter adapter;
    private View rootView;
    private View progressBar;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;
    private LinearLayout bottomBanner;
    private LinearLayout emptyBanner;
    /**
     * Offset in milliseconds. It stays 0 until displayWeather parses the entity's offset, so the
     * first title in bindViews is formatted with no offset.
     */
    private int utcOffset = 0;

    /**
     * Set only through setRefreshing and read only in onSuccess.
     */
    private boolean refreshing = false;
    /**
     * Stays true until cached data is shown or any reply reaches onSuccess. While it is true,
     * updateBanners never adds the empty banner.
     */
    private boolean loading = true;

    /**
     * Optional. Its moon phase goes to the adapter only if setDay was called before displayWeather
     * runs.
     */
    private DataDay day;
    /**
     * Makes displayWeather replace the title with the styled date only the first time, even if it
     * runs again.
     */
    private boolean timeSet = false;

    public void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
    }

    public void setDay(DataDay day)
    {
        this.day = day;
    }

    /**
     * time is the forecast time in seconds;
     * onCreate(Bundle) reads the arguments back only when "address_name" is present.
     */
    public static HourlyForecastFragment newInstance(String addressName, String timeZone, double addressLatitude, double addressLongitude, long time)
    {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", addressLatitude);
        args.putDouble("longitude", addressLongitude);
        args.putLong("time", time);
        HourlyForecastFragment fragment = new HourlyForecastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without the "address_name" argument, addressName and hourlyRequest stay null and
     * onCreateView(LayoutInflater, ...) falls back to the superclass view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle mArgs = getArguments();

        // The presence of "address_name" decides the whole path. Without it, no loader is made and
        // onCreateView takes the superclass branch.
        if(mArgs != null && mArgs.containsKey("address_name"))
        {
            this.addressName = mArgs.getString("address_name");
            this.timeZone = mArgs.getString("timeZone");
            this.latitude = mArgs.getDouble("latitude");
            this.longitude = mArgs.getDouble("longitude");
            this.time = mArgs.getLong("time");
            this.hourlyRequest = new WeatherLoader(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;
        
        if(this.addressName != null)
        {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            this.rootView = rootView;
            bindViews();
            // Must run after bindViews, because loadHourlyWeather uses progressBar, and
            // displayWeather uses timeText and hourlyList.
            loadHourlyWeather();
        }
        else
        {
            // Falls back to the default view from the Fragment superclass, and no loading is done.
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }
        
        return rootView;
    }

    private void bindViews()
    {
       progressBar = rootView.findViewById(R.id.progressBar);
       toolbar = (Toolbar)rootView.findViewById(R.id.toolbar_hourly);
       addressText = (TextView)rootView.findViewById(R.id.tv_address_name);
       timeText = (TextView)rootView.findViewById(R.id.tv_hourly_time);
       hourlyList = (ListView)rootView.findViewById(R.id.lvHour);
       bottomBanner = (LinearLayout)rootView.findViewById(R.id.ll_banner_bottom);
       emptyBanner = (LinearLayout)rootView.findViewById(R.id.ll_banner_empty);
       // Called while loading is still true, so only the bottom banner is attached at this point.
       updateBanners();
       progressBar.setVisibility(View.VISIBLE);
       addressText.setText(addressName);
       // Provisional title using the configured date pattern and a zero offset. For example, time
       // 1,700,000,000 becomes 1,700,000,000,000 ms; the multiplication is done in long arithmetic
       // because time is a long.
       timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateHelper.formatWithPattern(1000 * time, utcOffset, WeatherUtils.getDateFormat(getContext())));
       ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
       ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
       ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
     }

    public void loadHourlyWeather()
    {
        // A cache hit is shown at once with no network request. A miss falls through to the
        // network check.
        WeatherEntity weather = ApplicationModules.getInstants().getHourlyWeatherData(getContext(),  time);

        if(weather != null)
        {
            loading = false;
            progressBar.setVisibility(View.GONE);
            displayWeather(weather);
        }
        else
        {
            // Offline with no cache: only a toast and the hidden progress bar. loading stays true,
            // so no empty banner appears.
            if(!UtilsLib.isNetworkConnect(getContext()))
            {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            }
            else
            {
                // Reached only when addressName was set, which also created hourlyRequest. The
                // reply comes back through onSuccess or onError on this fragment.
                hourlyRequest.requestHourlyWeather(latitude, longitude, time);
            }
        }
    }

    public void updateBanners()
    {
        AdHelper.attachAdView(bottomBanner, WeatherGlobals.defaultBanner);
        // The empty banner is added only once loading has finished and there are no rows.
        if (!loading && hourlyData.isEmpty())
        {
            AdHelper.attachAdView(emptyBanner, WeatherGlobals.defaultBanner);
        }
    }

    private void setHourlyData(List<DataHour> hourlyData)
    {
        // A null list leaves the previous rows in place rather than clearing them.
        if(hourlyData != null)
        {
            this.hourlyData.clear();
            this.hourlyData.addAll(hourlyData);
        }
    }

    public void displayWeather(WeatherEntity weather)
    {
        // Cleared even when weather is null, so a later updateBanners can show the empty banner.
        loading = false;

        if(weather != null)
        {
            try
            {
                // offset in hours, converted to milliseconds
                utcOffset = (int)(Float.parseFloat(weather.getOffset()) * 60.0F * 60.0F * 1000.0F);
            }
            catch (NumberFormatException e)
            {
            }

            if(!timeSet)
            {
                timeText.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateHelper.formatStyledDate(1000 * time, utcOffset, getContext()));
                timeSet = true;
            }

            // weather.getHourly() must be non-null here. A null data list keeps the old rows.
            setHourlyData(weather.getHourly().getData());
            timeZone = weather.getTimezone();

            // Hourly mode: the hourly rows are passed and the day list is null. A fresh adapter
            // picks up the current unit and time-format preferences.
            adapter = new ForecastListAdapter(getActivity(), hourlyData, null, weather.getTimezone(), utcOffset, WeatherGlobals.hourFragmentTag, isFahrenheitTemperature(), is12HourFormat());
            
            if (day != null)
            {
                adapter.setMoonPhase(day.getMoonPhase());
            }
            
            hourlyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // With no rows, the list is hidden, the home background is switched and the empty
            // banner is attached, since loading is now false.
            if((hourlyData.size()==0))
            {
                hourlyList.setVisibility(View.GONE);
                mainActivity.setHomeBackground(R.drawable.bg_search_location);
                updateBanners();
            }
            else
            {
                hourlyList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String requestTime)
    {
        super.onSuccess(requestType, result, requestTime);
        // The progress bar is hidden and loading is cleared for every request type, before the
        // type is checked.
        progressBar.setVisibility(View.GONE);
        loading = false;

        if(requestType.equals(RequestType.WEATHER_REQUEST_HOURLY))
        {
            // Marks the loader as no longer busy before the result is parsed.
            this.hourlyRequest.setRequesting(false);
            WeatherEntity weather = WeatherUtils.parseWeatherEntity(result);

            if (weather != null)
            {
                try
                {
                    // Only an entity with a "currently" block is displayed and cached. Otherwise
                    // the screen keeps its previous state apart from the hidden progress bar.
                    if(weather.getCurrently() != null)
                    {
                        displayWeather(weather);

                        if(refreshing)
                        {
                        }
                        // Cached only after a successful display, under requestTime, the
                        // request's third argument, not the parsed entity's time zone.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), requestTime, weather);
                    }
                } catch (Exception e)
                {
                    // Any exception from display or saving is logged and dropped, so a bad entity
                    // never reaches the caller.
                    DebugLog.loge(e);
                }
            }
        }

    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        super.onError(requestType, errorCode, errorMessage);
        // An error only hides the progress bar. loading stays true, so updateBanners will not add
        // the empty banner.
        progressBar.setVisibility(View.GONE);
    }
}
