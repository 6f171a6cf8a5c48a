/*
 * Shows an hourly forecast built only from the fragment arguments, with no network or cache
 * access. bindViews reads the hourly rows, the day list, time zone, offset and address from the
 * Bundle and copies the hourly rows into hourlyObjects. It then builds a ForecastListAdapter with
 * both lists and the first day's moon phase. refreshUnits, refreshSunTimes and
 * refreshPrecipitation each rebuild the adapter from those same lists so that the current
 * preference flags apply.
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
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;

import java.util.ArrayList;

public class HourlyListFragment extends BaseWeatherFragment {
    private String addressName;
    private String timeZone;

    private ArrayList<Object> hourlyObjects = new ArrayList<>();
    /**
     * Replaced by the KEY_DAY argument in bindViews. Its first element must be a DataDay, because
     * the moon phase is read from it.
     */
    private ArrayList<Object> dayObjects = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ListView hourlyList;
    private ForecastListAdapter adapter;
    private View rootView;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;
    private LinearLayout bottomBanner;

    private int utcOffset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Bumps the same shared counter as DailyListFragment each time a view is created.
        WeatherGlobals.counter++;
        bindViews();
        return rootView;
    }

    private void refreshHourlyItems() {
        // If KEY_HOURLY is absent the list is null, hourlyObjects stays empty and the list view is
        // hidden.
        if (hourlyData != null) {
            hourlyObjects.clear();
            hourlyObjects.addAll(hourlyData);
        }
    }

    private void bindViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showBottomBanner();
        Bundle bundle = getArguments();
        // Both keys must hold serializable lists. hourlyData feeds the rows, and dayObjects goes
        // to the adapter as is.
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        dayObjects = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        refreshHourlyItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        utcOffset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        // Unlike HourlyForecastFragment, the title carries no date.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        adapter = new ForecastListAdapter(getActivity(), hourlyObjects, dayObjects, timeZone, utcOffset, WeatherGlobals.hourFragmentTag, isFahrenheitTemperature(), is12HourFormat());
        // KEY_DAY must contain at least one element and it must be a DataDay; otherwise get(0) or
        // the cast throws before the adapter is attached.
        adapter.setMoonPhase(((DataDay) dayObjects.get(0)).getMoonPhase());
        hourlyList.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // With no hourly rows, the list is hidden and MainActivity's home background switches to
        // the search-location drawable.
        if ((hourlyObjects.size() == 0)) {
            hourlyList.setVisibility(View.GONE);
            mainActivity.setHomeBackground(R.drawable.bg_search_location);
        } else {
            hourlyList.setVisibility(View.VISIBLE);
        }

    }

    public void showBottomBanner() {
        AdHelper.attachAdView(bottomBanner, WeatherGlobals.defaultBanner);
    }

    @Override
    public void refreshUnits() {
        super.refreshUnits();
        // The adapter is rebuilt because the Fahrenheit and 12-hour flags are fixed when it is
        // constructed.
        adapter = new ForecastListAdapter(getActivity(), hourlyObjects, dayObjects, timeZone, utcOffset, WeatherGlobals.hourFragmentTag, isFahrenheitTemperature(), is12HourFormat());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshSunTimes() {
        super.refreshSunTimes();
        // Same rebuild as in refreshUnits; sun times are not reloaded, only re-rendered from the
        // lists already held.
        adapter = new ForecastListAdapter(getActivity(), hourlyObjects, dayObjects, timeZone, utcOffset, WeatherGlobals.hourFragmentTag, isFahrenheitTemperature(), is12HourFormat());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter is rebuilt from the lists held here, which refreshPrecipitation does not reload,
     * so rows change only if those lists were changed in place.
     */
    @Override
    public void refreshPrecipitation() {
        super.refreshPrecipitation();
        adapter = new ForecastListAdapter(getActivity(), hourlyObjects, dayObjects, timeZone, utcOffset, WeatherGlobals.hourFragmentTag, isFahrenheitTemperature(), is12HourFormat());
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
