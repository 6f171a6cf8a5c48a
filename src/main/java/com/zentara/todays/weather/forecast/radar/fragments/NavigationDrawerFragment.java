package com.zentara.todays.weather.forecast.radar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.custom.UnitSettingsDialog;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.lib.FeedbackUtils;
import com.zentara.todays.weather.forecast.radar.models.Event;
import com.zentara.todays.weather.forecast.radar.models.Settings;
import com.zentara.todays.weather.forecast.radar.news.WeatherNewsManager;
import com.zentara.todays.weather.forecast.radar.service.ServiceLockScreen;
import com.zentara.todays.weather.forecast.radar.util.AlarmScheduler;
import com.zentara.todays.weather.forecast.radar.util.AppStoreHelper;
import com.zentara.todays.weather.forecast.radar.util.NotificationChecker;
import com.zentara.todays.weather.forecast.radar.util.PermissionHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.listener.OnStatusListener;
import com.zentara.todays.weather.forecast.radar.widget_guide.AppWidgetsGuideActivity;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Drawer menu: item clicks, settings toggles that persist to PreferenceHelper, and the drawer
 * toggle. drawerLayout, drawerView and drawerToggle are static, so the last setUp call wins for
 * every instance.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, OnStatusListener {
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    private static ActionBarDrawerToggle drawerToggle;
    private MainActivity mainActivity2;
    private NotificationChecker notificationChecker;
    private OnStatusListener settingsListener;
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    private ToggleButton ongoingToggle;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton newsToggle;
    private ToggleButton hideBgToggle;
    private View fullVersionLayout;
    private String lockSource;
    private NavigationDrawerCallbacks callbacks;
    private boolean drawerLearned;
    private View rootView;
    /**
     * Defaults to 1, the position llHome selects. Restored from and saved under
     * "selected_navigation_drawer_position".
     */
    private int selectedPosition = 1;
    // Set while the lock screen toggle is changed from code, so its listener skips that change
    private boolean ignoreToggleEvents = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * The lock screen toggle listener and the "turn off" dialog call this listener without a null
     * check, so it must be set before the user touches that toggle.
     */
    public void setStatusListener(OnStatusListener statusListener) {
        settingsListener = statusListener;
    }

    @Override
    public void v() {
        super.v();
        // The flag is cleared again below because setChecked fires no listener when the state is
        // already equal. Without that, a stale flag would swallow the user's next lock screen tap.
        ignoreToggleEvents = true;
        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", m())));
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", m()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", m()));
        newsToggle.setChecked(WeatherNewsManager.isWeatherNewsEnabled(k()));
        hideBgToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", m()));
        ignoreToggleEvents = false;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        notificationChecker = new NotificationChecker(k());
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(m()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        mainActivity2 = (MainActivity) m();
        // Registered here and unregistered in x(). Both must stay paired, or unregisterReceiver
        // throws.
        mainActivity2.registerReceiver(unlockReceiver, new IntentFilter("com.forecast.dailyforecast.unlock"));
        d(true);
        EventBus.a().a(this);
    }

    @Override
    public void x() {
        mainActivity2.unregisterReceiver(unlockReceiver);
        EventBus.a().b(this);
        super.x();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && newsToggle != null) {
            newsToggle.setChecked(WeatherNewsManager.isWeatherNewsEnabled(k()));
        }
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is not cleared here. It is consumed only when the lock toggle's state
            // actually changes, so if the state matches it stays set until the next change.
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", m())));
            alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", m())));
        }
    };

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        d(true);
        setupViews();
        // Pushes lock state changes from the activity into onStatusChanged, so the toggle mirrors
        // changes made elsewhere.
        mainActivity2.setLockStateListener((OnStatusListener) this);
        return rootView;
    }

    public void setupViews() {
        TextView versionTextView = rootView.findViewById(R.id.tv_version);
        // If the version cannot be read, the label is simply left as inflated.
        try {
            PackageInfo pkgInfo = k().getPackageManager().getPackageInfo(k().getPackageName(), 0);
            String version = pkgInfo.versionName;
            versionTextView.setText(n().getString(R.string.app_version) + " " + version);
        } catch (Exception ignored) {
        }
        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llFeedback = rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llGetFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        newsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = rootView.findViewById(R.id.tg_hide_bg);
        if (Build.VERSION.SDK_INT < 19) {
            llWeatherRadar.setVisibility(View.GONE);
        }
        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        Type type = new TypeToken<Settings>() {}.getType();
        // A missing stored Settings falls back to defaults, so the toggles below never read from
        // null.
        Settings data = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", type, k());
        if (data == null) {
            data = new Settings();
        }
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", m()));
        // These values are provisional. Both branches below overwrite ongoingToggle's state, and
        // only the clickability of alarmToggle survives.
        if (notificationChecker.isNotificationAllowed()) {
            alarmToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }
        // With "KEY_REMEMBER" false, toggles show the Settings object and the temperature and time
        // listeners persist nothing.
        if (isRemember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", m())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", m())));
            alarmToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", m()));
            ongoingToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", m())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", m()));
        } else {
            timeFormatToggle.setChecked(data.isTimeFormat12);
            temperatureToggle.setChecked(data.isTemperatureF);
            alarmToggle.setChecked(data.isDailyNotification);
            ongoingToggle.setChecked(data.isOngoingNotification);
            lockScreenToggle.setChecked(data.isLockScreen);
        }
        // A copy is taken because the lambdas need an effectively final value.
        final boolean finalIsRemember = isRemember;
        temperatureToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (finalIsRemember) {
                if (b) PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", m());
                else PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", m());
                if (ongoingToggle.isChecked()) AlarmScheduler.startNotificationService(k());
                WeatherUtils.refreshWidgets(k());
                WeatherGlobals.hourHelper.a();
            }
        });
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, b) -> {
            if (finalIsRemember) {
                if (b) PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", m());
                else PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", m());
                WeatherUtils.refreshWidgets(k());
                WeatherGlobals.dayHelper.b();
                if (ongoingToggle.isChecked()) AlarmScheduler.startNotificationService(k());
            }
        });
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            // Consumes the one-shot flag set wherever the toggle is changed by code. It resets
            // immediately, so exactly one change is skipped.
            if (ignoreToggleEvents) {
                ignoreToggleEvents = false;
            } else if (!on) {
                showLockScreenOffDialog();
            } else if (WeatherUtils.hasOverlayPermission(m())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, m());
                // Save first, then notify, then start the service, so anyone reacting to the
                // status reads the saved value.
                settingsListener.onStatusChanged(true, "LOCK_SETTINGS");
                startLockScreen();
            } else {
                // The toggle is left checked while permission is requested. The next state change
                // is therefore treated as coming from code and is not acted on.
                ignoreToggleEvents = true;
                WeatherUtils.requestOverlayPermission(m());
            }
        });
        alarmToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            // Without notification permission, only a toast is shown, and neither the alarms nor
            // the preference change.
            if (notificationChecker.isNotificationAllowed()) {
                if (on) {
                    AlarmScheduler.scheduleDailyAlarms(k());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", m());
                } else {
                    AlarmScheduler.cancelDailyAlarms(k());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", m());
                }
            } else {
                Toast.makeText(m(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        ongoingToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (notificationChecker.isNotificationAllowed()) {
                if (on) {
                    AlarmScheduler.startNotificationService(k());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, m());
                } else {
                    AlarmScheduler.stopNotificationService(k());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, m());
                }
            } else {
                Toast.makeText(m(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        hideBgToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (on) PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, m());
            else PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, m());
            WeatherGlobals.forecastHelper.a();
        });
        newsToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (on) {
                if (!WeatherNewsManager.isWeatherNewsEnabled(k())) {
                    WeatherNewsManager.setWeatherNewsEnabled(k(), true);
                    ((MainActivity) getContext()).showOverlayPermissionDialog(false);
                }
            } else {
                if (WeatherNewsManager.isWeatherNewsEnabled(k())) {
                    // Order matters: news is disabled before setChecked(false). When that call
                    // re-enters this listener, the enabled check fails, so no dialog appears.
                    if (((MainActivity) k()).skipNewsOffConfirm) {
                        WeatherNewsManager.setWeatherNewsEnabled(k(), false);
                        newsToggle.setChecked(false);
                        ((MainActivity) k()).skipNewsOffConfirm = false;
                    } else {
                        showNewsOffDialog();
                    }
                }
            }
        });
        hideFullVersionButton();
    }

    public void showNewsOffDialog() {
        // Reverting to checked re-enters the listener with on=true. News is still enabled, so that
        // pass does nothing, and the toggle reads "on" until the user confirms.
        newsToggle.setChecked(true);
        new MaterialDialog.Builder(k())
                .a(R.string.lbl_daily_weather_news)
                .b(R.string.lbl_confirm_turn_off_weather_news)
                .d(R.string.txt_turn_off).b((dialog, which) -> {
                    // Disable before unchecking, so the re-entered listener sees news already off
                    // and does not open the dialog again.
                    WeatherNewsManager.setWeatherNewsEnabled(k(), false);
                    newsToggle.setChecked(false);
                })
                .c(R.string.txt_keep).b()
                .show();
    }

    public void hideFullVersionButton() {
        // Only hides the entry. In the free version the layout keeps its inflated visibility.
        if (AppConfig.isProVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    private void startLockScreen() {
        Toast.makeText(k(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent startIntent = new Intent(m(), ServiceLockScreen.class);
        m().startService(startIntent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(k())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(k());
        }
    }

    private void showLockScreenOffDialog() {
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(k());
        msgDialog.setMessage(R.string.txt_off_lock_screen);
        msgDialog.setPositiveButton(k().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stop the service before saving false and notifying, matching the reverse of the
                // "on" path.
                m().stopService(new Intent(m(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, m());
                settingsListener.onStatusChanged(false, "LOCK_SETTINGS");
            }
        });
        msgDialog.setNegativeButton(k().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Puts the toggle back to checked without reopening this dialog or restarting the
                // service.
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        // Not cancelable, so the toggle can't be left unchecked while the lock screen keeps
        // running.
        msgDialog.setCancelable(false);
        msgDialog.show();
    }

    private void showUnitSettingsDialog() {
        FragmentTransaction transaction = o().a();
        // Removes any fragment already tagged "dialog" in the same transaction, so two unit
        // dialogs never stack.
        Fragment prev = o().a("dialog");
        if (prev != null) {
            transaction.a(prev);
        }
        transaction.a((String) null);
        Handler handler = new Handler();
        // Shown 500 ms later, after closeDrawer has been started by the click handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog dialog = UnitSettingsDialog.newInstance();
                dialog.a(transaction, "dialog");
            }
        }, 500);
    }

    private void closeDrawer() {
        // No-op until setUp has supplied the layout.
        if (drawerLayout != null) drawerLayout.i(drawerView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed while the location screen is selected. Nothing here
                // unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                if (k() instanceof MainActivity) {
                    ((MainActivity) k()).openRadar();
                }
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                a(new Intent(k(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
            case R.id.llShare:
                closeDrawer();
                AppStoreHelper.shareApp(m());
                break;
            case R.id.llfeedback: {
                closeDrawer();
                // Subject is the string resource, a space, WeatherGlobals.pendingMessage, then the
                // literal "8.00". For example "X" + " " + "" + "8.00" gives "X 8.00".
                String subject = a(R.string.feedback_mail_sub_str) + " " + WeatherGlobals.pendingMessage + "8.00";
                String content = a(R.string.feedback_hint_str);
                FeedbackUtils.sendFeedbackMail(k(), WeatherGlobals.feedbackEmail,
                        subject, content);
                break;
            }
            case R.id.ll_report_problem: {
                closeDrawer();
                String subject = a(R.string.report_incorrect_st) + " " + WeatherGlobals.pendingMessage + "8.00";
                String content = a(R.string.report_hint_str);
                FeedbackUtils.sendFeedbackMail(k(), WeatherGlobals.feedbackEmail,
                        subject, content);
                break;
            }
            case R.id.ll_get_full_version:
                closeDrawer();
                AppStoreHelper.openProVersion(k());
                break;
            case R.id.llRate:
                closeDrawer();
                WeatherUtils.openRateApp(k());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppStoreHelper.openMoreApps(k());
                break;
            default:
                break;
        }
    }

    /**
     * Must run before the drawer is used. closeDrawer, selectItem and the menu handler depend on
     * the static fields set here.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = m().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(m(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void b(View drawerView) {
                super.b(drawerView);
                // Skips the follow-up call when r() is false for this fragment.
                if (!NavigationDrawerFragment.this.r()) return;
                NavigationDrawerFragment.this.m().d();
            }

            @Override
            public void a(View drawerView) {
                super.a(drawerView);
                if (!NavigationDrawerFragment.this.r()) return;
                // Written once. Later drawer events find drawerLearned true and skip the write.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.m())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }
                NavigationDrawerFragment.this.m().d();
            }
        };
        // Posted so the toggle is configured after the layout has been attached and measured.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.a(false);
                drawerToggle.a();
            }
        });
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks. Any other host fails
            // fast with a clearer message.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void d() {
        super.d();
        // Cleared so selectItem stops calling into the activity; it null-checks callbacks.
        callbacks = null;
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
    }

    @Override
    public boolean a(MenuItem item) {
        // Lets the drawer toggle consume the toolbar home button before normal menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.a(item);
    }

    public void selectItem(int position, boolean isClose) {
        selectedPosition = position;
        // isClose=false changes the selection and notifies without closing the drawer.
        if (drawerLayout != null && isClose) {
            drawerLayout.i(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onStatusChanged(boolean isLocked, String source) {
        // The flag is set and cleared around the call, because setChecked fires no listener when
        // the state already matches.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isLocked);
        ignoreToggleEvents = false;
        lockSource = source;
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void c_() {
        super.c_();
        // Re-reads the stored string, so a missing or non-"true" value shows Celsius. While the
        // remember branch is active, this fires the temperature listener, which saves the value
        // again.
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", m())));
    }

    @Override
    public void g_() {
        super.g_();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", m())));
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
