/*
 * Binds a list of daily forecasts into RecyclerView rows: each row shows a day name, a weather
 * icon, high and low temperatures, a precipitation icon and a percentage chance. The framework's
 * onCreateViewHolder and onBindViewHolder forward to the public inflateHolder and bindHolder, and
 * the holder looks up the row's views once so binding only sets values. Temperatures are stored in
 * Fahrenheit in the data and converted per row when Celsius is chosen. When a ViewSelectListener
 * is given, the day name is underlined and tapping it reports the row position.
 */
package com.zentara.todays.weather.forecast.radar.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewSelectListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewToggleListener;

import java.util.ArrayList;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    protected Context context;
    /**
     * Time zone used to turn each day's timestamp into a weekday name.
     */
    private String timeZoneId;
    /**
     * Fixed at construction; true shows the stored Fahrenheit values, false converts them to
     * Celsius.
     */
    private boolean fahrenheit;
    private ViewToggleListener listener;
    /**
     * When null, day names are plain text and no tap handler is attached.
     */
    private ViewSelectListener clickListener;
    private ArrayList<DataDay> days;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean fahrenheit, ViewToggleListener listener, ViewSelectListener viewClickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.fahrenheit = fahrenheit;
        this.listener = listener;
        this.clickListener = viewClickListener;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public DayViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    public void bindHolder(DayViewHolder holder, final int position) {
        DataDay item = days.get(position);
        // The weekday comes from the item time read in the adapter's zone, so the same instant can
        // name a different day in another zone.
        String day = WeatherUtils.getDayName(item.getTime(), timeZoneId, context);
        if (clickListener != null) {
            // The two-argument fromHtml exists only from API 24 (N), so older devices use the
            // one-argument form; both render the underline that marks the name as tappable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + day + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + day + "</u>"));
            }
        } else {
            holder.dayText.setText(day);
        }
        // The icon is chosen from both the summary text and the icon code.
        int summaryIcon = WeatherUtils.getWeatherIconResource(item.getSummary(), item.getIcon());
        holder.iconView.setImageResource(summaryIcon);
        // These rounded values only feed the branch tests below; the text set in each branch is
        // computed again from the raw item values.
        long maxTemp = Math.round(item.getTemperatureMax());
        long minTemp = Math.round(item.getTemperatureMin());
        long maxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax()));
        long minCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin()));
        // Temperatures arrive in Fahrenheit and are rounded, e.g. 21.6 shows 22; the single-digit
        // checks pick branches that set the same text.
        if (fahrenheit) {
            if (maxTemp < 10 && maxTemp >= 0)
                holder.minTempText.setText("" + Math.round(item.getTemperatureMin()));
            else
                holder.minTempText.setText("" + Math.round(item.getTemperatureMin()));
            if (minTemp < 10 && minTemp >= 0)
                holder.maxTempText.setText("" + Math.round(item.getTemperatureMax()));
            else
                holder.maxTempText.setText("" + Math.round(item.getTemperatureMax()));
        } else {
            if (maxCelsius < 10 && maxCelsius >= 0)
                holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax())));
            else
                holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax())));
            if (minCelsius < 10 && minCelsius >= 0)
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin())));
            else
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin())));
        }
        // The precipitation icon follows the precipitation type of the day.
        holder.rainChanceIcon.setImageResource(WeatherUtils.getPrecipIcon(item.getPrecipType()));
        StringBuilder probSb = new StringBuilder();
        // The probability is a fraction held as a string; null is treated as "0" and unparsable
        // text is caught, so both show "0%". The cast to int truncates, so "0.125" gives 12.5 and
        // shows "12%".
        try {
            probSb.append((int) (Float.parseFloat(item.getPrecipProbability() == null ? "0" : item.getPrecipProbability()) * 100.0F));
        } catch (NumberFormatException e) {
            probSb.append("0");
        }
        String probStr = probSb.append("%").toString();
        holder.rainChanceText.setText(probStr);

        // The lambda captures the position at bind time and passes false as the third argument, so
        // a tap reports the position this row had when last bound.
        if (clickListener != null) {
            holder.dayText.setOnClickListener(v -> {
                if (clickListener != null)
                    clickListener.onViewSelected(v, position, false);
            });
        }
    }

    /**
     * Caches the row's child views, looked up once per inflated row.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public ImageView iconView;
        public RelativeLayout dayLayout;

        public DayViewHolder(View view) {
            super(view);
            dayText = view.findViewById(R.id.tvDayItem);
            minTempText = view.findViewById(R.id.tvMinTemperature);
            maxTempText = view.findViewById(R.id.tvMaxTemperature);
            rainChanceText = view.findViewById(R.id.tv_rain_probability);
            rainChanceIcon = view.findViewById(R.id.iv_rain_probability);
            iconView = view.findViewById(R.id.ivIconDay);
            dayLayout = view.findViewById(R.id.rl_day);
        }
    }


}
