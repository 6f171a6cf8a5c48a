/*
 * The main weather screen. It shows a splash image and a loading overlay, and may show an
 * interstitial ad, then checks the network, location permission and GPS before queueing a location
 * request with LocationService. Saved places are shown in a pager with an advertisement entry kept
 * last. Broadcast receivers and an IP-based location reply start AsyncTasks that re-read the place
 * list off the main thread, then rebuild or refresh the pager in onPostExecute. One addressList
 * instance is shared with the pager adapter and page listener, so it is only refilled in place and
 * never replaced. Back presses pop fragments first, then close the drawer, then go to a feedback
 * prompt or an exit dialog.
 */
package com.zentara.todays.weather.forecast.radar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentara.todays.weather.forecast.radar.activities.BaseActivity;
import com.zentara.todays.weather.forecast.radar.activities.MyLocationActivity;
import com.zentara.todays.weather.forecast.radar.adapters.WeatherPagerAdapter;
import com.zentara.todays.weather.forecast.radar.custom.CustomViewPager;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.fragments.DailyListFragment;
import com.zentara.todays.weather.forecast.radar.fragments.HourlyForecastFragment;
import com.zentara.todays.weather.forecast.radar.fragments.HourlyListFragment;
import com.zentara.todays.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.zentara.todays.weather.forecast.radar.lib.FeedbackUtils;
import com.zentara.todays.weather.forecast.radar.lib.SdkInitializer;
import com.zentara.todays.weather.forecast.radar.models.FamousCity;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Location.Geometry;
import com.zentara.todays.weather.forecast.radar.models.Location.Location;
import com.zentara.todays.weather.forecast.radar.models.LocationNetwork;
import com.zentara.todays.weather.forecast.radar.network.LocationDetector;
import com.zentara.todays.weather.forecast.radar.network.MoreAppsFetcher;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.news.WeatherNewsManager;
import com.zentara.todays.weather.forecast.radar.radar.RadarActivity;
import com.zentara.todays.weather.forecast.radar.service.LocationService;
import com.zentara.todays.weather.forecast.radar.service.NotificationService;
import com.zentara.todays.weather.forecast.radar.service.LockScreen;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.util.AppStoreHelper;
import com.zentara.todays.weather.forecast.radar.util.PermissionHelper;
import com.zentara.todays.weather.forecast.radar.util.PlaceCache;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.listener.OnStatusListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.ThrottledClickListener;
import com.zentara.todays.weather.forecast.radar.weather.customview.WeatherPageListener;
import com.zentara.todays.weather.forecast.radar.weather.indicator.CirclePageIndicator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the drawer callbacks and OnStatusListener; initViews registers this activity as the
 * drawer's status listener, so lock changes made in the drawer reach onStatusChanged and update
 * the toolbar lock icon.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, OnStatusListener {
    /**
     * Static reference to the drawer fragment, found by id in initViews. unlockReceiver calls its
     * onResume so the drawer can re-read the lock state.
     */
    public static NavigationDrawerFragment navigationDrawer;
    /**
     * Assigned in onCreate before the layout is inflated; getInstance2 returns it.
     */
    public static MainActivity instance = null;
    /**
     * Milliseconds the splash image stays up before the loading overlay shows alone. The whole
     * splash timer runs this long in the pro version and 5000 ms longer otherwise, e.g. 2000 +
     * 5000 = 7000 ms.
     */
    private static int splashDelay = 2000;
    /**
     * Monitor object that the three tasks' result handlers synchronize on while they rebuild or
     * refresh the pager.
     */
    private static String syncTag = "syncUpdateUI";
    /**
     * These three fragment references get banner refreshes from refreshFragments and are set to
     * null when handleBackPress pops a fragment.
     */
    public HourlyForecastFragment detailFragment;
    public DailyListFragment forecastFragment;
    public HourlyListFragment weatherFragment;
    /**
     * Set to turn daily news off from the drawer without its confirmation dialog.
     */
    public boolean skipNewsOffConfirm = false;
    /**
     * Set when the launching intent carries OPEN_APP_SETTINGS. checkOpenAppSettings then calls
     * goBack, which toggles the drawer, and checkProUpgradePrompt skips the pro prompt.
     */
    public boolean openAppSettings = false;
    /**
     * True from onStop until the next onResume; onSplashFinished shows the interstitial only while
     * this is false.
     */
    public volatile boolean stopped = false;
    View splashView;
    Handler handler;
    CountDownTimer splashTimer;
    /**
     * Loading overlay that covers the screen during the splash. handleBackPress ignores back
     * presses while it is visible, so it must be hidden once startup ends.
     */
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    /**
     * Open-app interstitial from loadInterstitialAd, set to null if it fails to load. The splash
     * timer treats null as "no ad to wait for" and ends on its next tick.
     */
    InterstitialAd interstitialAd;
    private Toolbar toolbar;
    private LinearLayout locationLayout;
    private LinearLayout titleToolbarLayout;
    private RelativeLayout optionHomeLayout;
    private TextView titleView;
    private TextView lockHomeText;
    private ImageView homeImage, locationImage;
    private ImageView giftImage;
    private ImageView lockImage;
    /**
     * Last image chosen by setHomeImage, 0 until then; setHomeBackgroundState falls back to bg1
     * while it is 0.
     */
    private int backgroundResId;
    private LinearLayout lockHomeLayout;
    private CustomViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private WeatherPagerAdapter pagerAdapter;
    /**
     * Passed by reference to WeatherPagerAdapter and WeatherPageListener, so every reload clears
     * and refills this same list. After ensureAdItem its last element is the advertisement entry.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private MaterialDialog overlayDialog;
    private boolean lockScreenOn = false;
    private AlertDialog networkDialog, exitDialog;
    private ProgressDialog progressDialog;
    private WeatherPageListener pageChangeListener;
    /**
     * Loaded from KEY_FIRT_SETTINGS. Once the GPS settings dialog has been offered it is cleared
     * and saved as false, so the automatic GPS prompt in initAfterPermission appears only the
     * first time.
     */
    private boolean firstSettings = false;
    /**
     * True after the user taps the location icon. A cancelled GPS dialog then reports a location
     * failure instead of retrying, and the reload tasks jump the pager to its first place.
     */
    private boolean userRequestedLocation = false;
    /**
     * True when the screen was opened from a widget. The place named in KEY_LOCATION_WIDGET is
     * then selected after each pager load; tapping the location icon clears it.
     */
    private boolean fromWidget = false;
    private ConnectivityManager connectivityManager;
    private String titleText, widgetLocation;
    private int counterA = 0, counterB = 0;
    /**
     * Counts fragment back-navigations for maybeShowAd, which shows the interstitial on counts 0,
     * 3, 6 and so on.
     */
    private int adCounter = 0;
    private InterstitialAd giftAd;
    /**
     * Posts exitPoller. exitPoller sets this field to null once it finishes the activity.
     */
    private Handler exitHandler = new Handler();
    /**
     * Posted 3 s after each title change. It switches the title from an end ellipsis to a marquee;
     * a repeat limit of -1 scrolls it without end.
     */
    Runnable titleMarquee = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };
    /*  operation to poll kill signal from
                           * feedback prompt by user press event. */
    private Runnable exitPoller = new Runnable() {
        @Override
        public void run() {
            if (FeedbackUtils.isExitRequested()) {
                FeedbackUtils.setExitRequested(false);
                exitHandler.removeCallbacks(MainActivity.this.exitPoller);
                MainActivity.this.exitPoller = null;
                exitHandler = null;
                finish();
            } else {
                // No exit request yet, so it checks again in 100 ms.
                exitHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Set when maybeShowAd has shown the interstitial. showAdOrExitDialog then goes straight to
     * the exit dialog instead of showing the same ad again.
     */
    private boolean adShown = false;
    /**
     * Written by localeReceiver and read in onRestoreInstanceState, which restarts the activity in
     * a new task when it is set.
     */
    private volatile boolean restartRequested = false;
    /**
     * Cleared in onDestroy. onError and onSuccess ignore IP-location replies that arrive after
     * that.
     */
    private volatile boolean activityAlive = true;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private boolean currentLocationEnabled;
    private LocationDetector locationDetector;
    /**
     * Each task field holds the last task started, so a new broadcast or reply cancels the older
     * run before starting another. A cancelled AsyncTask does not reach onPostExecute, so only the
     * latest result touches the pager.
     */
    private MainActivity.LocationLookupTask locationLookupTask;
    private MainActivity.LoadAddressListTask addressListTask;
    private LoadCurrentLocationTask currentLocationTask;
    /**
     * Set when the splash ends by showing the interstitial. onAdOpened then hides the overlay and
     * runs initAfterPermission, so setup goes on behind the ad.
     */
    private volatile boolean pendingInitAfterAd = false;
    /**
     * Set by showAdOrExitDialog; onAdClosed shows the exit dialog once the ad is dismissed and
     * clears this flag.
     */
    private volatile boolean showExitAfterAd = false;
    /**
     * Listens for the location service action. An intent with a DETECT_LOCATION extra means the
     * device location was not found, so it falls back to handleLocationFailure. Any other intent
     * re-reads the saved places through LoadAddressListTask.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                handleLocationFailure(true);
            } else {
                if (addressListTask != null) {
                    addressListTask.cancel(true);
                    addressListTask = null;
                }
                addressListTask = new MainActivity.LoadAddressListTask();
                addressListTask.execute(new String[]{""});
            }

        }
    };
    /**
     * Only records the locale change; the restart happens in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            restartRequested = true;
        }
    };
    /**
     * On each connectivity change: when online it closes the network dialog and reloads places
     * through LoadCurrentLocationTask; when offline it drops the progress dialog and shows a
     * toast.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOnline = false;
            // A failing connectivity check counts as offline.
            try {
                isOnline = WeatherUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (isOnline) {
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }

                    // Cancel the previous reload so a burst of connectivity broadcasts applies
                    // only the last result.
                    if (currentLocationTask != null) {
                        currentLocationTask.cancel(true);
                        currentLocationTask = null;
                    }
                    currentLocationTask = new MainActivity.LoadCurrentLocationTask();
                    currentLocationTask.execute(new String[]{""});

                } else {
                    dismissProgressDialog();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Re-reads KEY_LOCK_SCREEN to redraw the toolbar lock icon, and lets the drawer refresh its
     * own lock row.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawer != null) {
                navigationDrawer.onResume();
            }
        }
    };
    /**
     * ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered at
     * run time, as here; each tick refreshes the shown clock text.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherGlobals.dayHelper.updateTimeText();
        }
    };
    private OnStatusListener lockStateListener;

    /**
     * Must be set before the lock toggle is used: the lock click, the lock-off dialog and the
     * overlay result call this listener without a null check.
     */
    public void setLockStateListener(OnStatusListener lockStateListener) {
        this.lockStateListener = lockStateListener;
    }

    public static MainActivity getInstance2() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState makes the support library build the fragments
        // again from the layout instead of restoring saved ones.
        super.onCreate(null);
        // The static instance is set before the layout inflates, as the drawer fragment reads it
        // while it is created.
        MainActivity.instance = MainActivity.this;
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        // Called once the views are bound, before any receiver or view setup.
        UtilsLib.preventCrashError(this);

        locationDetector = new LocationDetector(this);

        // The widget's place name is read later, when the pager is first set up.
        fromWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // The five receivers registered here are the same five that onDestroy unregisters.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(unlockReceiver, new IntentFilter("com.forecast.dailyforecast.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // initViews loads addressList before looking up the pager, and posts the pager setup to
        // run after onCreate.
        initViews();
        // The interstitial is requested before the splash timer starts, because each timer tick
        // checks interstitialAd; with no ad created the splash ends on the first tick.
        new Thread(() -> loadInterstitialAd()).run();
        startSplashTimer();
        loadFamousCities();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A delay of 0 still queues the work on the main looper, so SDK setup and banner requests
        // run after onCreate has returned.
        new Handler().postDelayed(() -> {
            initSdk();
            loadAds();
        }, 0);

        WeatherUtils.setBackgroundImage(this, R.drawable.bg1, homeImage);
        // Old hourly rows are cleared the same way, on a later pass of the main looper.
        clearOldHourlyData();

        fetchMoreApps();
    }

    /**
     * Runs once after the splash, or when the splash interstitial opens. With a network it asks
     * for location: it requests the permission if missing, shows the GPS settings dialog on the
     * first run with GPS off, and otherwise calls requestLocation. It then syncs the lock-screen
     * service, handles OPEN_APP_SETTINGS, counts toward the pro prompt and may ask for overlay
     * permission.
     */
    private void initAfterPermission() {
        // If the network is connected, then request location.
        if (WeatherUtils.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(MainActivity.this.getActivityContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                // The user's answer comes back through onRequestPermissionsResult.
                RuntimePermissions.requestLocationPermission(MainActivity.this.getActivityContext());
            }
        }

        updateLockScreenState();
        checkOpenAppSettings();
        checkProUpgradePrompt();

        // show a prompt asking the user to grant overlay permission if weather news is enabled
        if (WeatherNewsManager.isWeatherNewsEnabled(getActivityContext())) {
            // KEY_OPEN_COUNT counts launches while weather news is on. The first launch (count 0)
            // does not prompt; later launches do.
            int openCount = PreferenceHelper.getIntSPR("KEY_OPEN_COUNT", getActivityContext());

            if (openCount >= 1) {
                showOverlayPermissionDialog(true);
            }
            openCount++;
            // Wraps the counter from 10000 back to 100 so it stays bounded and never drops below
            // 1. For example 9999 becomes 10000 and is stored as 100, so later launches still
            // prompt.
            openCount = openCount == 10000 ? 100 : openCount;

            PreferenceHelper.saveIntSPR("KEY_OPEN_COUNT", openCount, getActivityContext());
        }
    }

    public void checkOpenAppSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettings = true;
        }

        new Handler().postDelayed(() -> {
            if (openAppSettings) {
                goBack();
            }
        }, 200);
    }

    public void showAdOrExitDialog() {
        // Show an interstitial ad before showing the exit dialog.
        if (interstitialAd != null && interstitialAd.isLoaded() && !adShown) {
            showExitAfterAd = true;
            interstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Counts how often the overlay prompt was cancelled; shouldShowOverlayPrompt reads the same
     * key.
     */
    private void incrementOverlayCancelCount() {
        final String countKey = "com.example.todays.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION";

        int count = SharedPreference.getInt(this, countKey, 0);
        SharedPreference.setInt(this, countKey, count + 1);
    }

    /**
     * True once the prompt has been cancelled twice or more. For example, after cancel, cancel the
     * count is 2 and the next automatic prompt turns weather news off instead of asking again.
     */
    private boolean shouldShowOverlayPrompt() {
        final String countKey = "com.example.todays.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION";

        int count = SharedPreference.getInt(this, countKey, 0);
        return count >= 2;
    }

    /**
     * Asks for overlay permission only while weather news is on, the permission is missing and no
     * overlay dialog is already showing. With is_show true and two or more earlier cancels it
     * turns weather news off instead; with is_show false the cancel count is ignored.
     */
    public void showOverlayPermissionDialog(boolean is_show) {
        if (WeatherNewsManager.isWeatherNewsEnabled(getActivityContext()) && !RuntimePermissions.checkOverlayPermission(this) && (overlayDialog == null || !overlayDialog.isShowing())) {

            if (shouldShowOverlayPrompt() && is_show) {
                WeatherNewsManager.setWeatherNewsEnabled(getActivityContext(), false);
                return;
            }

            overlayDialog = new MaterialDialog.Builder(getActivityContext()).title(R.string.lbl_today_weather_news).content(R.string.lbl_description_today_weather_news_permission).negativeText(R.string.button_cancel).onNegative((dialog, which) -> {
                incrementOverlayCancelCount();
            }).positiveText(R.string.lbl_grant).onPositive((dialog, which) -> {
                RuntimePermissions.requestOverlayPermission(this);
            }).build();

            overlayDialog.show();
        }
    }

    private void fetchMoreApps() {
        new MoreAppsFetcher(getApplicationContext()).fetchMoreApps();
    }

    private void clearOldHourlyData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getActivityContext());
        }, 0);
    }

    /**
     * Always returns true. If GPS is on but the location mode is not high accuracy, it first shows
     * a warning whose Settings button returns with request code 116. The location work is queued
     * either way.
     */
    public boolean requestLocation() {
        // Show an alert to the user if the location mode is
        // not set to "High accuracy".
        if (!isLocationEnabled() && isGpsEnabled()) {
            showGpsAccuracyDialog();
        }

        Intent intent = new Intent(MainActivity.this, LocationService.class);
        LocationService.enqueueLocationWork(this, intent);

        return true;
    }

    /**
     * From KitKat on, true only when the system location mode is high accuracy; a missing setting
     * is read as off. For example, battery-saving mode gives false. Before KitKat, true when the
     * allowed-providers setting is not empty.
     */
    public boolean isLocationEnabled() {
        // return true only if the location mode is set to high accuracy
        boolean isLocationEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // get location mode from Settings
            final String locationMode = Settings.Secure.LOCATION_MODE;
            ContentResolver contentResolver = getActivityContext().getContentResolver();
            int location_mode;

            // get current location mode from the system settings
            try {
                location_mode = Settings.Secure.getInt(contentResolver, locationMode);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                location_mode = Settings.Secure.LOCATION_MODE_OFF;
            }

            if (location_mode == Settings.Secure.LOCATION_MODE_OFF
                    || location_mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isLocationEnabled = false;
            }
        } else {
            final String locationProvider = Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
            ContentResolver contentResolver = getActivityContext().getContentResolver();
            String providers;

            // get the location setting using the older version
            providers = Settings.Secure.getString(contentResolver, locationProvider);
            if (TextUtils.isEmpty(providers)) {
                isLocationEnabled = false;
            }
        }

        return isLocationEnabled;
    }

    /**
     * Cannot be dismissed outside its buttons. Cancel ends a user-started lookup and its progress
     * dialog; Settings opens location settings, and onActivityResult retries with request code
     * 116.
     */
    private void showGpsAccuracyDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog1, which) -> {
                    userRequestedLocation = false;
                    MainActivity.this.dismissProgressDialog();
                })
                .positiveText(R.string.settings)
                .onPositive((dialog12, which) -> {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(viewIntent, 116);
                })
                .build();

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so a splash that ends after the app returns can show its interstitial.
        stopped = false;

        WeatherNewsManager.saveLastCheckTime(this);
        BaseApplication.activityResumed();
        updateLockIcon();

        refreshFragments();
        if (pagerAdapter != null) {
            // Refreshes the visible page so its data matches what may have changed while the app
            // was in the background.
            pagerAdapter.updateFragmentAt(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        BaseApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        // Set before super.onStop so onSplashFinished skips the interstitial while the screen is
        // hidden.
        stopped = true;
        WeatherUtils.hideLoadingDialog();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activityAlive = false;
        // A splash still running would end on this dead screen.
        splashTimer.cancel();

        // Each receiver registered in onCreate is unregistered here; unregistering one that was
        // never registered throws, so the two lists must stay matched.
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);

        super.onDestroy();
    }

    /**
     * Free version only, 500 ms after startup, and until the user disables it. Each launch
     * increments GET_PRO_APP_VERSION, and the dialog shows on the 3rd launch and then on multiples
     * of 5. Trace: launches 1 and 2 show nothing; launch 3 shows it and stores 5; the next
     * launches store 6, 7, 8, 9, and the dialog shows again at 10, 15, 20.
     */
    private void checkProUpgradePrompt() {
        if (!AppConfig.isProVersion && !openAppSettings) {
            new Handler().postDelayed(() -> {
                if (!SharedPreference.getBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int openCount = SharedPreference.getInt(getActivityContext(), "GET_PRO_APP_VERSION", 0);
                    openCount++;
                    SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", openCount);
                    if (openCount > 0) {
                        if (openCount == 3 || (openCount % 5) == 0) {
                            if (openCount == 3)
                                SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", 5);

                            showGetProDialog();
                        }
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // start the notification service when the user open the app
        startNotificationService();
    }

    /**
     * Only when KEY_NOTIFICATION_ONGOING is on. Each start sets a repeating half-hour RTC_WAKEUP
     * alarm for NotificationService, beginning now, and also starts the service at once.
     * FLAG_CANCEL_CURRENT replaces any pending intent made by an earlier call.
     */
    public void startNotificationService() {
        if (!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this))
            return;

        Intent _intent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent _pIntent = PendingIntent.getService(this, 0, _intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar time = Calendar.getInstance();

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, _pIntent);

        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Restarts the activity in a fresh task when the locale changed while it was in the
     * background, so the screen is rebuilt with the new language resources.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (restartRequested) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
            finish();
        }
    }

    /**
     * Creates the three banners held in WeatherGlobals, only when ads are on and the device is
     * online.
     */
    private void loadAds() {
        if (AppConfig.SHOW_ADS && UtilsLib.isNetworkConnect(getActivityContext())) {
            new Thread(() -> {
                loadTopAd();
                loadBottomAd();
                loadSplashAd();
            }).run();
        }
    }

    /**
     * Header banner is stored in WeatherGlobals.defaultBanner for the fragments. It is hidden when
     * it fails to load; when it loads, the fragments are refreshed so they can place it.
     */
    private void loadTopAd() {
        if (AppConfig.SHOW_ADS && UtilsLib.isNetworkConnect(getActivityContext())) {
            WeatherGlobals.defaultBanner = AdHelper.createDefaultBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    if (WeatherGlobals.defaultBanner != null) {
                        WeatherGlobals.defaultBanner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (WeatherGlobals.defaultBanner != null) {
                        WeatherGlobals.defaultBanner.setVisibility(View.VISIBLE);
                        refreshFragments();
                    }
                }
            });
        }
    }

    /**
     * Page banner, stored in WeatherGlobals.pageBanner, is hidden on failure and shown by a
     * fragment refresh on load, like the header banner.
     */
    private void loadBottomAd() {
        if (AppConfig.SHOW_ADS && UtilsLib.isNetworkConnect(getActivityContext())) {
            WeatherGlobals.pageBanner = AdHelper.createPageBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    if (WeatherGlobals.pageBanner != null) {
                        WeatherGlobals.pageBanner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (WeatherGlobals.pageBanner != null) {
                        WeatherGlobals.pageBanner.setVisibility(View.VISIBLE);
                        refreshFragments();
                    }
                }
            });
        }
    }

    /**
     * Banner meant for dialogs. showExitDialog places WeatherGlobals.dialogBanner into the exit
     * dialog; there is no fragment refresh here.
     */
    private void loadSplashAd() {
        if (AppConfig.SHOW_ADS && UtilsLib.isNetworkConnect(getActivityContext())) {
            WeatherGlobals.dialogBanner = AdHelper.createDialogBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    if (WeatherGlobals.dialogBanner != null) {
                        WeatherGlobals.dialogBanner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (WeatherGlobals.dialogBanner != null) {
                        WeatherGlobals.dialogBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The listener handles three cases. A failed load clears interstitialAd, so the next splash
     * tick ends the wait. Closing the ad shows the exit dialog when showAdOrExitDialog asked for
     * it. Opening the ad finishes startup when the splash asked for it.
     */
    private void loadInterstitialAd() {
        if (AppConfig.SHOW_ADS && UtilsLib.isNetworkConnect(getActivityContext())) {
            interstitialAd = AdHelper.createOpenAppInterstitial(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    interstitialAd = null;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    if (showExitAfterAd) {
                        showExitAfterAd = false;
                        showExitDialog();
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    // Startup continues as soon as the ad opens rather than when it closes, so
                    // location and settings work starts behind the ad.
                    if (pendingInitAfterAd) {
                        pendingInitAfterAd = false;
                        mProgressLoading.setVisibility(View.GONE);
                        initAfterPermission();
                    }
                }
            });
        }
    }

    /**
     * refresh the fragments to make sure ads are displayed.
     */
    private void refreshFragments() {
        // refresh the weather pager adapter
        if (pagerAdapter != null && viewPager != null) {
            // Only the current page is refreshed; other pages pick up banners when they are
            // rebuilt.
            pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        }

        // refresh the other fragments as well
        if (forecastFragment != null) {
            forecastFragment.showBottomBanner();
        }

        if (weatherFragment != null) {
            weatherFragment.showBottomBanner();
        }

        if (detailFragment != null) {
            detailFragment.updateBanners();
        }
    }

    /**
     * Called once the splash is over, from a timer tick or from onFinish. If the interstitial is
     * ready and the screen is visible, the ad is shown and initAfterPermission waits for
     * onAdOpened; otherwise initialization runs at once and the overlay is hidden.
     */
    final void onSplashFinished() {
        if (!stopped && interstitialAd != null && interstitialAd.isLoaded()) {
            pendingInitAfterAd = true;
            interstitialAd.show();
        } else {
            initAfterPermission();
            mProgressLoading.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Ticks every 100 ms for 2000 ms (pro) or 7000 ms. It ends early as soon as there is no
     * interstitial, or the interstitial has loaded while the app is visible. After 2000 ms the
     * splash image hides but the loading overlay stays. For example, in the free version a tick
     * with 4900 ms left has 2100 ms elapsed, so the image hides while the timer waits up to 4.9 s
     * more for the ad.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        final long total = AppConfig.isProVersion ? splashDelay : splashDelay + 5000;

        splashTimer = new CountDownTimer(total, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (interstitialAd == null || (interstitialAd != null && interstitialAd.isLoaded() && BaseApplication.isActivityVisible())) {
                    // The timer is cancelled first, so onFinish cannot call onSplashFinished a
                    // second time.
                    splashTimer.cancel();
                    onSplashFinished();
                    return;
                }

                if (total - millisUntilFinished >= splashDelay) {
                    splashView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    /**
     * Checks only the GPS provider, not network location.
     */
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Settings opens location settings with request code 116, handled in onActivityResult. Cancel
     * ends in a location failure and IP fallback when the user started the lookup; after an
     * automatic prompt it calls requestLocation anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
            dialog.dismiss();
            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(viewIntent, 116);
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            if (userRequestedLocation) {
                handleLocationFailure(true);
            } else {
                requestLocation();
            }
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * An empty grantResults array, which the system returns for an interrupted request, is treated
     * the same as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                boolean requestLocation = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (requestLocation) {
                    // request the location if the location service is enabled
                    // otherwise ask the user to enable it
                    if (isGpsEnabled()) {
                        requestLocation();
                    } else {
                        showGpsSettingsDialog();

                        // Clearing KEY_FIRT_SETTINGS here stops initAfterPermission from showing
                        // the same GPS dialog again on a later launch.
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    }
                } else {
                    userRequestedLocation = false;
                    // Without location permission, the place falls back through
                    // handleLocationFailure.
                    handleLocationFailure(true);
                }
                break;
            case 1010:
                boolean requestGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // show a toast message if permission is denied
                if (!requestGranted && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    /**
     * Opens Wi-Fi settings with request code 115 when there is no active connected network, and
     * returns whether it did. onActivityResult re-checks the network for that code.
     */
    public boolean showWifiSettingsIfOffline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean showedWifiSettings = networkInfo == null || !networkInfo.isConnected();

        if (showedWifiSettings) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
        }

        return showedWifiSettings;
    }

    /**
     * Starts or stops the lock-screen service to match the saved KEY_LOCK_SCREEN value on each
     * startup.
     */
    private void updateLockScreenState() {
        boolean isLockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", MainActivity.this);
        if (isLockScreenEnabled) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        Intent lockScreenIntent = new Intent(this, LockScreen.class);
        startService(lockScreenIntent);

        // The phone-state check is posted so it runs after the service start call returns; a
        // denial is handled under request code 1010 in onRequestPermissionsResult.
        new Handler().postDelayed(() -> {
            if (!PermissionHelper.getInstance().hasPhoneStatePermission(getActivityContext())) {
                PermissionHelper.getInstance().requestPhoneStatePermission(getActivityContext());
            }
        }, 0);
    }

    private void stopLockScreenService() {
        Intent lockScreenIntent = new Intent(this, LockScreen.class);
        stopService(lockScreenIntent);
    }

    private void initSdk() {
        // SDK setup errors are logged and ignored so startup goes on.
        try {
            SdkInitializer.initialize(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses any earlier progress dialog first, so at most one is held in progressDialog. The
     * user can cancel it by tapping outside.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from initViews before the pager exists. It fills addressList from storage and adds
     * the ad entry. When online with current location on but no stored current address or
     * coordinates, it starts the fallback detection; when offline it shows the network dialog.
     */
    private void loadAddressList() {
        // Clear the address list, then start loading addresses from preferences.
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));

        // double make sure the advertisement address is added as the last address.
        ensureAdItem(addressList);

        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (WeatherUtils.isNetworkConnected(this) && currentLocationEnabled) {
            Address currentLocationAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            if (currentLocationAddress == null || (currentLocationAddress.getGeometry() == null)) {
                // the current address is missing or has no coordinates yet.
                handleLocationFailure(true);
            }
        } else if (!WeatherUtils.isNetworkConnected(this)) {
            showNetworkSettingsDialog();
        }
    }

    private void handleLocationFailure(boolean showToast) {
        // Also called from a background task: the dialog and the toast belong to the main thread.
        // The current place then falls back to the one found from the IP address (onSuccess).
        runOnUiThread(() -> {
            dismissProgressDialog();
            if (showToast) {
                Toast.makeText(getActivityContext(), R.string.lbl_location_not_found, Toast.LENGTH_SHORT).show();
            }
            locationDetector.detectLocation(getActivityContext());
        });
    }

    /**
     * Held in networkDialog so networkReceiver, LoadCurrentLocationTask and onActivityResult can
     * dismiss it once the connection returns. Settings goes through showWifiSettingsIfOffline,
     * which opens nothing if the device is already connected.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userRequestedLocation = false;
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * Builds a new adapter around addressList on each call and selects page 1 when there are two
     * or more entries. ensureAdItem always leaves at least the ad entry, so the title read from
     * entry 0 has an element. The indicator radius is 5 dp, e.g. 15 px at density 3.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new WeatherPageListener(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }

            setTitle(addressList.get(0).getFormatted_address());

            // only setup the current address
            if (addressList.size() == 1) {
                // With only the ad entry present, page 0 is set up directly.
                pagerAdapter.setFragmentAddress(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches case-insensitively and selects the first match. Pager pages sit one past their list
     * index, so list index 0 maps to page 1. A null or unknown name leaves the page unchanged.
     */
    private void selectAddressByName(String addressName) {
        try {
            if (viewPager != null) {
                for (int i = 0; i < addressList.size(); i++) {
                    if (addressList.get(i).getFormatted_address().equalsIgnoreCase(addressName)) {
                        viewPager.setCurrentItem(i + 1);

                        return;
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Copies the task's list into the shared addressList, rebuilds the pager, and reselects the
     * widget's place when the screen came from a widget.
     */
    public void onAddressListLoaded(ArrayList<Address> addressList) {
        ensureAdItem(addressList);
        if (addressList != null) {
            this.addressList.clear();
            this.addressList.addAll(addressList);

            setupViewPager();
            if (fromWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    private void initViews() {
        // Only toggles the location icon below; loadAddressList reads the setting again for
        // itself.
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);

        loadAddressList();

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        getAddLocationButton().setOnClickListener(v -> openMyLocation());
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View navigationView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleToolbarLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockHomeText = (TextView) findViewById(R.id.tv_lock_home);

        // Initialize the toolbar for the app.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        // Initialize the title text view on the toolbar.
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        // Placeholder title until setupViewPager sets the first place's name.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);

        giftImage.setVisibility(View.GONE);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setStatusListener(this);

        // Get the current display metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int width = metrics.widthPixels;
        assert navigationView != null;
        // The drawer panel takes 80% of the screen width, e.g. 1080 px gives 864 px.
        navigationView.getLayoutParams().width = width * 8 / 10;

        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

        splashView.setVisibility(View.VISIBLE);

        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View view) {
                // Stops taps from reaching the pager through the open drawer; onDrawerClosed
                // restores them.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                viewPager.setClickable(true);
            }

        });

        // The toolbar's navigation icon pops a fragment when one is stacked, and otherwise toggles
        // the drawer.
        toolbar.setNavigationOnClickListener(v -> goBack());

        // Throttled so repeated taps do not open several location screens. It opens
        // MyLocationActivity (request 110) only while the drawer is closed and the device is
        // online, and locks the drawer closed while that screen is up.
        titleToolbarLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                        Intent intentMyLocation = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(intentMyLocation, 110);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNetworkSettingsDialog();
                    }
                }
            }
        });

        assert locationLayout != null;
        // Manual location refresh. It clears the widget selection and marks the lookup as
        // user-started, then asks for permission, GPS settings or the network as needed. A
        // progress dialog shows only when the location request is actually sent.
        locationImage.setOnClickListener(v -> {
            fromWidget = false;
            userRequestedLocation = true;

            // If the network is connected, then request location.
            if (WeatherUtils.isNetworkConnected(this)) {
                if (RuntimePermissions.checkAccessLocationPermission(MainActivity.this.getActivityContext())) {
                    if (isGpsEnabled()) {
                        showProgressDialog(getString(R.string.alert_detecting_data));
                        requestLocation();
                    } else {
                        showGpsSettingsDialog();
                    }
                } else {
                    RuntimePermissions.requestLocationPermission(MainActivity.this.getActivityContext());
                }
            } else {
                showNetworkSettingsDialog();
            }
        });

        giftImage.setOnClickListener(v -> {
            if (WeatherUtils.isNetworkConnected(MainActivity.this.getActivityContext())) {
                showGiftAd();
            } else {
                // If the internet is not working, then show a Wifi settings dialog
                // to give an option to the user to enable Wifi or Mobile Network.
                showWifiSettingsIfOffline();
            }
        });

        // Turning the lock screen on needs overlay permission. With it, the setting is saved, the
        // icon and listener are updated and the service starts; without it, only a permission
        // request is made. Turning it off goes through a confirm dialog.
        lockHomeLayout.setOnClickListener(v -> {
            lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", MainActivity.this.getActivityContext());
            // Clears the shared refreshing flag before any lock change.
            WeatherGlobals.isRefreshing = false;

            if (!lockScreenOn) {
                if (RuntimePermissions.checkOverlayPermission(this)) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, MainActivity.this.getActivityContext());
                    lockImage.setImageResource(R.drawable.ic_lock_home);
                    lockStateListener.onStatusChanged(true, "LOCK_HOME");
                    Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockScreenService();
                } else {
                    WeatherUtils.requestOverlayPermission(MainActivity.this);
                }
            } else {
                showLockOffDialog();
            }
        });

        updateLockIcon();

        // Posted so the pager is set up after onCreate finishes. The widget's place name is stored
        // in widgetLocation because later reloads reselect it.
        new Handler().postDelayed(() -> {
            // Setup the view pager and load the weather information.
            setupViewPager();

            if (fromWidget) {
                widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
                selectAddressByName(widgetLocation);
            }

        }, 0);
    }

    public TextView getLockText() {
        return lockHomeText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes up-navigation through the same back handling as a back press.
        finishSafely();
        return super.onSupportNavigateUp();
    }

    /**
     * Turn off saves the setting, redraws the icon, notifies the listener and stops the service;
     * Keep changes nothing.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), (dialog, which) -> {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, MainActivity.this.getActivityContext());
            lockImage.setImageResource(R.drawable.ic_unlock_home);
            lockStateListener.onStatusChanged(false, "LOCK_HOME");
            stopLockScreenService();
        });
        builder.setNegativeButton(getString(R.string.txt_keep), (dialog, which) -> {

        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * method to update the lock icon based on the state of the lock screen.
     */
    private void updateLockIcon() {
        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", MainActivity.this.getActivityContext());
        if (lockScreenOn) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Both layouts always get the same clickable state.
     */
    public void setLayoutClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleToolbarLayout.setClickable(clickable);
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * Keeps the text in titleText so back navigation can restore the home title after a fragment
     * has changed it.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        resetTitleScroll();
        titleText = title;
    }

    /**
     * Shows the title with an end ellipsis and removes any pending marquee, so each new title
     * waits the full 3 s before it starts scrolling.
     */
    public void resetTitleScroll() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);

        if (handler == null)
            handler = new Handler();

        handler.removeCallbacks(titleMarquee);
        handler.postDelayed(titleMarquee, 3000);
    }

    /**
     * Used when a full-screen fragment takes over: it hides the location icon, the pager and the
     * home options, and back navigation shows them again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackground(int drawableResId) {
        homeImage.setBackgroundResource(drawableResId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    /**
     * While searching, shows the search background; otherwise the last image from setHomeImage, or
     * bg1 if none was set.
     */
    public void setHomeBackgroundState(boolean isSearching) {
        if (!isSearching) {
            if (backgroundResId != 0) {
                homeImage.setBackgroundResource(backgroundResId);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * The chosen image is also kept in backgroundResId so later background resets reuse it;
     * noBackground stores nobg instead of resId.
     */
    public void setHomeImage(int resId, boolean noBackground) {
        if (noBackground) {
            backgroundResId = R.drawable.nobg;
            homeImage.setImageResource(R.drawable.nobg);
        } else {
            backgroundResId = resId;
            homeImage.setImageResource(resId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes match the startActivityForResult calls in this class: 115 Wi-Fi settings,
        // 110 MyLocationActivity, 116 location settings, 888 RadarActivity. 1102 re-checks overlay
        // permission for the lock screen.
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (requestCode == 115) {
            Address currentLocationAddress = ApplicationModules.getCurrentAddress(MainActivity.this);
            if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }

                if (RuntimePermissions.checkAccessLocationPermission(MainActivity.this.getActivityContext())
                        && currentLocationEnabled && !this.isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }

                // Reads as (stored current address has coordinates) or (current location is off):
                // then the visible page is simply reloaded. Otherwise it requests a new location
                // when the location service is ready and permitted, or falls back.
                if (currentLocationAddress != null && (currentLocationAddress.getGeometry() != null) || !currentLocationEnabled) {
                    if (pagerAdapter != null) {
                        pagerAdapter.setFragmentAddress(viewPager.getCurrentItem());
                    }
                } else {
                    if (WeatherUtils.isLocationServiceReady(MainActivity.this.getActivityContext())
                            && RuntimePermissions.checkAccessLocationPermission(MainActivity.this.getActivityContext())) {
                        requestLocation();
                    } else {
                        handleLocationFailure(true);
                    }
                }
            } else {
                showNetworkSettingsDialog();
            }
        }

        // 110 - My Location
        if (resultCode == RESULT_OK && requestCode == 110) {
            // Returning from the places screen re-shows the location icon to match the
            // current-location setting.
            updateLocationButton();

            // The places screen sets this extra when places were added or removed, so the list is
            // re-read and the pager rebuilt before a place is selected.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupViewPager();
            }

            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                requestLocation();
            } else {
                handleLocationFailure(true);
            }
        }

        // Result of the overlay-permission screen. If granted, the lock screen is turned on just
        // as in the lock click handler; if not, the listener is told it stays off.
        if (requestCode == 1102) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                lockStateListener.onStatusChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, MainActivity.this.getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockStateListener.onStatusChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }

            updateLockIcon();
        }

        // Returning from radar selects the place it reports, after reloading the list if radar
        // says the list changed.
        if (resultCode == RESULT_OK && requestCode == 888 && data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupViewPager();
            }
            selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
        }
    }

    /**
     * Re-reads the stored places and adds the ad entry last. When the first entry is the current
     * location and has no coordinates yet, the fallback detection starts.
     */
    private void reloadAddresses() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdItem(addressList);

        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress) {
            if (addressList.get(0).getGeometry() == null) {
                handleLocationFailure(true);
            }
        }
    }

    /**
     * Safe to call when no dialog exists; dismissal errors are logged and the reference is cleared
     * so a new dialog can be made.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Used after an IP lookup fails. It shows the places saved in Preference, keeping the current
     * list when none are stored, and always re-adds the ad entry and rebuilds the pager.
     */
    private void loadAddressesFromPrefs() {
        try {
            dismissProgressDialog();
            ArrayList<Address> addressListPrefs = Preference.getAddressList(MainActivity.this);
            if (addressListPrefs != null) {
                addressList.clear();
                addressList.addAll(addressListPrefs);
            }
            ensureAdItem(addressList);

            setupViewPager();
        } catch (Exception e) {
        }

    }

    @Override
    public void onNetworkError(com.android.volley.VolleyError error) {
        super.onNetworkError(error);
        dismissProgressDialog();
    }

    /**
     * Reacts only to the IP-location request while the activity is alive. The stored list and the
     * error toast appear only when no earlier IP result with coordinates is saved under
     * KEY_OBJECT_ADDRESS, which LocationLookupTask writes.
     */
    @Override
    public void onError(RequestType requestType, int errorStatus, String message) {
        super.onError(requestType, errorStatus, message);

        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activityAlive) {
            dismissProgressDialog();

            // preferredAddress
            Type type = new TypeToken<Address>() {
            }.getType();
            Address preferredAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, MainActivity.this.getActivityContext());

            if (preferredAddress == null || preferredAddress.getGeometry() == null) {
                loadAddressesFromPrefs();
                UtilsLib.showToast(this, message);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String message) {
        super.onSuccess(requestType, response, message);
        try {
            // A reply without "country_code" is ignored before any parsing. Otherwise the icon is
            // shown and the parsing and storing run in LocationLookupTask.
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activityAlive && response.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);

                if (locationLookupTask != null) {
                    locationLookupTask.cancel(true);
                    locationLookupTask = null;
                }
                locationLookupTask = new MainActivity.LocationLookupTask(response);
                locationLookupTask.execute(new String[]{""});
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses the text into a JsonObject, then maps it onto LocationNetwork; it returns null when
     * either step throws.
     */
    private LocationNetwork fetchLocationNetwork(String response) {
        LocationNetwork locationNetwork = null;
        try {
            Gson gson = new Gson();

            JsonObject json = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            locationNetwork = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationNetwork;
    }

    /**
     * Puts the fragment into fragment_container, optionally on the back stack so back and goBack
     * can pop it. A failed commit is dropped.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);

            if (addToBackStack) {
                transaction.addToBackStack(null);
            }

            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the interstitial when the counter is 0 or a multiple of 3 and an ad has loaded; the
     * counter increases even when no ad shows. Trace: counts 0, 3, 6 can show, counts 1, 2, 4, 5
     * cannot.
     */
    private void maybeShowAd() {
        if (AppConfig.SHOW_ADS) {
            // Increase the current ad counter.
            if (adCounter == 0 || (adCounter % 3 == 0)) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    adShown = true;
                }
            }
            adCounter++;
        }
    }

    /**
     * Synchronized so overlapping callers run the back handling one at a time.
     */
    @Override
    public synchronized void finishSafely() {
        handleBackPress();
    }

    /**
     * Ignored while the startup overlay is visible. With a stacked fragment, it pops it and
     * restores the home screen, title, menu icon and drawer, and may show an interstitial. With no
     * fragment, an open drawer is closed. Otherwise the feedback prompt is tried; if it shows,
     * exit waits for it, else the saved "never ask" choice finishes at once or shows the ad or the
     * exit dialog.
     */
    public void handleBackPress() {
        try {
            if (mProgressLoading == null || mProgressLoading.getVisibility() != View.VISIBLE) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    try {
                        forecastFragment = null;
                        weatherFragment = null;
                        detailFragment = null;
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }

                    viewPager.setVisibility(View.VISIBLE);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    maybeShowAd();
                    WeatherUtils.hideLoadingDialog();

                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackgroundState(false);
                    setTitle(titleText);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    // The parameter is named disabled, so false makes both layouts clickable
                    // again.
                    setLayoutsEnabled(false);
                } else {
                    if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                        NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                    } else {
                        // Show a feedback prompt to the user if
                        // the prompt should be displayed.
                        boolean showFeedbackPrompt = FeedbackUtils.showFeedbackPrompt(this, 1,
                                WeatherGlobals.feedbackEmail, getString(R.string.app_name));

                        if (!showFeedbackPrompt) {
                            SharedPreferences exitAppPrefs = getSharedPreferences("com.forecast.dailyforecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
                            boolean exitAppSel = exitAppPrefs.getBoolean("EXIT_APP_SEL", false);

                            if (exitAppSel) {
                                finish();
                                return;
                            } else {
                                showAdOrExitDialog();
                            }
                        } else {
                            scheduleExit();
                        }
                    }
                }

                // Refresh the fragments to make sure ads are displayed.
                refreshFragments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the 100 ms polling that finishes the activity once the feedback prompt asks to exit.
     */
    private void scheduleExit() {
        exitHandler.postDelayed(this.exitPoller, 100);
    }

    /**
     * Re-enables the title tap and shows the location icon only while KEY_CURRENT_LOCATION is on.
     */
    private void updateLocationButton() {
        titleToolbarLayout.setEnabled(true);
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (currentLocationEnabled) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * OK and No thanks both set GET_PRO_APP_VERSION_DISABLE, which stops checkProUpgradePrompt for
     * good, and OK also opens the pro listing; Later leaves the counter running.
     */
    public void showGetProDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((dialog, which) -> {
                    SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);

                    AppStoreHelper.openProVersion(getActivityContext());
                }).neutralText(getString(R.string.lbl_no_thanks)).onNeutral((dialog, which) -> {
            SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        }).build().show();
    }

    /**
     * The checkbox saves EXIT_APP_SEL as soon as it is toggled, even if the dialog is then
     * cancelled; when it is true, handleBackPress finishes without a dialog. Yes finishes after a
     * 150 ms delay; No only closes the dialog.
     */
    private void showExitDialog() {
        // Use the dialog builder class to build a dialog prompt for exiting the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        // Ad container. The ad view will be added by the below assignment.
        View customView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        final RelativeLayout adContainer = (RelativeLayout) customView.findViewById(R.id.ll_ads_container_exit);
        AdHelper.attachAdView(adContainer, WeatherGlobals.dialogBanner);

        CheckBox neverShowAg = (CheckBox) customView.findViewById(R.id.cb_never_show_again);
        neverShowAg.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final SharedPreferences exitAppPrefs = getSharedPreferences("com.forecast.dailyforecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor exitPrefsEditor = exitAppPrefs.edit();
            exitPrefsEditor.putBoolean("EXIT_APP_SEL", isChecked);
            exitPrefsEditor.apply();
        });

        builder.setView(customView);

        builder.setPositiveButton(R.string.btn_yes, (dialog, id) -> {
            exitDialog.dismiss();
            finishDelayed();
        });
        builder.setNegativeButton(R.string.btn_no, (dialog, id) -> {
            dialog.cancel();
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Shows the gift interstitial when it is ready; otherwise it only starts a load, and a later
     * tap shows it.
     */
    public void showGiftAd() {
        if (giftAd.isLoaded()) {
            giftAd.show();
        } else {
            giftAd.loadAd(AdHelper.buildAdRequest(getActivityContext()));
        }
    }

    private void finishDelayed() {
        new Handler().postDelayed(() -> {
            finish();
        }, 150);
    }

    /**
     * Navigation-icon handler. popBackStack is queued, not run at once, so the count read just
     * after still includes the popped entry. For example, with 2 entries the count still reads 2,
     * one fragment remains, and the back arrow stays. With 1 entry the home screen state is
     * restored.
     */
    public void goBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundResId);
                WeatherUtils.hideLoadingDialog();

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackgroundState(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    setTitle(titleText);
                    setLayoutsEnabled(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Item 0 opens the places screen (request 110) when online; item 1 jumps to page 1, the first
     * saved place.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    Intent intentMyLocation = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intentMyLocation, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Same launch as the title tap, with the drawer locked closed while the places screen is open.
     */
    public void openMyLocation() {
        Intent intentMyLocation = new Intent(MainActivity.this, MyLocationActivity.class);
        startActivityForResult(intentMyLocation, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The toolbar's add-location button; the pages hide it while more than 3 places are saved.
     */
    public View getAddLocationButton() {
        return findViewById(R.id.iv_add_location);
    }

    /**
     * true makes both layouts unclickable and false restores them, the same as setLayoutClickable
     * with the opposite value.
     */
    public void setLayoutsEnabled(boolean disabled) {
        if (disabled) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    /**
     * Moves the first ad entry found to the end of the list, or appends a new one when there is
     * none. For example [Ad, Home, Paris] becomes [Home, Paris, Ad], and [Home] becomes [Home,
     * Ad]. A null argument is replaced only by a local empty list, so the caller's reference is
     * unchanged.
     */
    private void ensureAdItem(ArrayList<Address> list) {
        try {
            if (list == null) {
                list = new ArrayList<>();
            }

            Address adAddress = null;
            for (int i = 0; i < list.size(); i++) {
                Address addressItem = list.get(i);
                if (addressItem.isAdView()) {
                    adAddress = addressItem;
                    list.remove(i);
                    break;
                }
            }

            if (adAddress != null) {
                list.add(adAddress);
            } else {
                list.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
        	DebugLog.loge(e);
        }
    }

    /**
     * Called by the drawer; isOn picks the locked or unlocked icon, and requestType is not used.
     */
    @Override
    public void onStatusChanged(boolean isOn, String requestType) {
        if (isOn) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * On the io scheduler, fills the famous-cities table from the stored Famous_Cities JSON only
     * when the table is empty; errors are logged on the main thread.
     */
    public void loadFamousCities() {
        // Load the famous cities from assets on a background scheduler.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                // Load the famous cities only if no cities are stored.
                List<FamousCity> famList = ApplicationModules.getInstants().getFamousCities(this);
                if (famList == null || famList.isEmpty()) {
                    String fJson = WeatherUtils.readStoredJson(this, "Famous_Cities");

                    PlaceCache.insertFamousCities(this, fJson);
                }

                emitter.onNext(true);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }

            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            // Famous cities loaded from assets.
        }, throwable -> {
        	DebugLog.loge(throwable.getMessage());
        });
    }

    /**
     * Opens radar for the current page's place, using the adapter's page-to-list mapping. If that
     * maps to the last entry, which is the ad, the first place is used. For example, with [Home,
     * Paris, Ad], data position 2 sends Home. The result returns with request code 888.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            UtilsLib.showToast(getActivityContext(), getActivityContext().getString(R.string.network_not_found));
        } else {
            String addressName = (addressList.get(pagerAdapter.getDataPosition(viewPager.getCurrentItem())).getFormatted_address());
            if (pagerAdapter.getDataPosition(viewPager.getCurrentItem()) == addressList.size() - 1) {
                addressName = addressList.get(0).getFormatted_address();
            }
            Intent radarIntent = new Intent(this, RadarActivity.class);
            radarIntent.putExtra("ADDRESS_NAME", addressName);
            startActivityForResult(radarIntent, 888);
        }
    }

    /**
     * Started by networkReceiver when the connection returns. In the background it fails, and
     * triggers the fallback, when current location is on but no current address is stored;
     * otherwise it copies the stored list, which onAddressListLoaded installs on the main thread.
     */
    private class LoadCurrentLocationTask extends AsyncTask {
        ArrayList<Address> addressList;
        boolean currentLocationEnabled = false;
        Address currentLocationAddress = null;

        @Override
        protected Object doInBackground(Object[] paramsArray) {
            return runInBackground((String[]) paramsArray);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
        }

        protected Boolean runInBackground(String... params) {
            boolean success = false;
            currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            currentLocationAddress = ApplicationModules.getCurrentAddress(MainActivity.this.getActivityContext());
            if (currentLocationAddress == null && currentLocationEnabled) {
                handleLocationFailure(true);
            } else {
                success = true;

                List<Address> addressItemList = ApplicationModules.getAddressList(MainActivity.this.getActivityContext());
                addressList = new ArrayList<>(addressItemList);
            }
            return success;
        }

        protected void handleResult(Boolean result) {
            // Only a successful run with a list replaces the pager contents.
            synchronized (syncTag) {
                if (result && addressList != null) {
                    onAddressListLoaded(addressList);
                }
            }

        }
    }

    /**
     * Started by locationReceiver once the location service has stored new places; it reads them
     * in the background and updates the pager on the main thread.
     */
    private class LoadAddressListTask extends AsyncTask {
        List<Address> addressItemList;

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Void[]) values);
        }

        @Override
        protected void onPreExecute() {
            // The location run that showed the progress dialog has finished by the time this task
            // starts, so the dialog is closed before the reload.
            dismissProgressDialog();
        }

        protected Boolean runInBackground(String... params) {
            addressItemList = ApplicationModules.getAddressList(MainActivity.this.getActivityContext());

            return true;
        }

        protected void handleResult(Boolean result) {
            // The pager's list changes on the main thread, just before refreshAll.
            addressList.clear();
            addressList.addAll(addressItemList);
            ensureAdItem(addressList);
            synchronized (syncTag) {
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.refreshAll();
                }

                // Moves to the first place only for a user-started lookup, and leaves
                // userRequestedLocation set.
                if (viewPager != null && addressList.size() >= 2 && userRequestedLocation) {
                    viewPager.setCurrentItem(1);
                }
                // Page 1 holds list index 0, so its fragment is given that address to load.
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.setFragmentAddress(1);
                }
            }
        }

        protected void handleProgress(Void... values) {
        }

        @Override
        protected Object doInBackground(Object[] paramsArray) {
            return this.runInBackground((String[]) paramsArray);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleResult((Boolean) result);
        }
    }

    /**
     * Started from onSuccess with the IP-location reply. In the background it parses it, writes
     * "city,country" and the coordinates into the current address, saves that address under
     * KEY_OBJECT_ADDRESS, marks current weather for an update and re-reads the place list. It then
     * refreshes the pager on the main thread and caches nearby cities for the country code.
     */
    private class LocationLookupTask extends AsyncTask {
        LocationNetwork apiData;
        List<Address> addressItemList;
        String response;

        LocationLookupTask(String response) {
            this.response = response;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            this.handleProgress((Void[]) values);
        }

        protected Boolean runInBackground(String... params) {
            apiData = fetchLocationNetwork(response);

            Address preferredAddress = ApplicationModules.getCurrentAddress(MainActivity.this.getActivityContext());
            // With no stored current address, a new one is filled from the reply.
            if (preferredAddress == null) {
                preferredAddress = new Address();
            }

            try {
                preferredAddress.setFormatted_address(apiData.getCity() + "," + apiData.getCountry());
                preferredAddress.setGeometry(new Geometry(new Location(apiData.getLatitude(), apiData.getLongitude())));
                PreferenceHelper.saveObjectSPR(preferredAddress, "KEY_OBJECT_ADDRESS", MainActivity.this.getActivityContext());
            } catch (Exception e) {
                // If parsing failed, apiData is null, the object is not saved, and the address
                // gets the default current-location name when it has no name yet.
                if (preferredAddress.getFormatted_address() == null || preferredAddress.getFormatted_address().isEmpty()) {
                    preferredAddress.setFormatted_address(getString(R.string.txt_current_location));
                }
            }

            // Flags current-location weather as needing an update, since its coordinates may have
            // just changed.
            PreferenceHelper.saveKeyWeatherDataCurAllChange(getActivityContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

            addressItemList = ApplicationModules.getAddressList(MainActivity.this.getActivityContext());

            return true;
        }

        protected void handleResult(Boolean result) {
            dismissProgressDialog();
            addressList.clear();
            addressList.addAll(addressItemList);
            ensureAdItem(addressList);
            synchronized (syncTag) {
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.refreshAll();
                }

                if (viewPager != null && addressList.size() >= 2 && userRequestedLocation) {
                    // Unlike LoadAddressListTask, this task clears the user-request flag after
                    // moving to the first place, so later reloads stay on the user's page.
                    userRequestedLocation = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                	pagerAdapter.setFragmentAddress(1);
                }

                if (fromWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
            // Runs after the pager is updated, with the country code from the parsed reply.
            PlaceCache.cacheLocalCities(MainActivity.this, apiData.country_code);
        }

        protected void handleProgress(Void... values) {
        }

        @Override
        protected Object doInBackground(Object[] paramsArray) {
            return this.runInBackground((String[]) paramsArray);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleResult((Boolean) result);
        }
    }
}
