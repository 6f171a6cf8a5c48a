/*
 * Builds the app's navigation drawer: menu rows dispatched through one click handler, plus toggle
 * buttons that write settings to preferences and start or stop alarms, the ongoing notification
 * and the lock screen service. Toggle states are loaded in setupViews before any listener is
 * attached, then reloaded in onResume, on an unlock broadcast, on an EventBus news event and
 * through onStatusChanged from the hosting MainActivity. The ignoreToggleEvents flag lets code
 * move the lock screen toggle without its listener reacting. The host must be a MainActivity
 * implementing NavigationDrawerCallbacks, and must call setUp with its DrawerLayout before the
 * drawer toggle exists.
 */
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
import com.zentara.todays.weather.forecast.radar.service.LockScreen;
import com.zentara.todays.weather.forecast.radar.util.AlarmScheduler;
import com.zentara.todays.weather.forecast.radar.util.AppStoreHelper;
import com.zentara.todays.weather.forecast.radar.util.NotificationChecker;
import com.zentara.todays.weather.forecast.radar.util.PermissionHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.RuntimePermissions;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.listener.OnStatusListener;
import com.zentara.todays.weather.forecast.radar.widget_guide.AppWidgetsGuideActivity;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnStatusListener so MainActivity can push lock screen state into the toggle, after
 * onCreateView registers this fragment through setLockStateListener.
 */
