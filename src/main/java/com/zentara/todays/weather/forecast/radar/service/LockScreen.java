/*
 * Shows a full-screen weather overlay window while the service runs, provided the lock screen
 * preference is on and overlay drawing is allowed. onCreate checks the preference and the
 * permission, inflates and binds the views, then shows cached weather for the first saved address
 * and starts loadWeather. loadWeather requests fresh data through WeatherLoader when the cache is
 * older than 15 minutes, and onSuccess parses, caches and re-shows it. The closing paths, from the
 * toggle buttons and from a fully opened swipe, call stopSelf followed by onDestroy, which removes
 * both windows. The allowed swipe edge follows the pager page: left on page 0, right on page 1.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zentara.todays.weather.forecast.radar.BaseApplication;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.adapters.LockScreenPagerAdapter;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.util.AppStoreHelper;
import com.zentara.todays.weather.forecast.radar.util.NotificationChecker;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewToggleListener;
import com.zentara.todays.weather.forecast.radar.weather.indicator.CirclePageIndicator;
import com.zentara.todays.weather.forecast.radar.weather.indicator.PageIndicatorListener;
import com.zentara.todays.weather.forecast.radar.weather.kenburnsview.KenBurnsView;
import com.daimajia.swipe.SwipeLayout;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Implements the callback interfaces itself, so the pager adapter and WeatherLoader report back to
 * this one instance; it is only started, never bound, as onBind returns null.
 */
public class LockScreen extends Service implements Response.ErrorListener, LockScreenPagerAdapter.LockScreenListener, WeatherCallback, ViewToggleListener, PageIndicatorListener {


    private View lockview;
    private Context context;
    private WindowManager windowManager;
    /**
     * Zero-sized window that is added before lockview and removed together with it in onDestroy.
     */
    private View dummyView;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    /**
     * Starts as an empty Address; onCreate replaces it with the first saved address, and
     * loadWeather and onSuccess read its location for the request point and the cache key.
     */
    private Address address = new Address();
    private LockScreenPagerAdapter pagerAdapter;
    private KenBurnsView backgroundView;
    private WeatherEntity weather;
    private SwipeRefreshLayout swipeRefresh;
    private SwipeLayout swipeLayout;
    private NotificationChecker notificationChecker;
    /**
     * SharedPreference key recording whether the overlay settings screen was already opened: 0
     * means never, and 1 is written after the first request.
     */
    private final String overlayPermissionFlag = "FLAG_GRANT_OVERLAY_PERMISSION";

    public LockScreen() {
    }
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True once the settings screen has been launched at least once; a missing key reads as 0,
     * which gives false.
     */
    private boolean isOverlayPermissionFlagged() {
        return SharedPreference.getInt(context, overlayPermissionFlag, 0) >= 1;
    }

