/*
 * Shows a settings dialog where the user picks temperature scale, 12/24-hour time, date format,
 * and wind speed, pressure and precipitation units. loadPreferences copies the stored values into
 * the fields and views. The toggles and the list pickers change only those fields and labels until
 * Done calls saveSettings, which writes every value back and asks the shared helpers in
 * WeatherGlobals to refresh. bindViews has to run before loadPreferences, because loadPreferences
 * writes into the views it binds.
 */
package com.zentara.todays.weather.forecast.radar.custom;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.util.AlarmScheduler;
import com.zentara.todays.weather.forecast.radar.util.DateFormatOptions;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment that allows user to choose units for various properties.
 */
public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {

    public static UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private TextView pressureText;
    private TextView precipitationText;
    private TextView precipitationLabel;
    private TextView distanceText;
    private TextView dateFormatText;
    private ToggleButton fahrenheitToggle;
    private ToggleButton timeFormatToggle;
    private View doneButton;
    /**
     * This field and the five below hold the pending choices. They are written to storage only by
     * saveSettings, and loadPreferences overwrites them from storage.
     */
    boolean fahrenheitEnabled = false;
    boolean use12HourFormat = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    private View rootView;
    private View distanceRow, pressureRow, precipitationRow, dateRow;
    /**
     * These option lists are built on first use by the matching picker and reused afterwards.
     */
    private List<String> windSpeedOptions, pressureOptions, precipitationOptions;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context is captured from the host activity before super.onCreate, and it is used
        // later by bindViews, loadPreferences and the pickers.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        bindViews();
        loadPreferences();
        // This runs in onCreateView, before the dialog shows its content, because Android accepts
        // window feature requests only before content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        fahrenheitToggle = rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format);
        dateFormatText = rootView.findViewById(R.id.tv_date_format);
        pressureText = rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = rootView.findViewById(R.id.tv_precipitation);
        distanceText = rootView.findViewById(R.id.tv_distance_format);

        distanceRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateRow.setOnClickListener(this);
        distanceRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // The toggle listeners only update the pending flags. Nothing is saved until Done is
        // pressed.
        fahrenheitToggle.setOnCheckedChangeListener((button, isChecked) -> {
            fahrenheitEnabled = isChecked;
        });
        timeFormatToggle.setOnCheckedChangeListener((button, isChecked) -> {
            use12HourFormat = isChecked;
        });
        // Removes every ':' from the shared precipitation label string, so this row shows it
        // without a trailing colon.
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));


        // The banner is attached only when ads are enabled in AppConfig and a default banner
        // object already exists.
        if (AppConfig.SHOW_ADS && WeatherGlobals.defaultBanner != null)
            AdHelper.attachAdView((LinearLayout) rootView.findViewById(R.id.ll_banner_dialog), WeatherGlobals.defaultBanner);


    }

    private void loadPreferences() {
        // The two flags are stored as strings. parseBoolean gives true only for "true" (in any
        // case), so a missing key or any other text reads as false.
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey ("KEY_FORMAT_TIME_12H", context));
        fahrenheitEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey ("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(use12HourFormat);
        fahrenheitToggle.setChecked(fahrenheitEnabled);

        // An empty value or the "SYSTEM_DATE_FORMAT" marker shows the system label. Any other
        // value is treated as a pattern and shown as the current time formatted by
        // UtilsLib.getDateTime.
        dateFormatText.setText(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT") ? context.getString(R.string.lbl_system) : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // Enum valueOf throws IllegalArgumentException when the stored string matches no constant
        // name, so these three keys must hold constant names.
        distanceText.setText(WeatherUtils.getWindSpeedUnitText(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherUtils.getPressureUnitText(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherUtils.getPrecipitationUnitText(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        //Stretch the dialog to full width and center it
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // copyFrom keeps the window's existing attributes, so only the width, height and gravity
        // set below change.
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        // Reloading on every resume resets any unsaved picks to the stored values, for example
        // after the app returns from the background.
        loadPreferences();
    }


    /**
     * Persists every choice and tells the shared helpers, which pass each change on to the
     * registered screens so they redraw with the new units, then closes via back press.
     */
    private void saveSettings() {
        // Each value is written before its matching refresh call, so the refresh runs after the
        // new value is stored. Widgets are updated after the temperature change and again after
        // the time format change.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheitEnabled), getActivity());
        WeatherUtils.updateAllWidgets(getContext());
        WeatherGlobals.temperatureHelper.refreshUnits();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourFormat), getActivity());
        WeatherUtils.updateAllWidgets(getContext());
        WeatherGlobals.dayHelper.refreshSunTimes();
        // The notification service is started again only when the ongoing-notification preference
        // is on.
        if(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()))
            AlarmScheduler.startNotificationService(getActivity());

        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherGlobals.dayHelper.refreshDate();
        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherGlobals.windSpeedHelper.refreshWindSpeed();
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherGlobals.pressureHelper.refreshPressure();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherGlobals.precipitationHelper.refreshPrecipitation();
        // Closes the dialog through the activity's back handling once every value has been stored.
        getActivity().onBackPressed();
    }


    /**
     * Returns today's date as text in the device's format, not the pattern itself. When the system
     * DATE_FORMAT setting is empty, the locale's medium date format is used instead.
     */
    private String getSystemDateFormat() {
        final String FORMAT = android.provider.Settings.System.getString(getContext().getContentResolver(), android.provider.Settings.System.DATE_FORMAT);

        String dateFormat = "";
        if (TextUtils.isEmpty(FORMAT)) {
            java.text.DateFormat df = DateFormat.getMediumDateFormat(getContext().getApplicationContext());
            dateFormat = df.format(System.currentTimeMillis());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
            dateFormat = sdf.format(System.currentTimeMillis());
        }
        return dateFormat.trim();
    }

    private void showDateFormatDialog() {
        // The list positions are offset by one. Position 0 is the system entry, and position i+1
        // is DateFormatOptions.optionsValue[i], shown as a sample date followed by its pattern in
        // brackets.
        List list = new ArrayList<String>();
        //Add system first
        list.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");
        //Add the rest of date formats
        for (int i = 0; i < DateFormatOptions.optionsValue.length; i++) {
            list.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormatOptions.optionsValue[i]) + " (" + DateFormatOptions.optionsValue[i] + ")");
        }
        // The preselected row defaults to 0 (system), which also covers an empty value and the
        // "SYSTEM_DATE_FORMAT" marker. If dateFormat equals optionsValue[2], the loop picks row 3.
        int currentSelectedDateFormat = 0;
        for (int i = 0; i < DateFormatOptions.optionsValue.length; i++) {
            if (dateFormat.equals(DateFormatOptions.optionsValue[i])) currentSelectedDateFormat = i + 1;//Plus one for system
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(list).itemsCallbackSingleChoice(currentSelectedDateFormat, (dialog, itemView, which, text) -> {
            // Row 0 stores the "SYSTEM_DATE_FORMAT" marker, which loadPreferences also reads as
            // the system format. Any other row undoes the +1 offset, so row 3 stores
            // optionsValue[2].
            if (which == 0) {//system
                dateFormat = "SYSTEM_DATE_FORMAT";
                dateFormatText.setText(getContext().getString(R.string.lbl_system));
            } else {//others
                dateFormat = DateFormatOptions.optionsValue[which - 1];
                dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
            }
            // Returning true accepts the choice. The Cancel button leaves dateFormat and the label
            // as they were.
            return true;
        }).negativeText(R.string.button_cancel).build().show();
    }

    private void showWindSpeedDialog() {
        if (windSpeedOptions == null)
            windSpeedOptions = WindSpeed.getList(context);
        // The preselected row is the unit's index in WindSpeed.values(). If nothing matches, row 0
        // is used.
        int currentSelectedWindSpeed = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString()))
                currentSelectedWindSpeed = i;
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedOptions).itemsCallbackSingleChoice(currentSelectedWindSpeed, (dialog, itemView, which, text) -> {
            // Rows 0 to 4 map to Mph, Kmh, Ms, Knot and Fts in that order. This mapping must stay
            // in the same order as WindSpeed.getList and WindSpeed.values(), or the preselected
            // row and the saved unit will not line up.
            if (which == 0) {
                windSpeedUnit = WindSpeed.Mph.toString();
                distanceText.setText(WeatherUtils.getWindSpeedUnitText(context, WindSpeed.Mph));
            } else if (which == 1) {
                windSpeedUnit = WindSpeed.Kmh.toString();
                distanceText.setText(WeatherUtils.getWindSpeedUnitText(context, WindSpeed.Kmh));
            } else if (which == 2) {
                windSpeedUnit = WindSpeed.Ms.toString();
                distanceText.setText(WeatherUtils.getWindSpeedUnitText(context, WindSpeed.Ms));
            } else if (which == 3) {
                windSpeedUnit = WindSpeed.Knot.toString();
                distanceText.setText(WeatherUtils.getWindSpeedUnitText(context, WindSpeed.Knot));
            } else if (which == 4) {
                windSpeedUnit = WindSpeed.Fts.toString();
                distanceText.setText(WeatherUtils.getWindSpeedUnitText(context, WindSpeed.Fts));
            }
            return true;
        }).negativeText(R.string.button_cancel).build().show();
    }

    private void showPressureDialog() {
        if (pressureOptions == null)
            pressureOptions = Pressure.getList(context);

        // The preselected row is the unit's index in Pressure.values(), and 0 is used when nothing
        // matches.
        int currentSelectedPressure = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString()))
                currentSelectedPressure = i;
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureOptions).itemsCallbackSingleChoice(currentSelectedPressure, (dialog, itemView, which, text) -> {
            // Rows 0 to 3 map to mmHg, inHg, hPa and mbar. This order has to match
            // Pressure.getList and Pressure.values() for the preselected row to be the stored
            // unit.
            if (which == 0) {
                pressureUnit = Pressure.mmHg.toString();
                pressureText.setText(WeatherUtils.getPressureUnitText(context, Pressure.mmHg));
            } else if (which == 1) {
                pressureUnit = Pressure.inHg.toString();
                pressureText.setText(WeatherUtils.getPressureUnitText(context, Pressure.inHg));
            } else if (which == 2) {
                pressureUnit = Pressure.hPa.toString();
                pressureText.setText(WeatherUtils.getPressureUnitText(context, Pressure.hPa));
            } else if (which == 3) {
                pressureUnit = Pressure.mbar.toString();
                pressureText.setText(WeatherUtils.getPressureUnitText(context, Pressure.mbar));
            }
            return true;
        }).negativeText(R.string.button_cancel).build().show();
    }

    private void showPrecipitationDialog() {
        if (precipitationOptions == null)
            precipitationOptions = Precipitation.getList(context);

        // The preselected row is the unit's index in Precipitation.values(), and 0 is used when
        // nothing matches.
        int currentSelectedPrecipitation = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString()))
                currentSelectedPrecipitation = i;
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationOptions).itemsCallbackSingleChoice(currentSelectedPrecipitation, (dialog, itemView, which, text) -> {
            // Row 0 is mm and row 1 is in, in the same order as Precipitation.getList. Any other
            // row leaves the pending unit unchanged.
            if (which == 0) {
                precipitationUnit = Precipitation.mm.toString();
                precipitationText.setText(WeatherUtils.getPrecipitationUnitText(context, Precipitation.mm));
            } else if (which == 1) {
                precipitationUnit = Precipitation.in.toString();
                precipitationText.setText(WeatherUtils.getPrecipitationUnitText(context, Precipitation.in));
            }
            return true;
        })
                .negativeText(R.string.button_cancel).build().show();
    }

    @Override
    public void onClick(View v) {
        // Only the Done button and the four setting rows are registered in bindViews. A click on
        // any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_done:
                saveSettings();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
        }
    }
}
