/*
 * First-run settings screen. On launch it either forwards straight to MainActivity when setup was
 * already completed, or shows the settings form: toggles for temperature unit, clock format, lock
 * screen and two kinds of notification, plus a wind-speed unit picker. Toggle changes only update
 * an in-memory Settings object. The Done button writes them to preferences, schedules or cancels
 * alarms and the notification service, refreshes the global unit helpers and closes the screen,
 * while the wind-speed choice is saved at once. Each resume asks LocationDetector for the location
 * until a reply arrives, and onSuccess uses the country code to preset Fahrenheit and imperial
 * units.
 */
package com.zentara.todays.weather.forecast.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.network.LocationDetector;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.util.AlarmScheduler;
import com.zentara.todays.weather.forecast.radar.util.CountryCodes;
import com.zentara.todays.weather.forecast.radar.util.DateFormatOptions;
import com.zentara.todays.weather.forecast.radar.util.NotificationChecker;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.LocationNetwork;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.Settings;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.news.WeatherNewsManager;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {
    /**
     * Draft of the user's choices, filled by the toggle listeners and by auto-detection; it
     * reaches preferences only when Done is pressed.
     */
    private Settings settings = new Settings();
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private NotificationChecker notificationChecker;
    private PreferenceHelper preferences = new PreferenceHelper();
    private TextView windSpeedText;
    private View windSpeedLayout;
    /**
     * Set once an IP-location reply containing a country code arrives, which stops onResume from
     * asking again.
     */
    private boolean unitsDetected = false;

    private void checkNewsService(){
        try {
            // Exceptions from starting the news service are printed and otherwise ignored, so
            // onCreate carries on.
            if (WeatherNewsManager.isWeatherNewsEnabled(this)) {
                WeatherNewsManager.startScreenService(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);


        DebugLog.loge(UtilsLib.getInfoDevices(this));

        // Location permission is requested up front; the result is not awaited here.
        if (!RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
            RuntimePermissions.requestLocationPermission(getActivityContext());
        }
        // The key defaults to true, so on the first launch news is marked as shown today and the
        // flag is cleared, which makes this block run once.
        if(preferences .getBooleanSPR("KEY_FIRST_APP_INSTALLED",getActivityContext(),true)){
            WeatherNewsManager.markShownToday(getActivityContext());
            preferences.saveBooleanSPR("KEY_FIRST_APP_INSTALLED",false,getActivityContext());
        }
        checkNewsService();
        // When setup is remembered, finish() has already been called inside onCreate. The
        // framework then skips onStart and onResume, so the views below are never bound or used.
        if (redirectIfRemembered()) {
            return;
        }

        final TextView btnDone = (TextView) findViewById(R.id.tvDone);

        notificationChecker = new NotificationChecker(this.getActivityContext());

        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        windSpeedText = (TextView) findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);


        ToggleButton dailyNotificationToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNotificationToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);

        // Both run before the toggle listeners are attached, so the setChecked in initTimeFormat
        // fires no listener and must write to settings itself.
        initTimeFormat();
        initDateFormat();
        // Shows the stored wind-speed unit, or Kmh when none is stored; valueOf needs the stored
        // text to be an exact WindSpeed constant name.
        windSpeedText.setText(WeatherUtils.getWindSpeedUnitText(this.getActivityContext(),
                WindSpeed.valueOf(SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));


        assert temperatureToggle != null;

        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });


        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the lock screen on without overlay permission opens the permission
                // request. The draft still records true, and onActivityResult unchecks the toggle
                // if the permission is still missing.
                if (isChecked && !RuntimePermissions.checkOverlayPermission(SettingActivity.this)) {
                    WeatherUtils.requestOverlayPermission(SettingActivity.this);
                }
                settings.isLockScreen = isChecked;
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        // Without notification permission, both notification toggles ignore taps and keep their
        // starting state.
        if (notificationChecker.isNotificationAllowed()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }
        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });


        assert btnDone != null;
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity, then writes every draft value to preferences.
                Intent mainIntent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(mainIntent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                // Storing "true" here is what redirectIfRemembered reads on later launches to skip
                // this screen. Some values are stored as text built by concatenation
                // ("true"/"false") and others as booleans, so each key must be read with the
                // matching getter.
                preferences.saveStringSPR("KEY_REMEMBER", "true", getInstance());
                preferences.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                preferences.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getInstance());
                preferences.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + settings.isTemperatureF, getInstance());
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                preferences.saveStringSPR("KEY_NOTIFICATION", "" + settings.isDailyNotification, getActivityContext());
                preferences.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                preferences.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

                // Alarms and the ongoing service change only when notifications are allowed.
                // Otherwise a toast asks the user to enable them, and the current schedule is left
                // as it was.
                if (notificationChecker.isNotificationAllowed()) {
                    if (settings.isDailyNotification) {
                        AlarmScheduler.scheduleDailyAlarms(getActivityContext());
                    } else {
                        AlarmScheduler.cancelDailyAlarms(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification,
                            Toast.LENGTH_LONG).show();
                }
                if (notificationChecker.isNotificationAllowed()) {
                    if (settings.isOngoingNotification) {
                        AlarmScheduler.startNotificationService(getActivityContext());
                    } else {
                        AlarmScheduler.stopNotificationService(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification,
                            Toast.LENGTH_LONG).show();
                }
                // The global helpers re-read the units just saved, so anything using them picks up
                // the new choices.
                WeatherGlobals.windSpeedHelper.refreshWindSpeed();
                WeatherGlobals.temperatureHelper.refreshUnits();
                WeatherGlobals.dayHelper.refreshSunTimes();
                SettingActivity.this.finish();
            }
        });

    }


    // A space in the formatted time means an AM/PM marker, i.e. the 12-hour format
    public void initTimeFormat() {
        try {
            String defaultTimeFormat = DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis()).trim();
            // Example: a system time of "3:45 PM" contains a space and selects the 12-hour clock,
            // while "15:45" leaves the default. The check only switches the 12-hour format on,
            // never off.
            if (defaultTimeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void showWindSpeedDialog() {
        List<String> items = WindSpeed.getList(this.getActivityContext());
        // Preselects the list position whose WindSpeed constant matches the stored unit, which
        // defaults to Mph here; a value that matches nothing keeps position 0.
        int defaultSelected = 0;
        String value = SharedPreference.getString(this.getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (value.equals(WindSpeed.values()[i].toString())) defaultSelected = i;
        }
        new MaterialDialog.Builder(this.getActivityContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(items)
                .itemsCallbackSingleChoice(defaultSelected,
                        (dialog, view, which, text) -> {

                            // The chosen position maps to 0 Mph, 1 Kmh, 2 Ms, 3 Knot and 4 Fts. It
                            // is saved and shown at once rather than on Done; any other position
                            // changes nothing.
                            if (which == 0) {
                                SharedPreference.setString(getActivityContext(),
                                        "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                                windSpeedText.setText(WeatherUtils.getWindSpeedUnitText(getActivityContext(), WindSpeed.Mph));
                            } else if (which == 1) {
                                SharedPreference.setString(getActivityContext(),
                                        "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                                windSpeedText.setText(WeatherUtils.getWindSpeedUnitText(getActivityContext(), WindSpeed.Kmh));
                            } else if (which == 2) {
                                SharedPreference.setString(getActivityContext(),
                                        "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                                windSpeedText.setText(WeatherUtils.getWindSpeedUnitText(getActivityContext(), WindSpeed.Ms));
                            } else if (which == 3) {
                                SharedPreference.setString(getActivityContext(),
                                        "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                                windSpeedText.setText(WeatherUtils.getWindSpeedUnitText(getActivityContext(), WindSpeed.Knot));
                            } else if (which == 4) {
                                SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                                windSpeedText.setText(WeatherUtils.getWindSpeedUnitText(getActivityContext(), WindSpeed.Fts));
                            }
                            // Returning true lets the dialog accept the selected item.
                            return true;
                        })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    // Stores the first known pattern that formats today's date like the system date format does
    public void initDateFormat() {
        try {
            // The system date_format setting is used when set; an empty or missing value falls
            // back to the locale's medium date format.
            String format = android.provider.Settings.System.getString(this.getContentResolver(), "date_format");
            java.text.DateFormat dateTimeFormat = TextUtils.isEmpty(format) ? DateFormat.getMediumDateFormat(getApplicationContext()) : new SimpleDateFormat(format);
            // The field order is read only for logging.
            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i=0;i<chars.length;i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }
            String currentTime = dateTimeFormat.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // Formats the current time with each known pattern and stores the first whose text
            // equals the system-formatted date; if none matches, DATE_FORMAT is left unchanged. On
            // a day whose day and month numbers are equal, patterns that differ only in day/month
            // order give the same text, so the one earlier in PATTERNS wins.
            for (int y = 0; y < DateFormatOptions.PATTERNS.length; y++) {
                String expectTime = UtilsLib.getDateTime(System.currentTimeMillis(), DateFormatOptions.PATTERNS[y]).trim();
                if (expectTime.equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", DateFormatOptions.PATTERNS[y]);
                    DebugLog.loge("Date pattern: " + DateFormatOptions.PATTERNS[y]);
                    return;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    public boolean redirectIfRemembered() {
        // parseBoolean yields true only for the text "true" in any case; a missing value gives
        // false, so a fresh install shows the form.
        boolean isRemember = Boolean.parseBoolean(preferences.getStringKey("KEY_REMEMBER", SettingActivity.this));
        if (isRemember) {
            Intent mainIntent = new Intent(SettingActivity.this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // When the launch came from a widget, its location extra is passed on together with
            // KEY_HAS_WIDGET set to true.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                mainIntent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                mainIntent.putExtra("KEY_HAS_WIDGET", true);
            }
            // NO_ANIMATION together with overridePendingTransition(0, 0) makes the jump to
            // MainActivity without a transition animation.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainIntent);
            SettingActivity.this.overridePendingTransition(0, 0);
            SettingActivity.this.finish();
        } else {
            // The first-time setup runs only on a first run, before the form is built.
            WeatherUtils.prepareFirstSetup(getActivityContext());
        }
        return isRemember;
    }

    @Override
    public void onSuccess(RequestType requestType, String objectString, String errorMessage) {
        super.onSuccess(requestType, objectString, errorMessage);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // The plain text check sets unitsDetected even if the JSON parsing below fails, so a
            // malformed reply is not requested again.
            if (objectString.contains("country_code")) {
                unitsDetected = true;
                try {
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(objectString, JsonObject.class);
                    LocationNetwork locationNetwork = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
                    }.getType());
                    String countryCode = locationNetwork.country_code;
                    // A match switches on Fahrenheit but never switches it off.
                    for (int i = 0; i < CountryCodes.COUNTRY_CODES_A.length; i++) {
                        if (CountryCodes.COUNTRY_CODES_A[i].equals(countryCode)) {
                            settings.isTemperatureF = true;
                            // setChecked also fires the toggle listener, which writes the same
                            // value to the draft.
                            temperatureToggle.setChecked(true);
                            break;
                        }
                    }

                    // Countries in the second list get Mph wind speed and inch precipitation
                    // written straight to preferences, unlike Fahrenheit, which waits for Done.
                    for (int i = 0; i < CountryCodes.COUNTRY_CODES_B.length; i++) {
                        if (CountryCodes.COUNTRY_CODES_B[i].equals(countryCode)) {
                            SharedPreference.setString(this.getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                            SharedPreference.setString(this.getActivityContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedUnitText(this.getActivityContext(), WindSpeed.Mph));
                            break;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location detection runs on each resume until an answer came back through onSuccess; a
        // later answer would undo the units the user chose since.
        if (!unitsDetected) new LocationDetector(this).detectLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a return with request code 1102, an overlay permission that is still missing
        // unchecks the lock-screen toggle, and its listener then sets isLockScreen to false.
        if (requestCode == 1102) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishSafely() {
        // The base method finishes only once until onStop, but the extra finish() makes this
        // screen finish on every call.
        super.finishSafely();
        this.finish();
    }
}
