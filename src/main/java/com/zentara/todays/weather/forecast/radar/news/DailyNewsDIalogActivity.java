/*
 * Shows a weather summary card as a system overlay while the app is in the background, and closes
 * at once if the app is in the foreground. onCreate sets a full-screen tinted background that
 * closes the dialog on touch and, when overlay drawing is allowed, adds the inflated card through
 * WindowManager. loadWeatherNews fills the card from the cached weather of the first saved
 * address, or requests that weather through WeatherLoader and is called again from onSuccess. A
 * turn-off link is shown while WeatherNewsManager's count is below its limit, and a loaded banner
 * ad makes the background taller. The shown exit paths all go through the overridden finish, which
 * detaches the overlay.
 */
package com.zentara.todays.weather.forecast.radar.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zentara.todays.weather.forecast.radar.BaseApplication;
import com.zentara.todays.weather.forecast.radar.MainActivity;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherIconMapper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.network.RequestType;
import com.zentara.todays.weather.forecast.radar.network.WeatherCallback;
import com.zentara.todays.weather.forecast.radar.network.WeatherLoader;
import com.zentara.todays.weather.forecast.radar.util.JsonHelper;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.service.LockScreen;
import com.zentara.todays.weather.forecast.radar.weather.customview.TextViewIos;
import com.jrummyapps.android.util.HtmlBuilder;
import com.google.android.gms.ads.AdView;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity implements WeatherCallback {
    private static ArrayList<Activity> openActivities = new ArrayList<>();
    /**
     * Set to this activity in onCreate; every helper call here takes it.
     */
    private Context context;
    View dialogView;
    View backgroundView;
    WindowManager windowManager;
    boolean canDrawOverlays;
    /**
     * Card width in dp; this and the height constants are converted to pixels with
     * UtilsLib.convertDPtoPixel before use.
     */
    final int cardWidthDp = 326;
    /**
     * Content and background heights with the turn-off link visible (285 dp) or hidden (255 dp).
     */
    final int featureOnHeightDp = 285;
    final int featureOffHeightDp = 255;
    final int dialogMinHeightDp = 160;
    final int dialogHeightDp = 180;
    /**
     * Extra dp added to the background height once a banner ad is attached.
     */
    final int adsHeightOffsetDp = 103;
    /**
     * Filled from the cache or by onSuccess; once it is non-null, loadWeatherNews uses it without
     * a new lookup.
     */
    private WeatherEntity weatherData;
    private Currently currentWeather;
    private Address selectedAddress;
    private Unbinder unbinder;
    private AdView adView;

    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;

    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;

    /**
     * Offset in ms of the shown location's clock from UTC, used by every date and time label.
     */
    private int timeZoneOffsetMs = 0;

    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CheckAct", "onCreate " + BaseApplication.isAppInForeground());
        // In the foreground the activity finishes at once and the rest of onCreate is skipped; the
        // overridden finish survives the still-null windowManager and backgroundView because its
        // try blocks catch the exceptions.
        if (BaseApplication.isAppInForeground()) {
            this.finish();
        } else {
            // Full-screen tinted content view; any touch on it closes the activity, and returning
            // false leaves the event unconsumed.
            backgroundView = new View(this);
            backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            backgroundView.setBackgroundColor(getResources().getColor(R.color.news_dialog));
            backgroundView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    DailyNewsDIalogActivity.this.finish();
                    return false;
                }
            });
            setContentView(backgroundView);
            // Overlay window type; from Android O the older type is replaced by TYPE_APPLICATION_OVERLAY.
            int windowType = WindowManager.LayoutParams.TYPE_PHONE;
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Shows the window over the lock screen, reports touches outside it, passes outside
            // touches to windows behind it, and keeps it from taking key focus.
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            context = DailyNewsDIalogActivity.this;
            // Inflated without a parent because it goes to WindowManager and not into the
            // activity's view tree; ButterKnife binds the annotated fields to views in this card,
            // so they exist even if the card is never added.
            dialogView = layoutInflater.inflate(R.layout.view_weather_news, null);
            unbinder = ButterKnife.bind(DailyNewsDIalogActivity.this, dialogView);
            // The window wraps the card's own size, and the TRANSLUCENT format lets transparent
            // parts of the card show what lies behind it.
            WindowManager.LayoutParams lp =
                    new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            windowType, flags,
                            PixelFormat.TRANSLUCENT
                    );
            //check for android 6.0 and draw over others permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Check if the application has draw over other apps permission or not?
                //This permission is by default available for API<23. But for API >= 23
                //you have to ask for the permission in runtime.
                canDrawOverlays = Settings.canDrawOverlays(this);
            } else {
                canDrawOverlays = true;
            }
            // Without the permission the card is not added but is still bound and filled, so only
            // the tinted background appears until it is touched.
            if (canDrawOverlays) {
                windowManager.addView(dialogView, lp);
            }
            // If this finishes the activity because data is missing, onCreate still goes on: the
            // link text, count update, shown-today mark and ad request all still run against the
            // bound views.
            loadWeatherNews();

            // Turn off feature link
            HtmlBuilder lblNewsTurnOff = new HtmlBuilder();
            // Builds HTML with the description in white, then the settings label in bold blue; the
            // two Html.fromHtml branches differ only in the flag argument that API 24 and later
            // accept.
            lblNewsTurnOff.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().b(" ");
            lblNewsTurnOff.b().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(lblNewsTurnOff.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(lblNewsTurnOff.toString()));
            }
            // Control show hide turn off feature view
            if (WeatherNewsManager.isTurnOffCountBelowLimit(context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }
            // The count was read before this increment, so the link shows on this display whenever
            // the count was below the limit beforehand; markShownToday then records this display.
            WeatherNewsManager.incrementTurnOffCount(context);
            WeatherNewsManager.markShownToday(context);
            // load banner ad
            loadAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbind clears the bound fields, which is why the ad callbacks check
        // ivBackgroundWeatherNews for null; the removal below repeats the one in finish, and any
        // failure is only logged.
        if (unbinder != null) {
            unbinder.unbind();
        }
        try {
            windowManager.removeView(dialogView);
            windowManager.removeViewImmediate(dialogView);
            dialogView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling calls finish, which detaches the overlay card.
        super.onBackPressed();
    }


    // News weather -> add ad to card view
    public void showAdView(AdView adView) {
        // Puts the ad into the card's ad row and adds adsHeightOffsetDp to the background; a null
        // ad changes nothing.
        if (adView != null) {
            AdHelper.attachAdView(llAdsWeatherNews, adView);
            setAdHeight(adsHeightOffsetDp);
        }
    }

    /**
     * Requests a banner only when AppConfig.SHOW_ADS is set and a network is connected. On load
     * the ad is made visible and attached, and on failure the background keeps its base height;
     * both callbacks skip resizing once the views are unbound.
     */
    private void loadAd() {
        // Only when ads are enabled and the network is connected
        if ((com.zentara.todays.weather.forecast.radar.AppConfig.SHOW_ADS) && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createWeatherNewsBanner(context, new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if (ivBackgroundWeatherNews != null) {
                            showAdView(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (ivBackgroundWeatherNews != null) {
                        // no ad space
                        setAdHeight(0);
                    }
                }
            });
        }
    }
    // set background height including the ad space
    public void setAdHeight(int offset){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        // The base height follows the link's visibility at the time of the call: with the link
        // visible and an ad it is 285 + 103 = 388 dp, and with the link hidden and no ad it is 255
        // dp, then converted to pixels.
        int height = llTurnOffFeature.getVisibility() == View.VISIBLE ? featureOnHeightDp : featureOffHeightDp;
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height + offset);
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    private void updateLayoutSizes() {
        // Uses the same limit check as the link's visibility, and runs inside loadWeatherNews
        // before onCreate increments the count, so the content height matches the link shown; the
        // card width is then fixed at 326 dp.
        int height = WeatherNewsManager.isTurnOffCountBelowLimit(context) ? featureOnHeightDp : featureOffHeightDp;
        // Object content news
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height);
        llContentNews.setLayoutParams(layoutParams);
        // Card weather news layout
        RelativeLayout.LayoutParams layoutParamsWN = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        layoutParamsWN.width = UtilsLib.convertDPtoPixel(context, cardWidthDp);
        containerWeatherNews.setLayoutParams(layoutParamsWN);
    }

    public void loadWeatherNews() {
        // The card stays hidden until the data is read, so a fetch in progress shows nothing
        // half-filled.
        containerWeatherNews.setVisibility(View.GONE);
        updateLayoutSizes();
        // Only the first stored address is shown; a null or empty list finishes the activity.
        List<Address> addresses = ApplicationModules.getAddressList(context);

        if (addresses != null && !addresses.isEmpty()) {

            // Any missing geometry or daily entry throws and is caught below, closing the dialog;
            // missing weather data is fetched first.
            try {
                selectedAddress = addresses.get(0);

                // Key address
                String keyAddress = selectedAddress.getGeometry().getLocation().getLat() + "," +
                        selectedAddress.getGeometry().getLocation().getLng();
                // The cache key is "lat,lng", the same key onSuccess saves under; on the call from
                // onSuccess weatherData is already set, so neither the lookup nor the fetch runs
                // again.
                if (weatherData == null) {
                    weatherData = ApplicationModules.getInstants().getWeatherData(context, keyAddress);
                }
                // No cached weather yet: fetch it; onSuccess fills the card.
                if (weatherData == null) {
                    // The fetch is asynchronous: this call returns with the card hidden, and
                    // onSuccess or onError carries on.
                    new WeatherLoader(RequestType.WEATHER_REQUEST, this).getWeatherData(selectedAddress.getGeometry().getLocation().getLat(),
                            selectedAddress.getGeometry().getLocation().getLng(), 0L);
                    return;
                }

                currentWeather = weatherData.getCurrently();
                // Today's entry is the first daily element; an empty list throws, and the outer
                // catch finishes the activity.
                DataDay dataDay = weatherData.getDaily().getData().get(0);

                containerWeatherNews.setVisibility(View.VISIBLE);
                try {
                    // The offset in hours is turned into ms, for example "5.5" gives 5.5 × 3600000
                    // = 19800000; an unparsable value leaves the previous offset.
                    timeZoneOffsetMs = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException e) {
                }
                // The parsed offset is replaced in both branches: by the device's zone for the
                // current address, or else by the zone named in the weather data. Each adds DST
                // savings when daylight time applies now, so a +1 h zone with 1 h of DST in summer
                // gives 7200000.
                if (selectedAddress.isCurrentAddress) {
                    int mNow = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        mNow += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeZoneOffsetMs != mNow) {
                        timeZoneOffsetMs = mNow;
                    }
                } else {
                    TimeZone mTimeZone = TimeZone.getTimeZone(weatherData.getTimezone());
                    int mNow = mTimeZone.getRawOffset();
                    if (mTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        mNow += mTimeZone.getDSTSavings();
                    }
                    if (timeZoneOffsetMs != mNow) {
                        timeZoneOffsetMs = mNow;
                    }
                }

                // The icon follows the weather icon code, except that a summary containing "Humid"
                // switches it to the humidity drawable; the background image always follows the
                // icon code.
                int iconResource = WeatherUtils.getWeatherIconResource(currentWeather.getIcon());
                if (currentWeather.getSummary().contains("Humid")) {
                    iconResource = R.drawable.humidity;
                }

                ivBackgroundWeatherNews.setImageResource(WeatherIconMapper.getBackgroundResource(currentWeather.getIcon()));
                ivSummary.setImageResource(iconResource);
                // Every time label uses the location's offset, not the device zone. In 12-hour
                // mode "hh:mm" replaces the "HH:mm" text and the AM/PM label is filled; otherwise
                // that label stays empty.
                tvDate.setText(DateHelper.formatDateTime(context, timeZoneOffsetMs));
                tvHour.setText(DateHelper.formatNow(timeZoneOffsetMs, "HH:mm"));
                tvHourType.setText("");
                if (WeatherUtils.is12HourFormat(context)) {
                    tvHour.setText(DateHelper.formatNow(timeZoneOffsetMs, "hh:mm"));
                    tvHourType.setText(DateHelper.formatNow(timeZoneOffsetMs, "a"));
                }
                tvSummary.setText(WeatherUtils.translateSummary(currentWeather.getSummary(), context));
                tvAddressName.setText(selectedAddress.getFormatted_address());

                // temperature convert
                if (WeatherUtils.isFahrenheitUnit(context)) {
                    // Values are shown unconverted with "F" and passed through fahrenheitToCelsius
                    // with "C", so the stored data is treated as Fahrenheit; Math.round rounds
                    // halves up, for example 20.5 shows 21.
                    tvTemperature.setText(Math.round(currentWeather.getTemperature()) + "");
                    tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                    tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                    tvTypeTemperature.setText("F");
                } else {
                    tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currentWeather.getTemperature()))));
                    tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                    tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                    tvTypeTemperature.setText("C");
                }

                // End temp

                StringBuilder windSpeedAndDirection = new StringBuilder()
                        .append(WeatherUtils.formatWindSpeed(context, currentWeather.getWindSpeed()));
                // The label reads "<formatted speed>, <direction>", with both parts from
                // WeatherUtils.
                windSpeedAndDirection.append(", ")
                        .append(WeatherUtils.getWindDirection(currentWeather.getWindBearing(), context));
                tvWind.setText(windSpeedAndDirection.toString());


                StringBuilder rainProbabilityAndType = new StringBuilder();
                // The precipitation type is shown in parentheses only when it is known. The
                // probability, a 0–1 fraction, becomes a whole percent by truncation, with null or
                // unparsable values counting as 0: a known type with "0.37" gives "(<type>) 37%",
                // and an unknown type with null gives "0%" after trim.
                if (!WeatherUtils.isPrecipTypeUnknown(context, currentWeather.getPrecipType())) {
                    rainProbabilityAndType.append("(")
                            .append(WeatherUtils.getPrecipTypeName(context, currentWeather.getPrecipType()))
                            .append(")");
                }

                try {
                    rainProbabilityAndType.append(" ")
                            .append((int) (Float.parseFloat(currentWeather.getPrecipProbability() == null ? "0" : currentWeather.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    rainProbabilityAndType.append(" 0");
                }

                rainProbabilityAndType.append("%");

                tvRainProbability.setText(rainProbabilityAndType.toString().trim());

            } catch (Exception e) {
                finish();
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String json, String msg) {
        // A null parse or an activity already finishing ends the dialog without saving. Otherwise
        // the entity gets the address text and is cached under the key that loadWeatherNews reads,
        // and the card is then filled by calling loadWeatherNews again.
        WeatherEntity entity = JsonHelper.fromJson(json, WeatherEntity.class);
        if (entity == null || isFinishing()) {
            finish();
            return;
        }
        entity.setAddressFormatted(selectedAddress.getFormatted_address());
        ApplicationModules.getInstants().saveWeatherData(context, selectedAddress.getGeometry().getLocation().getLat() + "," +
                selectedAddress.getGeometry().getLocation().getLng(), entity);
        weatherData = entity;
        loadWeatherNews();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Any request failure closes the dialog; nothing is retried.
        finish();
    }

    @Override
    public void finish() {
        // Each exit path detaches the overlay card here. Failures, such as a card that was never
        // added or a windowManager still null after an early finish, are caught and logged.
        try {
            windowManager.removeView(dialogView);
            windowManager.removeViewImmediate(dialogView);
            dialogView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Clears the tint before closing; backgroundView is null if onCreate returned early,
            // and the catch handles that.
            backgroundView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
        Log.d("CheckAct", "finish");
    }

    private void stopLockScreenService() {
        try {
            // Stops the LockScreen service before the main screen opens; a failure is only logged.
            Intent intent = new Intent(context, LockScreen.class);
            context.stopService(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void openMainAndFinish(){
        stopLockScreenService();
        Intent in = new Intent(context, MainActivity.class);
        // NEW_TASK lets MainActivity start from this overlay activity, and CLEAR_TOP brings an
        // existing instance forward and closes the activities above it.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(in);
        finish();
    }

    int clickCount = 0;

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // The second tap and every later tap on the background image open the main screen;
        // clickCount is never reset, so the taps need not follow each other closely.
        clickCount++;
        if (clickCount >= 2) {
            openMainAndFinish();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        stopLockScreenService();
        // Takes the same path as openMainAndFinish, with the settings extra added before the
        // start.
        Intent in = new Intent(context, MainActivity.class);
        // MainActivity opens its settings drawer for this extra.
        in.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(in);
        finish();
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        // Only closes; the count and the shown-today mark were already updated in onCreate.
        finish();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        // Opens the main screen on a single tap, whereas the background image needs two.
        openMainAndFinish();
    }

}
