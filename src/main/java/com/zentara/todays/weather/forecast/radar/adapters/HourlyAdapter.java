/*
 * Renders hourly forecast rows for a RecyclerView, each with a weather icon, a time label and an
 * optional rain or snow chance row. The framework callbacks go through inflateHolder to
 * bindHolder, which also widens or narrows the time label to fit 24-hour or 12-hour text. Each row
 * forwards a tap to the ViewToggleListener and each touch event to the ViewClickListener together
 * with the row's position.
 */
package com.zentara.todays.weather.forecast.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewClickListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewToggleListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {

    public int selectedPosition = 0;

    protected Context context;
    private int timezoneOffset = 0;
    private boolean fahrenheit;
    private boolean use12Hour;
    private ViewToggleListener clickListener;
    private ViewClickListener touchListener;
    private ArrayList<DataHour> hours;

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timezoneOffset, boolean fahrenheit, boolean is12Hour, ViewToggleListener viewClickListener, ViewClickListener touchListener) {
        this.context = context;
        this.timezoneOffset = timezoneOffset;
        this.hours = hours;
        this.use12Hour = is12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = viewClickListener;
        this.touchListener = touchListener;
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HourlyViewHolder holder, final int position) {
        bindHolder(holder, position);
    }

    public HourlyViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        return new HourlyViewHolder(view);
    }

    public void bindHolder(HourlyViewHolder holder, final int position) {
        DataHour item = hours.get(position);
        // The icon comes from the icon code alone; a summary containing "humid" in any letter
        // case, such as "Humid and Overcast", replaces it with the humidity drawable.
        int summaryIcon = WeatherUtils.getWeatherIconResource(item.getIcon());
        if (item.getSummary().toLowerCase().contains("humid")) summaryIcon = R.drawable.humidity_min;
        holder.iconView.setImageResource(summaryIcon);

        try {
            // Math.round rounds to nearest, so "0.125" gives 12.5 and shows "13%". A null
            // probability makes parseFloat throw NullPointerException and non-numeric text throws
            // NumberFormatException; both reach the catch below.
            String rainChance = Math.round(Float.parseFloat(item.getPrecipProbability()) * 100)  + "%";
            holder.rainChanceText.setText(rainChance);

            // Only a type equal to "snow" ignoring case picks the snow icon; null or any other
            // type shows the rain icon.
            if (item.getPrecipType() != null && item.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Set visible explicitly because a recycled holder may have been hidden while bound to
            // an earlier row.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // Missing or malformed probability hides the rain chance row
            holder.rainChanceLayout.setVisibility(View.GONE);
        }
        // The params object is changed in place and set back below so the new width is applied to
        // the label.
        LinearLayout.LayoutParams lLayout = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();

        if (!use12Hour) {
            // 50dp fits "HH:mm"; the longer 12-hour text with its marker gets 70dp.
            lLayout.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.timeText.setText(DateHelper.formatWithPattern(item.getTime() * 1000L, timezoneOffset, "HH:mm"));
        } else {
            lLayout.width = UtilsLib.convertDPtoPixel(context, 70);
            // The formatted text is lowercased and its periods removed, so a marker written "P.M."
            // appears as "pm".
            holder.timeText.setText(DateHelper.formatWithPattern(item.getTime() * 1000L, timezoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.",""));
        }
        holder.timeText.setLayoutParams(lLayout);
        // A tap reports the row view and false to the toggle listener, when one is set.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null)
                    clickListener.onViewToggled(view, false);
            }
        });

        // Returning false leaves the touch unconsumed, so the click listener above still receives
        // the tap; this runs for each motion event of a gesture, not once per tap, and passes the
        // position captured at bind time.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchListener.onViewClicked(view, position);
                return false;
            }
        });
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView rainChanceText;
        public ImageView iconView;
        public ImageView rainChanceIcon;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;

        public HourlyViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tvHourItem);
            iconView = view.findViewById(R.id.ivIconHourly);
            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            hourLayout = view.findViewById(R.id.ll_hour);
            rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }
}
