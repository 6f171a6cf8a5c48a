/*
 * Shows the weather for one saved address: current conditions, a 24-hour temperature chart and
 * list, and a daily list. An address flagged as an ad page shows banners instead. updateAddress
 * starts a cache lookup keyed by "lat,lng" in AddressWeatherTask, which either draws the cached
 * entity through updateUI or calls loadWeatherForLocation. That method runs LocationWeatherTask,
 * which checks the cache again and otherwise asks WeatherLoader; the answer comes back in
 * onSuccess, and WeatherRequestTask parses and stores it before calling updateUI. updateUI fills
 * the shared fields weather, currently, today, hourlyData, dailyData, timezone and timeOffset, and
 * the refresh* unit callbacks, click handlers and detail dialogs read them back, so before the
 * first load they see default objects.
 */
package com.zentara.todays.weather.forecast.radar.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.adapters.DayAdapter;
import com.zentara.todays.weather.forecast.radar.adapters.HourlyAdapter;
import com.zentara.todays.weather.forecast.radar.custom.RoundedValueFormatter;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.Preference;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.util.AppStoreHelper;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.weather.WeatherGlobals;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewClickListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewSelectListener;
import com.zentara.todays.weather.forecast.radar.weather.listener.ViewToggleListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own swipe-refresh listener, as the click listener for the "more" links and detail
 * texts, and as the select/toggle/click listener handed to both list adapters. All view fields are
 * bound once in initViews and reused by every later update.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ViewSelectListener, ViewToggleListener, ViewClickListener {
    /**
     * Starts as an empty object so the refresh callbacks have something to read before updateUI
     * replaces it with the loaded entity's current block.
     */
    private Currently currently = new Currently();
    /**
     * The entity last drawn by updateUI; it stays null until the first draw. LocationWeatherTask
     * only draws fresh cached data while this is null.
     */
    private WeatherEntity weather;
    /**
     * Holds at most 24 entries after updateUI trims it. Its size also decides whether either
     * "more" link opens anything.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private String timezone;
    /**
     * Replaced by the fragment arguments in onCreateView and by updateAddress. Its coordinates
     * form the cache key and the key that onSuccess matches a network answer against.
     */
    private Address address = new Address();

    private View rootView;
    private ScrollView weatherScroll;
    private WeatherDetailDialogs detailDialog;
    /**
     * The first daily entry. It supplies the min/max temperatures shown beside the current
     * temperature and the day passed to the currently-detail dialog.
     */
    private DataDay today = new DataDay();
    private TextView hourTypeText;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView unitText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windText;
    private TextView summaryText;
    private TextView humidityText;
    private TextView precipText;
    private TextView apparentTempText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView sunsetText;
    private TextView currentlyDetailText;
    private RecyclerView dailyList;
    private RecyclerView hourlyList;
    private TextView detailText;
    private TextView chanceOfRainText;
    private LinearLayout adsTwoLayout;
    private LinearLayout nativeAdLayout;
    private LinearLayout nativeBottomAdLayout;
    private LinearLayout bottomAdLayout;
    private RelativeLayout adsLayout;
    private ScrollView adsScroll;
    private HourlyAdapter hourlyAdapter;
    private DayAdapter dailyAdapter;
    /**
     * Kept in a field so that a new cache lookup can cancel one that is still running for an
     * earlier address.
     */
    AddressWeatherTask addressTask;
    /**
     * Kept in a field so that a repeated refresh cancels the previous lookup before starting its
     * own.
     */
    LocationWeatherTask locationTask;
    /**
     * Kept in a field so that onSuccess can cancel a parse that is still running when a newer
     * response arrives.
     */
    private WeatherRequestTask weatherTask;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Offset in milliseconds that is added when formatting every time on this page. It is parsed
     * from the entity's offset in hours, for example "5.5" gives 5.5 × 3600 = 19,800 s, or
     * 19,800,000 ms. When shouldCache is set it is replaced by the device's own zone offset.
     */
    private int timeOffset = 0;
    private LinearLayout currentlyDetailLayout;
    private LinearLayout detailLayout;
    /**
     * The loader takes this fragment as its callback, so its results arrive in onSuccess, onError
     * and onErrorResponse below.
     */
    private WeatherLoader weatherLoader2;
    private LinearLayout locationLayout;
    private TextView moonPhaseText;
    private ImageView moonPhaseIcon;
    private ImageView shareButton;

    private ImageView weatherIcon;
    private ImageView precipIcon;
    /**
     * Set by updateAddress. When true, updateUI also stores the entity under a fixed preference
     * key and uses the device's zone offset in place of the entity's offset.
     */
    private boolean shouldCache;
    private TextView rainChanceText;
    private LinearLayout weatherLayout;
    private ImageView rateButton;
    private LineChart hourlyChart;

    /**
     * Packs the address as a serializable argument together with a "Load" flag. onCreateView reads
     * back only the address.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean load) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", load);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the fragment manager
        // attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Every view field is bound here, before any other method reads one of them.
        initViews();

        // The add-location button is hidden once four or more addresses are saved. A null list or
        // one holding zero to three addresses keeps it visible, for example three saved addresses
        // still show the button.
        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }

        // Requires the arguments Bundle that newInstance sets. The argument address replaces the
        // empty default created with the field.
        address = (Address) getArguments().getSerializable("Address");
        weatherLoader2 = new WeatherLoader(this);
        return rootView;
    }

    /**
     * Entry point for switching the page to a location; a null address is ignored. Ad-page
     * addresses show banners and load no weather, and every other address scrolls to the top and
     * starts a cache lookup.
     */
    public void updateAddress(Address address, boolean shouldCache) {
        if (address != null) {
            this.address = address;
            this.shouldCache = shouldCache;
            boolean isAdView = this.address.isAdView();
            assert mainActivity != null;
            List<Address> addressList = Preference.getAddressList(getContext());

            // Same four-or-more rule as in onCreateView, applied again because the saved list may
            // have changed since the view was created.
            if (addressList != null && addressList.size() > 3) {
                mainActivity.getAddLocationButton().setVisibility(View.GONE);
            } else {
                mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
            }

            // A current-location entry with no name gets the localized "current location" label,
            // which is then used as the activity title.
            if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }

            mainActivity.setTitle(this.address.getFormatted_address());
            if (isAdView) {
                weatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);

                // An ad page gets the default banner and the page banner, and its ad scroll view
                // is reset to the top.
                AdHelper.attachAdView(adsTwoLayout, WeatherGlobals.defaultBanner);
                AdHelper.attachAdView(nativeAdLayout, WeatherGlobals.pageBanner);
                adsScroll.fullScroll(View.FOCUS_UP);

            } else {
                weatherLayout.setVisibility(View.VISIBLE);
                adsLayout.setVisibility(View.GONE);

                weatherScroll.fullScroll(View.FOCUS_UP);
                // Loading starts with a cache lookup keyed by "lat,lng". Any lookup still pending
                // is cancelled so an older address cannot overwrite the newer one; a network answer
                // still pending is dropped in onSuccess.
                if (this.address != null && this.address.getGeometry() != null) {

                    // Example: latitude 10.5 and longitude 106.7 give "10.5,106.7". The same
                    // concatenation is used in loadWeatherForLocation, onSuccess and
                    // WeatherRequestTask, so all of them produce the same key string for one
                    // address.
                    String key = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                    if (addressTask != null) {
                        addressTask.cancel(true);
                    }
                    addressTask = new AddressWeatherTask(getContext(), key);
                    // The parameter array is passed to doInBackground but loadFromDb never reads
                    // it.
                    addressTask.execute(new String[]{""});
                }
            }
        }
    }

    /**
     * Re-attaches banners when the page becomes visible. An ad page fills both ad slots and
     * scrolls them to the top, and a weather page gets the default banner in its bottom slot.
     */
    public void showAds() {

        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(nativeAdLayout, WeatherGlobals.pageBanner);
            AdHelper.attachAdView(adsTwoLayout, WeatherGlobals.defaultBanner);
            adsScroll.fullScroll(View.FOCUS_UP);

        } else {
            AdHelper.attachAdView(bottomAdLayout, WeatherGlobals.defaultBanner);
        }
    }

    /**
     * Does nothing unless the fragment is attached and the address has a location. Otherwise it
     * cancels any earlier location lookup and starts a new one for the current coordinates.
     */
    private void loadWeatherForLocation() {

        if (getContext() != null && address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();

            DebugLog.loge("\n" + "latitude, longitude: " + latitude + "," + longitude);
            try {
                if (locationTask != null) {
                    locationTask.cancel(true);
                }
                // Latitude comes first, matching the key that updateAddress builds for the same
                // address.
                String key = latitude + "," + longitude;
                locationTask = new LocationWeatherTask(getContext(), key, longitude, latitude);
                locationTask.execute(new String[]{""});
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called by the swipe gesture. The spinner started here is stopped again by onSuccess,
     * onError, onErrorResponse or one of the tasks, depending on how the load ends.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        loadWeatherForLocation();
        mainActivity.setLayoutClickable(true);
    }


    /**
     * Binds every view field and sets the starting visibility: the weather layout and detail
     * layout shown, the currently-detail row and both bottom ad slots hidden. It also wires the
     * click handlers. It has to run before any method that reads these fields.
     */
    public void initViews() {
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });

        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeBottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);

        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);

        currentlyDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        detailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
        // The weather layout starts visible; updateAddress swaps it with the ad layout for ad-page
        // addresses.
        weatherLayout.setVisibility(View.VISIBLE);
        currentlyDetailLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);

        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        currentlyDetailText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        detailText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // Sets the colour of the pull-to-refresh spinner.
        refreshLayout.setColorSchemeResources(R.color.red_strip);

        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;
        hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        unitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);

        rainChanceText = (TextView) rootView.findViewById(R.id.tv_rain_probability);

        windText = (TextView) rootView.findViewById(R.id.tvWind);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        precipText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        apparentTempText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseIcon = (ImageView) rootView.findViewById(R.id.iv_moon_phases);
        dailyList = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourlyList = (RecyclerView) rootView.findViewById(R.id.rvHour);

        TextView llMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);

        // Both bottom ad slots start hidden.
        nativeBottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        // Click handlers on the RecyclerViews reach onClick, which has no case for their ids, so
        // those clicks do nothing there.
        hourlyList.setOnClickListener(this);
        dailyList.setOnClickListener(this);
        currentlyDetailText.setOnClickListener(this);
        detailText.setOnClickListener(this);

        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);

        // Pull-to-refresh is enabled only while the scroll view is at its very top, so pulling
        // down in the middle of the page scrolls it instead of starting a reload.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (weatherScroll.getScrollY() == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        });

        // Share and rate hand off to AppStoreHelper with the hosting activity or context.
        shareButton.setOnClickListener(v -> {
            AppStoreHelper.shareApp(getActivity());
        });

        rateButton.setOnClickListener(v -> {
            AppStoreHelper.openAppPage(getContext());
        });
    }

    /**
     * Handles every finished request. It first hides the loading dialog and the refresh spinner,
     * then handles only weather requests itself; a stale weather answer returns before the base
     * class sees it.
     */
    @Override
    public void onSuccess(RequestType requestType, String result, String data) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideLoadingDialog();
        refreshLayout.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // data is the "lat,lng" the request was made for; an answer for an earlier address is
            // neither stored under nor shown for the current one.
            if (address.getGeometry() == null || !data.equals(address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng())) {
                return;
            }
            // Cancelling a parse that is still running keeps its onPostExecute from drawing an
            // older response over the one started next.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherRequestTask(result);
            weatherTask.execute(new String[]{""});
        }
        // Answers that are not weather requests, and weather answers that matched the current
        // address, are also passed to the base class.
        super.onSuccess(requestType, result, data);
    }

    /**
     * Receives the list built by createTemperatureObservable and charts only the first 24 values;
     * a list of 48 temperatures is cut to indices 0 to 23. Subscription, errors and completion are
     * ignored, so a failed build leaves the chart as it was.
     */
    public Observer<ArrayList<Integer>> createHourlyObserver() {
        return new Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(ArrayList<Integer> tempList) {
                // Only the first 24 hours are charted
                ArrayList<Integer> tempList1 = new ArrayList<>();
                for (int i = 0; i < tempList.size(); i++) {
                    // Stopping at index 24 keeps the chart to the same 24 hours as the trimmed
                    // hourly list.
                    if (i == 24) {
                        break;
                    }
                    tempList1.add(tempList.get(i));
                }
                showHourlyChart(tempList1);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Builds one rounded temperature per hourly entry, taken from the full entity hourly data
     * rather than the trimmed hourlyData. Values are converted with fahrenheitToCelsius first when
     * the user does not use Fahrenheit, so stored temperatures are treated as Fahrenheit. Example:
     * 71.6 in Fahrenheit mode becomes 72. With no entity or no hourly entries it emits an empty
     * list, which showHourlyChart ignores.
     */
    public Observable<ArrayList<Integer>> createTemperatureObservable() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> emitter) {
                ArrayList<Integer> tempList = new ArrayList<>();
                if (weather != null && !weather.getHourly().getData().isEmpty()) {
                    for (DataHour dataHour : weather.getHourly().getData()) {
                        int temp = (int) Math.round(dataHour.getTemperature());

                        if (!isFahrenheitTemperature()) {
                            temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()));
                        }
                        tempList.add(temp);
                    }
                }

                // Emits only while the observer is still subscribed, and then completes, so each
                // subscription gets exactly one list.
                if (!emitter.isDisposed()) {
                    emitter.onNext(tempList);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * The list is built on the Schedulers.io() scheduler and delivered on AndroidSchedulers.mainThread(), and the
     * chart is drawn from the delivered list. Drawing touches views, so it has to run on the
     * delivery side.
     */
    public void subscribeHourlyTemps() {
        createTemperatureObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(createHourlyObserver());
    }

    /**
     * Rebuilds the hourly adapter from the current hourlyData, timeOffset, temperature unit and
     * clock format, then starts the chart subscription. On API 24 and up the list gets a minimum
     * width per entry: 70 dp each in 12-hour mode and 50 dp each in 24-hour mode, so 24 entries in
     * 12-hour mode need 1680 dp. Any exception is logged and the rest of the list setup is
     * skipped.
     */
    public void setupHourlyList() {
        try {
            // Set the hourly list information
            hourlyAdapter = new HourlyAdapter(getContext(), hourlyData, timeOffset,
                    isFahrenheitTemperature(), is12HourFormat(), this, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            hourlyList.setLayoutManager(linearLayoutManager);
            hourlyList.setItemAnimator(new DefaultItemAnimator());
            hourlyList.setAdapter(hourlyAdapter);

            subscribeHourlyTemps();

            // The wider 70 dp entry in 12-hour mode leaves room for the extra AM/PM text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()) {
                    hourlyList.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    hourlyList.setMinimumWidth(hourlyData.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        // In a right-to-left layout the strip is scrolled to its right-hand end, where its content
        // starts. The 100 ms delay lets the new adapter lay out first, and failures, including a
        // missing scroll view, are ignored.
        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtlLayout()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ignored) {
                        }
                    }
                }, 100L);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Before API 17 Configuration has no layout direction, so the default locale's direction is
     * used instead.
     */
    public boolean isRtlLayout() {
        Configuration config = getContext().getResources().getConfiguration();
        boolean isRtlLayout;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtlLayout = android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        } else {
            isRtlLayout = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return isRtlLayout;
    }

    /**
     * Sorts a copy so the list being plotted keeps its hour order. The top of the axis is the
     * highest value plus 2 and the bottom is the lowest value minus 5; temperatures from 18 to 27
     * give an axis from 13 to 29, which leaves space under the line for the fill. An empty list
     * leaves the axis bounds unchanged.
     */
    private void setChartAxisRange(ArrayList<Integer> hourlyTmpList, YAxis leftAxis) {
        ArrayList<Integer> copyTempArray = new ArrayList<>(hourlyTmpList);
        Collections.sort(copyTempArray);
        if (!copyTempArray.isEmpty()) {
            leftAxis.setAxisMaximum((float) (copyTempArray.get(copyTempArray.size() - 1) + 2));
            leftAxis.setAxisMinimum((float) (copyTempArray.get(0) - 5));
        }
    }

    /**
     * Does nothing if the chart is missing or the list is empty. It turns off every touch, drag
     * and zoom feature, plots the data, then hides the legend and the x axis so only the filled
     * line and its value labels remain.
     */
    public void showHourlyChart(ArrayList<Integer> hourlyTmpList) {
        if (hourlyChart != null && !hourlyTmpList.isEmpty()) {
            updateChartMargins();

            hourlyChart.getDescription().setEnabled(false);

            hourlyChart.setDragEnabled(false);
            hourlyChart.setScaleEnabled(false);
            hourlyChart.setPinchZoom(false);
            hourlyChart.setTouchEnabled(false);
            hourlyChart.setDrawGridBackground(false);
            hourlyChart.setDragDecelerationEnabled(false);


            // Right-to-left layouts plot the list reversed, so [20, 21, 22] becomes [22, 21, 20]
            // and the first hour sits at the right-hand end to match the reversed hourly list.
            if (isRtlLayout()) {
                ArrayList<Integer> hourlyTempList = new ArrayList<>();
                for (int i = hourlyTmpList.size() - 1; i >= 0; i--) {
                    hourlyTempList.add(hourlyTmpList.get(i));
                }
                plotHourlyData(hourlyTempList);
            } else {
                plotHourlyData(hourlyTmpList);
            }

            Legend legend = hourlyChart.getLegend();
            legend.setEnabled(false);

            XAxis xAxis = hourlyChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setGridColor(Color.TRANSPARENT);
            hourlyChart.getXAxis().setEnabled(false);
        }
    }

    /**
     * Plots the values at x positions 0, 1, 2 and so on, so 24 temperatures fill x = 0 to 23. The
     * y range is set by setChartAxisRange and both y axes are hidden.
     */
    public void plotHourlyData(ArrayList<Integer> tempList) {
        YAxis leftAxis = hourlyChart.getAxisLeft();

        setChartAxisRange(tempList, leftAxis);

        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> entries = new ArrayList<>();

        for (int i = 0; i < tempList.size(); i++) {
            entries.add(new Entry(i, tempList.get(i), null));
        }

        // When the chart already holds a data set, only its values are replaced and both the data
        // and the chart are notified, so the styling set on first use is kept.
        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(entries);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            // First use: creates one styled data set with no point circles, a filled area and
            // white value labels that RoundedValueFormatter formats.
            LineDataSet lineDataSet = new LineDataSet(entries, "");
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawFilled(true);
            lineDataSet.setColor(Color.parseColor("#ead709"));
            lineDataSet.setLineWidth(2f);
            lineDataSet.setValueTextSize(14f);
            lineDataSet.setValueTextColor(Color.WHITE);
            lineDataSet.setValueFormatter(new RoundedValueFormatter(getContext()));

            // A drawable fill needs API 18 or higher in this chart library; older devices get a
            // plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                lineDataSet.setFillDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                lineDataSet.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(lineDataSet);

            LineData lineData = new LineData(dataSets);

            // Highlighting is off as well as touch, so tapping the chart selects nothing.
            lineData.setHighlightEnabled(false);
            hourlyChart.setData(lineData);
        }

        // Redraws the chart in both branches so that the new values appear.
        hourlyChart.invalidate();
    }

    /**
     * Sets the chart's side margins to 16 dp in 12-hour mode and 7 dp in 24-hour mode, matching
     * the 70 dp and 50 dp entry widths used by setupHourlyList. The cast requires the chart's
     * parent to be a LinearLayout.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();

        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    /**
     * Draws one entity into every view on the page. It does nothing when the fragment is detached.
     * When shouldCache is set, the entity is saved under a fixed preference key before the null
     * check. Requires at least one daily entry and a numeric moon phase; otherwise indexing or
     * parsing throws.
     */
    private void updateUI(WeatherEntity weather1) {
        if (getContext() != null) {
            if (shouldCache) {
                PreferenceHelper.saveObjectSPR(weather1, "KEY_ADD_DATABASE_WEATHER", getContext());
            }
            if (weather1 != null) {

                DebugLog.loge("updateUI");
                weather = weather1;

                try {
                    // The offset is given in hours: "-7" gives -25,200 s and timeOffset
                    // -25,200,000 ms. A non-numeric offset keeps the previous timeOffset.
                    float offsetInSeconds = Float.parseFloat(weather1.getOffset()) * 60 * 60;
                    timeOffset = (int) (offsetInSeconds * 1000);
                } catch (NumberFormatException ignore) {
                }

                // Both scroll views return to the top so a newly drawn location is seen from its
                // header.
                weatherScroll.fullScroll(View.FOCUS_UP);
                adsScroll.fullScroll(View.FOCUS_UP);
                currently = weather1.getCurrently();
                // Uses the device zone's raw offset plus its daylight saving amount when that
                // applies now. One hour raw plus one hour of savings gives 7,200,000 ms, which is
                // also saved under the home offset preference key.
                if (shouldCache) {
                    int timeOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        timeOffset += TimeZone.getDefault().getDSTSavings();
                    }

                    if (this.timeOffset != timeOffset) {
                        this.timeOffset = timeOffset;
                    }
                    PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", this.timeOffset, getContext());
                }
                // The icon chosen from the current icon code is replaced by the humidity drawable
                // whenever the summary contains "Humid"; the check is case-sensitive. The same
                // icon is also set on the precipitation icon further down.
                int iconID = WeatherUtils.getWeatherIconResource(currently.getIcon());

                if (currently.getSummary().contains("Humid")) {
                    iconID = R.drawable.humidity;
                }

                timezone = weather1.getTimezone();

                // Entity times are in seconds, so they are multiplied by 1000 into milliseconds;
                // timeOffset is passed alongside them to each formatter.
                dateText.setText(DateHelper.formatLocalized(currently.getTime() * 1000L, timeOffset, "EEE", getContext()) + " " + DateHelper.formatStyledDate(currently.getTime() * 1000L, timeOffset, getContext()));
                hourText.setText(DateHelper.formatWithPattern(currently.getTime() * 1000L, timeOffset, "HH:mm"));
                summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));

                // More than 24 hourly entries are cut to indices 0 to 23, so 48 become 24, while
                // 24 or fewer are kept as they are. The list adapter and both "more" links then
                // see at most one day of hours.
                hourlyData = weather1.getHourly().getData();
                if (hourlyData != null && hourlyData.size() > 24) {
                    ArrayList<DataHour> hour = new ArrayList<>();
                    for (int i = 0; i <= 23; i++)
                        hour.add(hourlyData.get(i));
                    hourlyData = hour;
                }
                dailyData = weather1.getDaily().getData();

                // The first daily entry drives today's min and max, sunrise, sunset and moon
                // phase.
                today = dailyData.get(0);

                // In 24-hour mode a sunrise at 06:05 shows "06:05"; in 12-hour mode it shows the
                // same time plus the AM/PM marker.
                if (!is12HourFormat()) {
                    sunriseText.setText(DateHelper.formatWithPattern(weather1.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                    sunsetText.setText(DateHelper.formatWithPattern(weather1.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
                } else {
                    sunriseText.setText(DateHelper.formatWithPattern(weather1.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                    sunsetText.setText(DateHelper.formatWithPattern(weather1.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
                }
                // updateTimeText writes hourText again from the current clock, so the clock
                // replaces the entity's own time set a few lines above.
                updateTimeText();
                // Stored temperatures are Fahrenheit: Fahrenheit mode only rounds them, for
                // example 71.6 shows "72", and the other mode converts them before rounding.
                if (isFahrenheitTemperature()) {
                    temperatureText.setText(Math.round(currently.getTemperature()) + "");
                    minTempText.setText(Math.round(today.getTemperatureMin()) + "");
                    maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
                    unitText.setText("F");
                } else {

                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                    maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
                    unitText.setText("C");
                }
                weatherIcon.setImageResource(iconID);

                // Cloud cover and humidity arrive as fractions, so 0.456 is shown as "46%".
                cloudCoverText.setText((Math.round(currently.getCloudCover() * 100)) + "%");
                humidityText.setText((Math.round(currently.getHumidity() * 100)) + "%");
                // The moon phase string is parsed as a double for both the label and the icon.
                moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather1.getDaily().getData().get(0).getMoonPhase()), getContext()));
                moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather1.getDaily().getData().get(0).getMoonPhase())));

                StringBuilder uvBuilder = new StringBuilder();
                // The UV index is truncated rather than rounded, so 5.7 shows "5", followed by its
                // level label in parentheses.
                uvBuilder.append((int) currently.getUvIndex()).append(" ");
                uvBuilder.append("(").append(WeatherUtils.getUvIndexLevel(getContext(), currently.getUvIndex())).append(")");

                uvIndexText.setText(uvBuilder.toString());
                StringBuilder rainProbability = new StringBuilder();
                // The rain text is the precipitation type in parentheses when the type is known,
                // then the probability fraction times 100 truncated, then "%". A probability of
                // "0.5" gives " 50%", which trim turns into "50%" when no type is shown. A null
                // probability counts as "0" and a non-numeric one appends " 0".
                if (!WeatherUtils.isPrecipTypeUnknown(getContext(), (currently.getPrecipType()))) {
                    rainProbability.append("(").append(WeatherUtils.getPrecipTypeName(getContext(), (currently.getPrecipType()))).append(")");
                }

                try {
                    rainProbability.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    rainProbability.append(" 0");
                }

                rainProbability.append("%");

                // The same text goes to both views.
                chanceOfRainText.setText(rainProbability.toString().trim());
                rainChanceText.setText(rainProbability.toString().trim());

                // At least one integer digit and up to six decimals, with trailing zeros dropped:
                // 0.25 prints "0.25" and 1.0 prints "1".
                DecimalFormat precipFormat = new DecimalFormat("#0.######");


                if (isFahrenheitTemperature()) {
                    dewPointText.setText(Math.round(currently.getDewPoint()) + "");
                    apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
                } else {
                    dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
                    apparentTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                }
                updateWindText();

                // Intensity is stored in inches. The default unit is millimetres, which converts
                // it, and any other stored unit shows the raw inches.
                if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    precipText.setText(precipFormat.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
                } else {
                    precipText.setText(precipFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
                }

                // Pressure is stored in millibars. mmHg and inHg are converted and rounded to
                // whole numbers, hPa shows the same number as millibars, and any other stored
                // value, including the default, shows millibars; 1013.2 in hPa displays "1013".
                if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    pressureText.setText(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                    pressureText.setText(Math.round(WeatherUtils.mbarToInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_hPa));
                } else {
                    pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_mbar));
                }

                // Set the hourly list information
                setupHourlyList();

                // Set the daily list information
                dailyAdapter = new DayAdapter(getContext(), dailyData, timezone, isFahrenheitTemperature(), this, this);
                // The daily list scrolls with the outer scroll view because its own nested
                // scrolling is turned off.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL, false);
                dailyList.setLayoutManager(linearLayoutManager);
                dailyList.setItemAnimator(new DefaultItemAnimator());
                dailyList.setNestedScrollingEnabled(false);
                // On API 23 and up the list gets a minimum height of 600 raw pixels, not
                // density-independent pixels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    dailyList.setMinimumHeight(600);

                dailyList.setAdapter(dailyAdapter);
                dailyAdapter.notifyDataSetChanged();

                precipIcon.setImageResource(iconID);

                // set background
                mainActivity.setHomeImage(WeatherUtils.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());
                // Applies the same top-of-page rule for pull-to-refresh as initViews.
                weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
                    if (weatherScroll.getScrollY() == 0) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }
                });

                // Posting waits until the summary has been laid out, so the truncation check sees
                // measured text. The detail row appears only when the summary does not fit.
                summaryText.post(() -> {
                    if (WeatherUtils.isTextTruncated(summaryText)) {
                        currentlyDetailLayout.setVisibility(View.VISIBLE);
                    } else {
                        currentlyDetailLayout.setVisibility(View.GONE);
                    }
                });
                scrollHourlyToNow();
            }
        }
    }

    /**
     * Posts to a handler created on the calling thread, so the scroll runs after the new adapter
     * is set. When WeatherUtils asks for it, the list jumps to its last entry, position 23 for 24
     * hours. A missing adapter or any other failure is logged.
     */
    private void scrollHourlyToNow() {
        // scroll hourlyList to now
        new Handler().post(() -> {
            if (WeatherUtils.shouldScrollToEnd(getContext())) {
                try {
                    hourlyList.scrollToPosition(hourlyList.getAdapter().getItemCount() - 1);
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            }
        });
    }

    /**
     * Wind speed is stored in mph. The preferred unit defaults to km/h; km/h, m/s, knots and ft/s
     * are converted and rounded, and any other value shows the rounded mph. Nothing changes while
     * currently is null.
     */
    private void updateWindText() {
        if (currently != null) {
            StringBuilder windString = new StringBuilder();
            if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))));
                windString.append(" ").append(getContext().getString(R.string.distance_km));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))));
                windString.append(" ").append(getContext().getString(R.string.distance_ms));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(currently.getWindSpeed()))));
                windString.append(" ").append(getContext().getString(R.string.distance_knot));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                windString.append(String.valueOf(Math.round(WeatherUtils.mphToFts(currently.getWindSpeed()))));
                windString.append(" ").append(getContext().getString(R.string.distance_fts));
            } else {
                windString.append(String.valueOf(Math.round(currently.getWindSpeed())));
                windString.append(" ").append(getContext().getString(R.string.distance_mi));
            }

            // The speed is followed by the bearing turned into a direction name.
            windString.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
            windText.setText(windString.toString());
        }
    }

    /**
     * Re-applies the temperature unit to every temperature view from the stored values, without a
     * reload. It then rebuilds the hourly list and chart and a new daily adapter so they also
     * switch units. Before the first load it shows the default empty objects.
     */
    @Override
    public void refreshUnits() {
        super.refreshUnits();
        if (isFahrenheitTemperature()) {
            apparentTempText.setText(Math.round(currently.getApparentTemperature()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            unitText.setText("F");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            apparentTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            unitText.setText("C");
            // Both branches write the same rounded Celsius value.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            } else {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
        }

        setupHourlyList();

        dailyAdapter = new DayAdapter(getContext(), dailyData, timezone, isFahrenheitTemperature(), this, this);
        dailyList.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the same millimetre-or-inch rule as updateUI, using the stored current intensity.
     */
    @Override
    public void refreshPrecipitation() {
        super.refreshPrecipitation();
        // Same pattern as in updateUI: up to six decimals with trailing zeros dropped.
        DecimalFormat precipFormat = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipText.setText(precipFormat.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipText.setText(precipFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
    }

    /**
     * Applies the same four-way pressure unit choice as updateUI, using the stored current
     * pressure.
     */
    @Override
    public void refreshPressure() {
        super.refreshPressure();
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(Math.round(WeatherUtils.mbarToInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.unit_mbar));
        }
    }

    /**
     * Sets the background from the current icon code, or falls back to bg1 when currently is null.
     * In both cases it passes the user's choice of hiding the background image.
     */
    @Override
    public void refreshBackground() {
        super.refreshBackground();
        if (currently != null) {
            mainActivity.setHomeImage(WeatherUtils.getBackgroundResource(currently.getIcon()), isBackgroundImageHidden());
        } else {
            mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
        }
    }

    /**
     * Recomputes only the wind text, using the newly chosen speed unit.
     */
    @Override
    public void refreshWindSpeed() {
        super.refreshWindSpeed();
        updateWindText();
    }

    /**
     * timezone is set only by updateUI, so a non-null value means an entity has been drawn and
     * weather can be read. The hourly list is rebuilt as well because its entries use the clock
     * format.
     */
    @Override
    public void refreshSunTimes() {
        super.refreshSunTimes();
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));

            } else {
                sunriseText.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                sunsetText.setText(DateHelper.formatWithPattern(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            updateTimeText();

            setupHourlyList();
        }
    }

    /**
     * Formats the current date with the location's offset, not the time of the last entity.
     */
    @Override
    public void refreshDate() {
        super.refreshDate();
        dateText.setText(DateHelper.formatDateTime(getContext(), timeOffset));
    }

    /**
     * Handles any failed request. Loading indicators are stopped for every request type; a weather
     * request also re-enables the layout, marks the loader as not requesting, and shows a
     * non-empty message as a toast. For a weather request with any code other than -101 the
     * background is reset to bg1.
     */
    @Override
    public void onError(RequestType requestType, int code, String message) {
        WeatherUtils.hideLoadingDialog();
        refreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherLoader2.setRequesting(false);
            mainActivity.setLayoutClickable(true);
            if (code != -101) {
                mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
            }
            refreshLayout.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(requestType, code, message);
    }

    /**
     * A network error from Volley resets the background to bg1 and stops the spinner after the
     * base class has handled it.
     */
    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
        refreshLayout.setRefreshing(false);
    }

    /**
     * The "more" links open the full hourly or daily screen with the current data, timezone,
     * offset and address name, and lock the drawer closed while it is shown. Both links do nothing
     * while hourlyData is empty, that is before any load.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.weatherFragment = new HourlyListFragment();
                    Bundle bundle = new Bundle();
                    // The hourly screen gets the trimmed list of at most 24 hours along with all
                    // daily entries.
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.weatherFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout
                            .LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.weatherFragment, true);
                }
                break;
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    mainActivity.forecastFragment = new DailyListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.forecastFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout
                            .LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.forecastFragment, true);
                }
                break;
            // One dialog helper is created on the first detail click and reused for every later
            // one.
            case R.id.tv_detail_currently:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                // The currently-detail dialog gets the current block, the offset and today's
                // entry; the detail dialog below gets the whole entity.
                detailDialog.showCurrentlyDialog(getContext(), currently, timeOffset, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDetailDialogs();
                }
                detailDialog.showWeatherDetailDialog(getContext(), weather, currently, timeOffset);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewToggled(View v, boolean on) {

    }

    /**
     * Selecting a daily item at position pos opens HourlyForecastFragment for that day's time at
     * the address's coordinates. A current-location address starts that fragment already
     * refreshing. Nothing happens before an entity is drawn, and exceptions such as a missing
     * geometry are logged.
     */
    @Override
    public void onViewSelected(View v, int pos, boolean selected) {
        switch (v.getId()) {
            case R.id.tvDayItem:
                try {
                    if (weather != null) {
                        String addressName = address.getFormatted_address();
                        double latitude = address.getGeometry().getLocation().getLat();
                        double longitude = address.getGeometry().getLocation().getLng();
                        // pos indexes the entity's own daily list, which is the same list the
                        // daily adapter shows.
                        long time = weather.getDaily().getData().get(pos).getTime();
                        mainActivity.detailFragment = HourlyForecastFragment.newInstance(addressName, timezone, latitude, longitude, time);

                        if (address.isCurrentAddress) {
                            mainActivity.detailFragment.setRefreshing(true);
                        }
                        mainActivity.detailFragment.setDay(weather.getDaily().getData().get(pos));
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout
                                .LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.detailFragment, true);
                    }
                    break;
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            default:
                break;
        }
    }

    @Override
    public void onViewClicked(View v, int pos) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Shows the current time shifted by timeOffset. In 24-hour mode the AM/PM label is emptied; in
     * 12-hour mode 14:30 shows "02:30" in the hour view and the PM marker in the label. Formatting
     * errors are logged and the previous text stays.
     */
    @Override
    public void updateTimeText() {
        try {
            if (!is12HourFormat()) {
                hourText.setText(DateHelper.formatNow(timeOffset, "HH:mm"));
                hourTypeText.setText("");

            } else {
                hourText.setText(DateHelper.formatNow(timeOffset, "hh:mm"));
                hourTypeText.setText(DateHelper.formatNow(timeOffset, "a"));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Reads the cached entity for one key off the main thread, then acts on the main thread in
     * onPostExecute. A hit sets the background at once and either draws the entity or reloads; a
     * miss always reloads.
     */
    private class AddressWeatherTask extends AsyncTask {
        private Context context;
        private String cacheKey;

        public AddressWeatherTask(Context context, String cacheKey) {
            this.context = context;
            this.cacheKey = cacheKey;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFromDb((String[]) params);
        }

        protected WeatherEntity loadFromDb(String... args) {
            // The lookup uses the fragment's current context rather than the context stored in the
            // constructor.
            return ApplicationModules.getInstants().getWeatherData(getContext(), cacheKey);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCachedLoaded((WeatherEntity) result);
        }

        /**
         * Cached data counts as stale after 30 minutes. Saved 40 minutes ago gives 2,400,000 ms,
         * which is more than 1,800,000, so it reloads; saved 10 minutes ago is drawn without a
         * request.
         */
        protected void onCachedLoaded(WeatherEntity weather) {
            if (weather != null) {
                mainActivity.setHomeImage(WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()), isBackgroundImageHidden());
                // Cached data older than 30 minutes is reloaded
                if (System.currentTimeMillis() - weather.getUpdatedTime() > (30 * 60 * 1000)) {
                    loadWeatherForLocation();
                } else {
                    updateUI(weather);
                }
            } else {
                loadWeatherForLocation();
            }
        }
    }

    /**
     * Parses a response in the background, stamps it with the address name and the current time,
     * stores it under the address's "lat,lng" key, and refreshes the widgets. On the main thread
     * it then draws the result. doInBackground returns true in every case, so success is judged by
     * whether weather was parsed.
     */
    private class WeatherRequestTask extends AsyncTask {
        private WeatherEntity weather = null;
        private String responseJson;

        WeatherRequestTask(String responseJson) {
            this.responseJson = responseJson;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWeather((String[]) params);
        }

        protected Boolean fetchWeather(String... args) {
            weather = WeatherUtils.parseWeatherEntity(responseJson);
            if (weather != null) {
                weather.setAddressFormatted(address.getFormatted_address());
                // The age checks in both lookup tasks compare against this stamp, so each stored
                // response counts as fresh for 15 or 30 minutes from this moment.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        // A failure while saving only prints the stack trace; the parsed entity is
                        // still drawn.
                        ApplicationModules.getInstants().saveWeatherData(getContext(), key, weather);
                    } catch (Exception ex) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                    }
                }
                // Widgets are refreshed after the save, and only when parsing succeeded.
                WeatherUtils.updateAllWidgets(getContext());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            onWeatherFetched((Boolean) result);
        }

        /**
         * If parsing failed nothing is redrawn, but the spinner stops and the layout becomes
         * clickable again either way.
         */
        protected void onWeatherFetched(Boolean result) {
            if (weather != null) {
                updateUI(weather);
            }
            refreshLayout.setRefreshing(false);
            mainActivity.setLayoutClickable(true);
        }
    }

    /**
     * Second cache check, run by loadWeatherForLocation with a tighter 15-minute window; the
     * stored coordinates are used only if a network request follows. A swipe refresh on data saved
     * 10 minutes ago therefore sends no request and only stops the spinner when an entity is
     * already shown.
     */
    private class LocationWeatherTask extends AsyncTask {
        double longitude;
        double latitude;
        private Context context;
        private String cacheKey;

        public LocationWeatherTask(Context context, String cacheKey, double longitude, double latitude) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFromDb((String[]) params);
        }

        protected WeatherEntity loadFromDb(String... args) {
            // Unlike AddressWeatherTask, this lookup uses the context captured in the constructor.
            return ApplicationModules.getInstants().getWeatherData(context, cacheKey);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDbLoaded((WeatherEntity) result);
        }

        /**
         * Fresh cached data is drawn only if nothing is on screen yet. Stale or missing data
         * starts a request with a loading dialog when the device is online, and offline it shows
         * bg1, stops the spinner and shows a "network not found" toast.
         */
        protected void onDbLoaded(WeatherEntity weather) {
            // Cached data younger than 15 minutes is used without a new request
            if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime()) < (15 * 60 * 1000)) {
                DebugLog.loge("\n" + "Use data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));

                if (WeatherHomeFragment.this.weather == null) {
                    updateUI(weather);
                }
                refreshLayout.setRefreshing(false);
                mainActivity.setLayoutClickable(true);
            } else {
                if (WeatherUtils.isNetworkConnected(context)) {
                    WeatherUtils.showLoadingDialog(context, context.getString(R.string.alert_loading_data));
                    // The key is handed to the loader as extra info; onSuccess expects the same
                    // "lat,lng" string as its data argument before it accepts the answer.
                    weatherLoader2.setExtraInfo(cacheKey);
                    weatherLoader2.getWeatherData(latitude, longitude, 0L);
                } else {
                    mainActivity.setHomeImage(R.drawable.bg1, isBackgroundImageHidden());
                    refreshLayout.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }
}