public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, OnStatusListener {
    /**
     * Static, so these are shared by every instance; both are assigned in setUp and stay null
     * until it runs, which closeDrawer and selectItem check for.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Created in setUp; onOptionsItemSelected dereferences it, so menu handling depends on setUp
     * having run.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * The host activity, cast in onCreate; it also holds the unlock receiver registration.
     */
    private MainActivity mainActivity2;
    private NotificationChecker notificationChecker;
    /**
     * Receives lock screen changes made from this drawer with the source LOCK_SETTINGS; it must be
     * set through setStatusListener before the user flips the lock screen toggle.
     */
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
    /**
     * Whether the drawer has been opened before, read from default shared preferences in onCreate
     * and written the first time onDrawerOpened runs.
     */
    private boolean drawerLearned;
    private View rootView;
    /**
     * Position reported to the host; onClick passes 1 for the home row and 0 for the location row.
     * It is saved in onSaveInstanceState and restored in onCreate.
     */
    private int selectedPosition = 1;
    // Set while the lock screen toggle is changed from code, so its listener skips that change
    private boolean ignoreToggleEvents = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public void setStatusListener(OnStatusListener statusListener) {
        settingsListener = statusListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the lock screen listener checks this flag; the other toggles still run their
        // listeners when the stored value differs from the shown state, which can save that value
        // again and start or stop services.
        ignoreToggleEvents = true;
        alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        newsToggle.setChecked(WeatherNewsManager.isWeatherNewsEnabled(getContext()));
        hideBgToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationChecker = new NotificationChecker(getContext());
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        // Restores the position written by onSaveInstanceState under the same key.
        if (savedInstanceState != null) selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        // Throws ClassCastException if the host is not a MainActivity.
        mainActivity2 = (MainActivity) getActivity();
        // Registered here and unregistered in onDestroy(). Both must stay paired, or unregisterReceiver
        // throws.
        mainActivity2.registerReceiver(unlockReceiver, new IntentFilter("com.forecast.dailyforecast.unlock"));
        setHasOptionsMenu(true);
        // Enables onMessageEvent; paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate.
        mainActivity2.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && newsToggle != null) {
            newsToggle.setChecked(WeatherNewsManager.isWeatherNewsEnabled(getContext()));
        }
    }

    /**
     * Refreshes the lock screen and alarm toggles from preferences whenever a broadcast with this
     * action arrives while the fragment exists.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared again as in onResume, because setChecked fires no listener when the state
            // already matches, and a stale flag would swallow the user's next lock screen tap.
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            ignoreToggleEvents = false;
            // The alarm toggle is not guarded by the flag, so if its state changes, its listener
            // schedules or cancels daily alarms and saves the value again.
            alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        setupViews();
        // Lets MainActivity call onStatusChanged, which needs lockScreenToggle that setupViews has
        // just looked up.
        mainActivity2.setLockStateListener(this);
        return rootView;
    }

    /**
     * Finds every view, sets the toggles' first states and only then attaches their listeners, so
     * loading stored states does not save them back or start services.
     */
    public void setupViews() {
        TextView versionTextView = rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, the version label keeps its layout text.
        try {
            PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pkgInfo.versionName;
            versionTextView.setText(getResources().getString(R.string.app_version) + " " + version);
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
        // The radar row is hidden below API level 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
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
        // The Settings object is read back with a Gson TypeToken; when nothing is stored, a new
        // Settings with its default fields is used.
        Type type = new TypeToken<Settings>() {}.getType();
        Settings data = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", type, getContext());
        if (data == null) {
            data = new Settings();
        }
        // KEY_REMEMBER picks the source of the first states: the per-key string and boolean values
        // when true, the Settings object otherwise. It is captured once here, so the unit and time
        // listeners keep the value read at setup.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // The ongoing state set here is overwritten by either branch below; the alarm toggle's
        // clickability is what this check leaves in place.
        if (notificationChecker.isNotificationAllowed()) {
            alarmToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }
        if (isRemember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            alarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(data.isTimeFormat12);
            temperatureToggle.setChecked(data.isTemperatureF);
            alarmToggle.setChecked(data.isDailyNotification);
            ongoingToggle.setChecked(data.isOngoingNotification);
            lockScreenToggle.setChecked(data.isLockScreen);
        }
        // When isRemember is false, flipping this toggle changes only the button. Otherwise it
        // saves the unit as a string, restarts the ongoing notification service if that toggle is
        // on, and refreshes widgets and the temperature helper.
        temperatureToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (isRemember) {
                if (on) PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                else PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                if (ongoingToggle.isChecked()) AlarmScheduler.startNotificationService(getContext());
                WeatherUtils.updateAllWidgets(getContext());
                WeatherGlobals.temperatureHelper.refreshUnits();
            }
        });
        // Same pattern as the temperature toggle, but refreshes sun times through the day helper.
        timeFormatToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (isRemember) {
                if (on) PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                else PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                WeatherUtils.updateAllWidgets(getContext());
                WeatherGlobals.dayHelper.refreshSunTimes();
                if (ongoingToggle.isChecked()) AlarmScheduler.startNotificationService(getContext());
            }
        });
        // Four cases: a code change consumes the flag and does nothing; turning off asks for
        // confirmation before anything is saved; turning on with overlay permission saves true,
        // notifies and starts the service; without permission the flag is set and permission is
        // requested, leaving the stored value as it was. Trace of the last case: the toggle shows
        // on, onResume later sets it back to the stored false, and that change hits the flag and
        // clears it.
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (ignoreToggleEvents) {
                ignoreToggleEvents = false;
            } else if (!on) {
                showLockScreenOffDialog();
            } else if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                settingsListener.onStatusChanged(true, "LOCK_SETTINGS");
                startLockScreen();
            } else {
                ignoreToggleEvents = true;
                WeatherUtils.requestOverlayPermission(getActivity());
            }
        });
        // When notifications are not allowed, nothing is scheduled or saved and a toast asks the
        // user to enable them; setupViews also makes this button unclickable in that state.
        alarmToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (notificationChecker.isNotificationAllowed()) {
                if (on) {
                    AlarmScheduler.scheduleDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    AlarmScheduler.cancelDailyAlarms(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // Starts or stops the ongoing notification service and stores the boolean, under the same
        // notification permission check as the alarm toggle.
        ongoingToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (notificationChecker.isNotificationAllowed()) {
                if (on) {
                    AlarmScheduler.startNotificationService(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    AlarmScheduler.stopNotificationService(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // Stores the choice and asks the background helper to redraw.
        hideBgToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (on) PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
            else PreferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
            WeatherGlobals.backgroundHelper.refreshBackground();
        });
        // Turning on enables news only if it was off and asks MainActivity to show its overlay
        // permission dialog. Turning off with MainActivity.skipNewsOffConfirm set disables news at
        // once and clears that flag, so only one off skips the prompt; otherwise showNewsOffDialog
        // asks first.
        newsToggle.setOnCheckedChangeListener((compoundButton, on) -> {
            if (on) {
                if (!WeatherNewsManager.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsManager.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showOverlayPermissionDialog(false);
                }
            } else {
                if (WeatherNewsManager.isWeatherNewsEnabled(getContext())) {
                    if (((MainActivity) getContext()).skipNewsOffConfirm) {
                        WeatherNewsManager.setWeatherNewsEnabled(getContext(), false);
                        newsToggle.setChecked(false);
                        ((MainActivity) getContext()).skipNewsOffConfirm = false;
                    } else {
                        showNewsOffDialog();
                    }
                }
            }
        });
        hideFullVersionButton();
    }

    /**
     * Puts the toggle back on while the user decides; that call re-enters the listener with on
     * true, and since news is still enabled it does nothing. Turn off disables news then unchecks,
     * and the resulting off call finds news already disabled and stops. Keep only closes the
     * dialog.
     */
    public void showNewsOffDialog() {
        newsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off).onNegative((dialog, which) -> {
                    WeatherNewsManager.setWeatherNewsEnabled(getContext(), false);
                    newsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep).build()
                .show();
    }

    /**
     * Hides the upgrade row in the pro build; otherwise it stays as inflated.
     */
    public void hideFullVersionButton() {
        if (AppConfig.isProVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the LockScreen service, then requests phone state permission if it is missing; the
     * service is started either way.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent startIntent = new Intent(getActivity(), LockScreen.class);
        getActivity().startService(startIntent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * Not cancelable, so the user must choose. Turn off stops the service, saves false and reports
     * the change with source LOCK_SETTINGS. Keep sets the flag before re-checking, so the
     * listener's resulting call consumes it instead of reopening this dialog or starting the
     * service again.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(getContext());
        msgDialog.setMessage(R.string.txt_off_lock_screen);
        msgDialog.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), LockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                settingsListener.onStatusChanged(false, "LOCK_SETTINGS");
            }
        });
        msgDialog.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        msgDialog.setCancelable(false);
        msgDialog.show();
    }

    /**
     * Removes any fragment already tagged dialog in the same transaction and adds it to the back
     * stack. The dialog is shown 500 ms later through a Handler on the calling thread's looper,
     * and DialogFragment.show with a transaction commits it.
     */
    private void showUnitSettingsDialog() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog dialog = UnitSettingsDialog.newInstance();
                dialog.show(transaction, "dialog");
            }
        }, 500);
    }

    /**
     * Safe to call before setUp; it does nothing while the static layout is null.
     */
    private void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawer(drawerView);
    }

    @Override
    public void onClick(View view) {
        // Most rows close the drawer before acting; the home row selects first, and the location
        // row also locks the drawer closed so swipes cannot open it, then selects position 0.
        switch (view.getId()) {
            case R.id.llLocation:
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // openRadar is reached only when the context is a MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
            case R.id.llShare:
                closeDrawer();
                AppStoreHelper.shareApp(getActivity());
                break;
            case R.id.llfeedback: {
                closeDrawer();
                // Subject is the localized prefix, a space, WeatherGlobals.pendingMessage and the
                // literal 8.00 appended directly; the report row below uses the same shape with a
                // different prefix.
                String subject = getString(R.string.feedback_mail_sub_str) + " " + WeatherGlobals.pendingMessage + "8.00";
                String content = getString(R.string.feedback_hint_str);
                FeedbackUtils.sendFeedbackMail(getContext(), WeatherGlobals.feedbackEmail,
                        subject, content);
                break;
            }
            case R.id.ll_report_problem: {
                closeDrawer();
                String subject = getString(R.string.report_incorrect_st) + " " + WeatherGlobals.pendingMessage + "8.00";
                String content = getString(R.string.report_hint_str);
                FeedbackUtils.sendFeedbackMail(getContext(), WeatherGlobals.feedbackEmail,
                        subject, content);
                break;
            }
            case R.id.ll_get_full_version:
                closeDrawer();
                AppStoreHelper.openProVersion(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                AppStoreHelper.openAppPage(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppStoreHelper.openMoreApps(getContext());
                break;
            default:
                break;
        }
    }

    /**
     * Called by the host once the fragment is attached, since it finds the drawer panel through
     * getActivity(). It stores the layout and panel in the static fields and creates the toggle
     * whose callbacks rebuild the options menu on open and close.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        // This writes the static field, so it replaces the layout for every instance.
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Skips the follow-up call when isAdded() is false for this fragment.
                if (!NavigationDrawerFragment.this.isAdded()) return;
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Same isAdded guard; the first open also stores navigation_drawer_learned, so
                // later onCreate calls read it as true.
                if (!NavigationDrawerFragment.this.isAdded()) return;
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posted to the layout's message queue so it runs later on the main thread; it turns off
        // the drawer indicator and syncs the toggle with the drawer's open state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem skips the callback while detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the item first; it relies on drawerToggle set by setUp.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position for onSaveInstanceState, closes the drawer only when isClose is true
     * and the layout is known, then reports the position to the host if still attached.
     */
    public void selectItem(int position, boolean isClose) {
        selectedPosition = position;
        if (drawerLayout != null && isClose) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onStatusChanged(boolean isLocked, String source) {
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isLocked);
        ignoreToggleEvents = false;
        lockSource = source;
    }

    @Override
    public void refreshBackground() {
        super.refreshBackground();
    }

    @Override
    public void refreshUnits() {
        super.refreshUnits();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void refreshSunTimes() {
        super.refreshSunTimes();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Implemented by the host, checked in onAttach; receives each position passed to selectItem.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