    // Adds the lock views when the overlay permission is granted; otherwise asks for it once,
    // and on later calls turns the lock screen off.
    public boolean ensureOverlayPermission() {
        boolean overlayGranted = false;
        // Before Android 6.0 overlay permission is not checked at runtime, so the views are added
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(LockScreen.this)) {
                // Second and later refusals switch the lock screen preference off, stop the
                // running service and send the unlock broadcast; false is returned, so onCreate
                // calls stopSelf.
                if (isOverlayPermissionFlagged()) {
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (WeatherUtils.isServiceRunning(context, LockScreen.class))
                        context.stopService(new Intent(context, LockScreen.class));
                    Intent intent = new Intent("com.forecast.dailyforecast.unlock");
                    sendBroadcast(intent);
                } else {
                    // First refusal opens the system overlay settings page for this package in a
                    // new task and records the flag, so the next call takes the branch above;
                    // false is still returned.
                    Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    overlayIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(overlayIntent);
                    SharedPreference.setInt(context, overlayPermissionFlag, 1);
                }
            } else {
                addLockViews();
                overlayGranted = true;
            }
        } else {
            addLockViews();
            overlayGranted = true;
        }
        return overlayGranted;
    }

    /**
     * Adds two windows, but only when overlay permission is present: a zero-sized overlay first,
     * then the full-screen lock view. Without permission it does nothing.
     */
    public void addLockViews() {
        if (RuntimePermissions.checkOverlayPermission(LockScreen.this)) {
            try {
                // Width and height 0 and not focusable, so this window takes no space and no key
                // input.
                final WindowManager.LayoutParams dummyLayoutParams = new WindowManager.LayoutParams(
                        0,
                        0,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(dummyView, dummyLayoutParams);
                // The lock view fills the screen; FLAG_NOT_TOUCH_MODAL lets touches outside its
                // bounds pass to the windows behind it.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.FILL_PARENT,
                        WindowManager.LayoutParams.FILL_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                windowManager.addView(lockview, params);
            } catch (Exception ex) {
                // A failure in either addView is printed and not rethrown, so
                // ensureOverlayPermission still reports true.
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Returns before any view is created, so onDestroy finds lockview null and removes
        // nothing.
        if (!preferences.isLockScreenEnable(context)) {
            stopSelf();
            return;
        }
        notificationChecker = new NotificationChecker(context);
        dummyView = new View(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater ly = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because it becomes the root of its own window.
        lockview = ly.inflate(R.layout.activity_lock_screen, null);
        int sdkVersion = Build.VERSION.SDK_INT;
        // Views are bound only after the windows were added. bindViews must run before showWeather
        // and loadWeather, which use the pager, the indicator and the refresh spinner.
        if (ensureOverlayPermission()) {
            bindViews();

            // Only the first saved address is used; an empty list, or an address without a
            // location, stops the service.
            List<Address> data = ApplicationModules.getAddressList(context);
            if (data != null && !data.isEmpty()) {
                address = data.get(0);
                if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                    // The key has the form "lat,lng", e.g. "40.7,-74.0"; onSuccess saves under the
                    // same format, so later reads find the entry.
                    String latlng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry()
                            .getLocation().getLng();
                    weather = ApplicationModules.getInstants().getWeatherData(context, latlng);
                    // Cached data is shown at once so the screen is not blank while loadWeather
                    // checks freshness; without it the pages (and their unlock bar) show empty.
                    if (weather != null) {
                        weather.setAddressFormatted(address.getFormatted_address());
                    }
                    showWeather(weather);
                    loadWeather();
                    // API 11 to 13 use STATUS_BAR_HIDDEN; from API 14 the layout flags hide the
                    // navigation bar and lay the view out full screen.
                    if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB && sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        lockview.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
                    } else if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        int uiflags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        lockview.setSystemUiVisibility(uiflags);
                    }
                } else
                    stopSelf();
            } else
                stopSelf();
        } else {
            stopSelf();
        }
    }

    private void bindViews() {
        swipeLayout = (SwipeLayout) lockview.findViewById(R.id.view_main_lock_screen);
        swipeRefresh = (SwipeRefreshLayout) lockview.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) lockview.findViewById(R.id.viewpager_lock_screen);
        backgroundView = (KenBurnsView) lockview.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicator) lockview.findViewById(R.id.indicator_lock);
        float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);
        // The pull-to-refresh gesture is off, so onRefresh runs only if the layout is enabled
        // again; setRefreshing still shows the spinner during loads.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeather();
            }
        });
        // disable tap indicator
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        setLeftSwipe();
    }

    /**
     * Allows dragging only from the left edge, with the background image pulled out beside the
     * content; used for the first page.
     */
    private void setLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of setLeftSwipe for the second page: only a right-edge drag is enabled.
     */
    private void setRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);

    }

    @Override
    public void disableSwipeIntercept() {
        // Stops the SwipeLayout from taking over the current gesture so a child view can handle
        // it; ignored before bindViews has run.
        if (swipeLayout != null) {
            DebugLog.loge("");
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Called from onPageSelected; pages other than 0 and 1 keep whichever edge was set last.
     */
    private void onPageChanged() {
        if (viewPager.getCurrentItem() == 0) {
            setLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            setRightSwipe();
        }
    }

    /**
     * Does nothing when the address has no location. Otherwise it turns the spinner on, and each
     * branch turns it off again, either here or in the loader callbacks.
     */
    private void loadWeather() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            swipeRefresh.setRefreshing(true);
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            if (WeatherUtils.isNetworkConnected(this)) {
                String latlng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                weather = ApplicationModules.getInstants().getWeatherData(this, latlng);
                // Cached data younger than 900000 ms (15 minutes) is kept. For example, data saved
                // 10 minutes ago gives 600000 < 900000, so no request is made, while a
                // 20-minute-old entry is fetched again.
                if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime() < 900000L)) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    swipeRefresh.setRefreshing(false);
                } else {
                    // The answer arrives in onSuccess tagged RequestType.LOCK_WEATHER.
                    new WeatherLoader(RequestType.LOCK_WEATHER, LockScreen.this).getHourlyWeatherData(lat, lng, 0L);
                }
            } else {
                // When offline, the screen keeps whatever weather is already shown and a toast
                // reports the missing network.
                swipeRefresh.setRefreshing(false);
                Toast.makeText(this, context.getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onViewToggled(View view, boolean toggle) {
        // Each listed id closes the overlay except tvDoneLock while KEY_LOCK_SCREEN is on, and
        // unknown ids do nothing. onDestroy is called directly after stopSelf so the windows are
        // removed at once.
        switch (view.getId()) {
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppStoreHelper.shareApp(context);
                break;
            case R.id.iv_camera_lock:
                // If the app is not running, its launch intent is started in a new task. If it
                // runs but no activity is visible, the current MainActivity is finished and a new
                // one is started in a cleared task.
                if (!WeatherUtils.isAppRunning(context, "com.zentara.todays.weather.forecast.radar")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.zentara.todays.weather.forecast.radar");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                } else {
                    if (!BaseApplication.isActivityVisible()) {
                        MainActivity.getInstance2().finish();
                        Intent intent = new Intent(LockScreen.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.tvDoneLock:
                // Closes only when the lock screen preference is off, and then also sends the same
                // unlock broadcast as ensureOverlayPermission.
                if (!preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();

                    Intent intent = new Intent("com.forecast.dailyforecast.unlock");
                    sendBroadcast(intent);
                }
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppStoreHelper.openAppPage(context);
                break;


        }
    }

    /**
     * May run twice, once from the close paths and once more when the system stops the service;
     * removing an already removed view throws, and the catch absorbs it.
     */
    @Override
    public void onDestroy() {
        try {
            if (lockview != null && windowManager != null) {
                // The zero-sized window goes too, first: it is added first, so it is attached
                // whenever the lock view is.
                windowManager.removeView(dummyView);
                windowManager.removeView(lockview);
            }
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }
        // The adapter exists only after showWeather has run, so an early stop skips this step.
        if (pagerAdapter != null) {
            pagerAdapter.unregisterTimeReceiver();
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess(RequestType requestId, String response, String statusMessage) {
        // Other request types are ignored, including their spinner handling.
        if (requestId.equals(RequestType.LOCK_WEATHER)) {
            swipeRefresh.setRefreshing(false);
            // The parsed weather gets the current time as its update time, which loadWeather's
            // 15-minute check later compares against.
            weather = WeatherUtils.parseWeatherEntity(response);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    // Saved under the same "lat,lng" key that onCreate and loadWeather read.
                    String latlng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstants().saveWeatherData(this, latlng, weather);
                }
                showWeather(weather);
            }
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The adapter is created once, possibly with null weather, and the page and swipe listeners
     * are added then. Later calls only refresh its pages.
     */
    private void showWeather(WeatherEntity weather) {
        // Captured before the adapter is created below, so the listeners at the end are added on
        // the first call only.
        boolean firstShow = pagerAdapter == null;

        if (weather != null) {
            // The background image follows the current weather icon.
            backgroundView.setImageResource(WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()));
            String address = weather.getAddressFormatted();
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, weather, address, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            // With no cached weather the adapter starts empty; a later onSuccess fills it through
            // refreshPages.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, null, null, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        // Also runs on the first call, right after the adapter was created with the same weather.
        if (weather != null) pagerAdapter.refreshPages(weather);
        if (!firstShow) return;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

        });
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            // Fades the pager out while the layout is dragged
            @Override
            public void onUpdate(SwipeLayout layout, int dx, int dy) {
                // Alpha falls linearly with drag distance: dx 0 gives 1.0, dx 150 gives 0.5 and dx
                // 300 gives 0.
                viewPager.setAlpha((300f - Math.abs(dx)) / 300f);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe acts as the unlock gesture.
                closeLockScreen();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float rightOffset) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Restores full opacity after a drag that did not open.
                viewPager.setAlpha(1.0f);
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Both error paths only stop the spinner, and the weather on screen stays.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestId, int errorCode, String statusMessage) {
        swipeRefresh.setRefreshing(false);
    }


    @Override
    public void disablePagerIntercept() {
        // Lets a child of the pager keep the current gesture instead of the pager turning pages.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void closeLockScreen() {
        // Same closing pair as in onViewToggled.
        stopSelf();
        onDestroy();
    }
}
