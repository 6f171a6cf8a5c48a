/*
 * Shows a daily forecast list passed in entirely through the fragment arguments. onCreateView
 * inflates the layout, and bindViews reads the days, UTC offset, time zone and address from the
 * Bundle. It then copies the days into dayObjects and builds a ForecastListAdapter in day mode. An
 * empty list hides the ListView and sets the home background instead. refreshUnits and
 * refreshSunTimes rebuild the adapter from the same lists so that the current preference flags
 * take effect.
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

import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.adapters.ForecastListAdapter;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;

import java.util.ArrayList;

public class DailyListFragment extends BaseWeatherFragment
{
    private String addressName;
    private String timeZone;

    /**
     * This is the list handed to the adapter. refreshDayData refills it in place, so the adapter
     * keeps seeing the same object.
     */
    private ArrayList<Object> dayObjects = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private ForecastListAdapter adapter;
    private View rootView;
    private Toolbar toolbar;
    private TextView addressText;
    private ListView dayList;
    private LinearLayout bottomBanner;
    /**
     * Taken from the KEY_OFFSET argument and passed unchanged to every adapter built here.
     */
    private int utcOffset = 0;

    @Override
    public void onStop()
    {
       super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // The shared counter goes up each time a view is created and is never decreased in this
        // class.
        WeatherGlobals.counter++;
        bindViews();
        return rootView;
    }

    private void refreshDayData()
    {
        // Clearing before addAll means a second call replaces the rows instead of duplicating
        // them.
        dayObjects.clear();
        dayObjects.addAll(days);
        if (AppConfig.SHOW_ADS) {}
    }

    private void bindViews()
    {
         toolbar = (Toolbar)rootView.findViewById(R.id.toolbar_daily);
         addressText = (TextView)rootView.findViewById(R.id.tv_address_name);
         dayList = (ListView)rootView.findViewById(R.id.lvDay);
         bottomBanner = (LinearLayout)rootView.findViewById(R.id.ll_banner_bottom);
  
         ((AppCompatActivity)getContext()).setSupportActionBar(toolbar);
         ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
         ((AppCompatActivity)getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         showBottomBanner();
         // The arguments must be present: the bundle is dereferenced directly. KEY_DAY must hold a
         // non-null list, because refreshDayData passes it to addAll.
         Bundle bundle = getArguments();
         days = (ArrayList<DataDay>)bundle.getSerializable("KEY_DAY");
         utcOffset = bundle.getInt("KEY_OFFSET");
         timeZone =  bundle.getString("KEY_TIMEZONE");
         addressName = bundle.getString("KEY_ADDRESS_NAME");
         addressText.setText(addressName);
         refreshDayData();
         // The hourly list is null and dayObjects is the day list. The Fahrenheit and 12-hour
         // flags are read once here and fixed inside the adapter.
         adapter = new ForecastListAdapter(getActivity(), null, dayObjects, timeZone, utcOffset, WeatherGlobals.dayFragmentTag, isFahrenheitTemperature(), is12HourFormat());
         dayList.setAdapter(adapter);
         
         // With no days the list is hidden and MainActivity's home background switches to the
         // search-location drawable.
         if((dayObjects.size()==0))
         {
            dayList.setVisibility(View.GONE);
            mainActivity.setHomeBackground(R.drawable.bg_search_location);
         }
         else
         {
            dayList.setVisibility(View.VISIBLE);
         }
         
         adapter.notifyDataSetChanged();
      }

      public void showBottomBanner()
      {
         AdHelper.attachAdView(bottomBanner , WeatherGlobals.defaultBanner);
      }

      @Override
      public void refreshUnits()
      {
         super.refreshUnits();
         // A new adapter is built instead of calling notifyDataSetChanged on the old one, because
         // the unit and time-format flags are fixed when an adapter is constructed.
         adapter = new ForecastListAdapter(getActivity(), null, dayObjects, timeZone, utcOffset, WeatherGlobals.dayFragmentTag, isFahrenheitTemperature(), is12HourFormat());
         dayList.setAdapter(adapter);
         adapter.notifyDataSetChanged();
      }
      
      @Override
      public void refreshSunTimes()
      {
         super.refreshSunTimes();
         // Rebuilt for the same reason as in refreshUnits, using the same lists and freshly read
         // preferences.
         adapter = new ForecastListAdapter(getActivity(), null, dayObjects, timeZone, utcOffset, WeatherGlobals.dayFragmentTag, isFahrenheitTemperature(), is12HourFormat());
         dayList.setAdapter(adapter);
         adapter.notifyDataSetChanged();
      }
      
}
