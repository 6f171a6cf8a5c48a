package com.zentara.todays.weather.forecast.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zentara.todays.weather.forecast.radar.fragments.WeatherDetailDialogs;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;

import java.util.ArrayList;

/**
 * Rows of the list screens: one per hour when the mode is WeatherGlobals.hourFragmentTag, else one
 * per day, drawn as HourAdapter and DayAdapter draw them. A tap on a row opens the detail dialog of
 * that hour or day.
 */
public class ForecastListAdapter extends BaseAdapter {

    protected Context context;
    private String timeZoneId;
    private int utcOffset;
    private boolean hourMode;
    private String moonPhase;
    private ArrayList<DataHour> hours = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private HourAdapter hourAdapter;
    private DayAdapter dayAdapter;
    private WeatherDetailDialogs detailDialogs = new WeatherDetailDialogs();

    public ForecastListAdapter(Context context, ArrayList<Object> hourItems, ArrayList<Object> dayItems, String timeZoneId, int utcOffset, String mode, boolean fahrenheit, boolean is12Hour) {
        this.context = context;
        this.timeZoneId = timeZoneId;
        this.utcOffset = utcOffset;
        // A null or unknown mode gives day mode.
        this.hourMode = WeatherGlobals.hourFragmentTag.equals(mode);
        // Only rows of the mode's type are shown; the other list may be null.
        for (Object item : hourMode ? hourItems : dayItems) {
            if (item instanceof DataHour) {
                hours.add((DataHour) item);
            } else if (item instanceof DataDay) {
                days.add((DataDay) item);
            }
        }
        // Both row adapters take the Fahrenheit flag as the callers of DayAdapter and HourAdapter do.
        hourAdapter = new HourAdapter(context, hours, utcOffset, fahrenheit, is12Hour, null, null);
        dayAdapter = new DayAdapter(context, days, timeZoneId, fahrenheit, null, null);
    }

    /**
     * Hours carry no moon phase, so the hour dialog shows this one (the day's).
     */
    public void setMoonPhase(String moonPhase) {
        // Null until set, and that null reaches the hour dialog.
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        // Counts only items of the mode's type, so skipped items never take a row.
        return hourMode ? hours.size() : days.size();
    }

    @Override
    public Object getItem(int position) {
        return hourMode ? hours.get(position) : days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecyclerView.ViewHolder holder;
        if (hourMode) {
            // hourMode is fixed at construction, so a recycled view's tag always holds a holder of
            // this type.
            HourAdapter.HourViewHolder hourHolder = convertView == null
                    ? hourAdapter.inflateHolder(parent, 0) : (HourAdapter.HourViewHolder) convertView.getTag();
            hourAdapter.bindHolder(hourHolder, position);
            holder = hourHolder;
        } else {
            DayAdapter.DayViewHolder dayHolder = convertView == null
                    ? dayAdapter.inflateHolder(parent, 0) : (DayAdapter.DayViewHolder) convertView.getTag();
            dayAdapter.bindHolder(dayHolder, position);
            holder = dayHolder;
        }
        // Tagged on every bind, so the cast above finds the holder when this view comes back as
        // convertView.
        holder.itemView.setTag(holder);
        // The listener is set again on each bind, so a recycled row opens its new position and not
        // the old one.
        holder.itemView.setOnClickListener(v -> {
            if (hourMode) {
                // Both kinds use the same dialog call, with null in the slot of the kind not
                // shown.
                detailDialogs.showHourlyDetailDialog(context, null, hours.get(position), utcOffset, timeZoneId, moonPhase);
            } else {
                detailDialogs.showHourlyDetailDialog(context, days.get(position), null, utcOffset, timeZoneId, moonPhase);
            }
        });
        return holder.itemView;
    }
}
