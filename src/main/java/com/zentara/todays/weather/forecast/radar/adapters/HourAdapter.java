/*
 * Fills RecyclerView rows for hourly forecasts with a weather icon, a temperature, a clock time
 * and a precipitation icon with a percentage chance. The framework's create and bind callbacks
 * forward to inflateHolder and bindHolder, and each holder looks up its views once so rebinding
 * only sets values. Unit and clock style are fixed at construction: temperatures stored in
 * Fahrenheit are converted to Celsius per row when needed, and times are formatted with the stored
 * offset in 24-hour or 12-hour form.
 */
package com.zentara.todays.weather.forecast.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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

import java.util.ArrayList;

public class HourAdapter extends RecyclerView.Adapter<HourAdapter.HourViewHolder> {

    protected Context context;
    /**
     * Offset handed to DateHelper with every row's time; the constructor always overwrites the 0
     * default.
     */
    private int timezoneOffset = 0;
    private boolean fahrenheit;
    /**
     * True selects the "hh:mm a" pattern, false the "HH:mm" pattern.
     */
    private boolean use12Hour;
    private ViewToggleListener clickListener;
    private ViewClickListener detailListener;
    private ArrayList<DataHour> hours;

    public HourAdapter(Context context, ArrayList<DataHour> hours, int timezoneOffset, boolean fahrenheit, boolean is12Hour, ViewToggleListener viewClickListener, ViewClickListener detailListener) {
        this.context = context;
        this.timezoneOffset = timezoneOffset;
        this.hours = hours;
        this.use12Hour = is12Hour;
        this.fahrenheit = fahrenheit;
        this.clickListener = viewClickListener;
        this.detailListener = detailListener;
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public HourViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(view);
    }

    public void bindHolder(HourViewHolder holder, final int position) {
        DataHour item = hours.get(position);
        int summaryIcon = WeatherUtils.getWeatherIconResource(item.getSummary(), item.getIcon());
        holder.summaryIcon.setImageResource(summaryIcon);
        if (fahrenheit) {
            // Math.round rounds halves up, so a stored 71.5 shows "72".
            holder.tempText.setText(String.valueOf((Math.round(item.getTemperature()))));
        } else {
            // Values are stored in Fahrenheit; Celsius is derived and rounded at display.
            holder.tempText.setText(String.valueOf((Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperature())))));
        }
        // The item time is scaled by 1000 to milliseconds before formatting; the 24-hour pattern
        // gives text like "15:00", the 12-hour one "03:00" followed by a day-half marker.
        if (!use12Hour) {
            holder.timeText.setText(DateHelper.formatWithPattern(item.getTime() * 1000L, timezoneOffset, "HH:mm"));
        } else {
            holder.timeText.setText(DateHelper.formatWithPattern(item.getTime() * 1000L, timezoneOffset, "hh:mm a"));
        }

        // A null probability counts as "0" and unparsable text is caught, so both show "0%";
        // otherwise the fraction times 100 is truncated, so "0.5" shows "50%".
        StringBuilder rainProbStr = new StringBuilder();
        try {
            rainProbStr.append((int) (Float.parseFloat(item.getPrecipProbability() == null ? "0" : item.getPrecipProbability()) * 100.0F));
        } catch (NumberFormatException e) {
            rainProbStr.append("0");
        }
        rainProbStr.append("%");

        // The precipitation icon is picked from the hour's precipitation type.
        holder.rainChanceIcon.setImageResource(WeatherUtils.getPrecipIcon(item.getPrecipType()));
        holder.rainChanceText.setText(rainProbStr.toString());
    }

    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView tempText;
        public ImageView summaryIcon;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        private LinearLayout hourLayout;

        public HourViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tvHourItem);
            tempText = view.findViewById(R.id.tvTemperature);
            summaryIcon = view.findViewById(R.id.iv_hourly_summary);
            rainChanceText = view.findViewById(R.id.tv_hourly_rain_probability);
            rainChanceIcon = view.findViewById(R.id.iv_hourly_rain_probability);
            hourLayout = view.findViewById(R.id.ll_hour);
        }
    }
}
