/*
 * Builds and runs a system-alert dialog that shows the current weather, today's high and low, wind
 * and rain chance for the first saved address, with space for a banner ad. show inflates the
 * layout, binds the fields through ButterKnife, shows the window and then fills it with
 * loadContent. It also records that the dialog was shown today and raises the turn-off count. A
 * failure while filling dismisses the dialog, which fires the listener passed to show. While the
 * dialog is up, callers use isShowing, showAd and adjustBackgroundHeight, and they call unbind
 * after it is dismissed.
 */
package com.zentara.todays.weather.forecast.radar.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.zentara.todays.weather.forecast.radar.service.LockScreen;
import com.zentara.todays.weather.forecast.radar.weather.customview.TextViewIos;
import com.jrummyapps.android.util.HtmlBuilder;
import com.google.android.gms.ads.AdView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;

    /**
     * Set by ButterKnife.bind in show; it stays null if show never got that far.
     */
    private Unbinder unbinder;
    private Context context;
    private Dialog dialog;
    private Address address;
    private Currently currently;
    /**
     * Package-private so GetDataService can set it before show; when it is null, loadContent reads
     * the stored entry instead.
     */
    WeatherEntity weatherEntity;
    /**
     * Milliseconds from UTC used for every time shown; it stays 0 until loadContent sets it.
     */
    private int timezoneOffsetMs = 0;

    final int cardWidthDp = 326;
    /**
     * These dp heights are for the content area with and without the turn-off row. When an ad is
     * shown, backgroundOffsetDp is added to the background height.
     */
    final int featureOnHeightDp = 285;
    final int featureOffHeightDp = 255;
    final int minHeightDp = 160;
    final int maxHeightDp = 180;
    final int backgroundOffsetDp = 103;

    /**
     * Counts taps on the background image; the second tap and every later one opens the app.
     */
    int tapCount = 0;

    public boolean isShowing(){
        // This is false before show and after dismissDialog has dropped the dialog.
        if(this.dialog != null && this.dialog.isShowing()){
            return true;
        }
        return false;
    }

    public void show(Context context, DialogInterface.OnDismissListener onDismissListener){
        try {
            this.context = context;
            LayoutInflater mInflater = LayoutInflater.from(this.context);
            View view = mInflater.inflate(R.layout.view_weather_news, null);
            // Binding must come first, because every step below reads the bound fields.
            unbinder = ButterKnife.bind(this, view);

            HtmlBuilder htmlBuilder = new HtmlBuilder();
            // The HTML is the description in white, then a space, then the bold app-settings label
            // in blue, rendered with the fromHtml variant that the API level supports.
            htmlBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description))
                    .close().b(" ");
            htmlBuilder.b().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }

            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back and outside touches do not close it; only the click handlers and failed loads
            // dismiss it.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // The system-alert window type lets the dialog appear from a non-activity context such
            // as the service; the receiver checks the overlay permission before starting the
            // service.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(onDismissListener);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The window's current attributes are copied so that only width, height and gravity
            // change.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // Shown before its content is filled, so the dismiss of a failed fill acts (a dialog
            // not yet showing ignores it); no frame is drawn in between.
            dialog.show();
            loadContent();

            // The row is shown while the turn-off count is below its limit; this check runs before
            // incrementTurnOffCount below, so the raised count first applies on the next showing.
            if (WeatherNewsManager.isTurnOffCountBelowLimit(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            }
            else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            WeatherNewsManager.incrementTurnOffCount(this.context);
            WeatherNewsManager.markShownToday(this.context);
        }
        catch (Exception ex){
            // Any exception during show is only logged; the listener fires only if the dialog was
            // dismissed.
            DebugLog.loge(ex);
        }
    }

    public void unbind(){
        if(unbinder != null){
            // Does nothing if show never bound the views.
            unbinder.unbind();
        }
    }

    public void showAd(AdView adView){
        if(adView != null){
            AdHelper.attachAdView(llAdsWeatherNews, adView);
            // The background grows by 103 dp to make room for the banner.
            adjustBackgroundHeight(backgroundOffsetDp);
        }
    }

    /**
     * Example: with the turn-off row visible and an ad shown, the height is 285 + 103 = 388 dp;
     * with the row hidden and the ad failed, it is 255 + 0 = 255 dp.
     */
    public void adjustBackgroundHeight(int extraDp){
        // The cast requires the background image to sit in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        // Follows the turn-off row as shown; the count has been raised since it was decided.
        int height = featureOnHeightDp;
        if(llTurnOffFeature.getVisibility() != View.VISIBLE){
            height = featureOffHeightDp;
        }
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height + extraDp);
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    /**
     * Sets the content height from the same limit check as the turn-off row and fixes the card
     * width at 326 dp; both casts require a RelativeLayout parent.
     */
    private void updateLayoutSizes() {
        int height = featureOnHeightDp;
        if(!WeatherNewsManager.isTurnOffCountBelowLimit(this.context)){
            height = featureOffHeightDp;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height);
        llContentNews.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        containerLayoutParams.width = UtilsLib.convertDPtoPixel(context, cardWidthDp);
        containerWeatherNews.setLayoutParams(containerLayoutParams);
    }

    public void loadContent() {
        // The card stays hidden until the data has been read, and also when there is no address.
        containerWeatherNews.setVisibility(View.GONE);

        updateLayoutSizes();

        List<Address> addressList = ApplicationModules.getAddressList(context);
        if(addressList != null && !addressList.isEmpty()){
            try {
                address = addressList.get(0);
                String locationKey = address.getGeometry().getLocation().getLat() + ","
                        + address.getGeometry().getLocation().getLng();
                if (weatherEntity == null) {
                    weatherEntity = ApplicationModules.getInstants().getWeatherData(context, locationKey);
                }
                currently = weatherEntity.getCurrently();
                // The first day of the daily data is treated as today, for the high and low.
                DataDay dataDaily = weatherEntity.getDaily().getData().get(0);

                containerWeatherNews.setVisibility(View.VISIBLE);

                try{
                    // The offset is in hours: "7" gives 25200000 ms and "5.5" gives 19800000 ms. A
                    // value that fails to parse leaves the previous offset in place.
                    timezoneOffsetMs = (int)(Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                }
                catch (NumberFormatException ex){
                }

                // Either branch replaces the parsed offset with the zone's offset at this moment.
                // The current address uses the device zone, and any other address uses the
                // entity's timezone id, which Java maps to GMT if it is unknown. Daylight saving
                // time adds its savings, so a +1 h zone in DST gives 7200000 ms.
                if(address.isCurrentAddress){
                    int zoneOffsetMs = TimeZone.getDefault().getRawOffset();
                    if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())){
                        zoneOffsetMs += TimeZone.getDefault().getDSTSavings();
                    }

                    if(timezoneOffsetMs != zoneOffsetMs){
                        timezoneOffsetMs = zoneOffsetMs;
                    }
                }
                else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int zoneOffsetMs = timeZone.getRawOffset();
                    if(timeZone.inDaylightTime(Calendar.getInstance().getTime())){
                        zoneOffsetMs += timeZone.getDSTSavings();
                    }
                    if(timezoneOffsetMs != zoneOffsetMs){
                        timezoneOffsetMs = zoneOffsetMs;
                    }
                }

                int resSummary = WeatherUtils.getWeatherIconResource(currently.getIcon());
                // A summary that mentions humidity switches to the humidity icon, whatever the
                // icon code is.
                if(currently.getSummary().contains("Humid")){
                    resSummary = R.drawable.humidity;
                }

                ivBackgroundWeatherNews.setImageResource(WeatherIconMapper.getBackgroundResource(currently.getIcon()));
                ivSummary.setImageResource(resSummary);
                tvDate.setText(DateHelper.formatDateTime(context, timezoneOffsetMs));

                // The 24-hour form is the default; the 12-hour setting overwrites it and adds the
                // AM/PM marker.
                tvHour.setText(DateHelper.formatNow(timezoneOffsetMs, "HH:mm"));
                tvHourType.setText("");
                if(WeatherUtils.is12HourFormat(context)){
                    tvHour.setText(DateHelper.formatNow(timezoneOffsetMs, "hh:mm"));
                    tvHourType.setText(DateHelper.formatNow(timezoneOffsetMs, "a"));
                }

                tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

                tvAddressName.setText(address.getFormatted_address());
                // Temperatures are stored in Fahrenheit and converted only for Celsius; rounding
                // turns 71.6 into 72.
                if(WeatherUtils.isFahrenheitUnit(context)){
                    tvTemperature.setText(""+Math.round(currently.getTemperature()));
                    tvMinTemperature.setText(""+Math.round(dataDaily.getTemperatureMin()));
                    tvMaxTemperature.setText(""+Math.round(dataDaily.getTemperatureMax()));
                    tvTypeTemperature.setText("F");
                }
                else {
                    tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    tvMinTemperature.setText(""+Math.round(WeatherUtils.fahrenheitToCelsius(dataDaily.getTemperatureMin())));
                    tvMaxTemperature.setText(""+Math.round(WeatherUtils.fahrenheitToCelsius(dataDaily.getTemperatureMax())));
                    tvTypeTemperature.setText("C");
                }

                StringBuilder wind = new StringBuilder();
                wind.append(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
                wind.append(", " + WeatherUtils.getWindDirection(currently.getWindBearing(), context));
                tvWind.setText(wind.toString());

                StringBuilder percentRain = new StringBuilder();
                // The precipitation type is shown in parentheses only when it is known. The
                // probability is multiplied by 100 and truncated, so "0.37" gives 37, while null
                // or text that fails to parse gives 0. A result is "(Rain) 37%", or "37%" once
                // trim removes the leading space.
                if(!WeatherUtils.isPrecipTypeUnknown(context, currently.getPrecipType())){
                    percentRain.append("("+WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())+")");
                }
                try {
                    percentRain.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
                }
                catch (NumberFormatException ex){
                    percentRain.append(" 0");
                }
                percentRain.append("%");
                tvRainProbability.setText(percentRain.toString().trim());
            }
            catch (Exception ex){
                // Dismissing fires the listener given to show, so the owning service stops as
                // well.
                dismissDialog();
                ThrowableExtension.printStackTrace(ex);
            }
        }
        else {
            dismissDialog();
        }
    }

    private void stopLockScreen() {
        // The LockScreen service is stopped only when it is running, and a failure to stop it is
        // logged.
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                Intent intentStopLockScreen = new Intent(context, LockScreen.class);
                context.stopService(intentStopLockScreen);
            }
            catch (Exception ex){
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    private void dismissDialog() {
        if(dialog != null){
            // Only a showing dialog is dismissed and dropped; otherwise the reference stays, and
            // isShowing keeps returning false.
            if(dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    private void openMainScreen(){
        stopLockScreen();

        // MainActivity is started only when the app is not already in the foreground; CLEAR_TOP
        // reuses an existing instance.
        if (!BaseApplication.isAppInForeground()) {
            Intent it = new Intent(context, MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);
        }
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer(){
        tapCount++;
        // The first tap only counts; from the second tap on, the app opens and the dialog closes.
        if(tapCount >= 2) {
            openMainScreen();
            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings(){
        // It stops the lock screen, closes the dialog, and then opens MainActivity with an extra
        // that asks it to show app settings.
        stopLockScreen();
        dismissDialog();
        if (!BaseApplication.isAppInForeground()) {
            Intent it = new Intent(context, MainActivity.class);
            it.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt(){
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails(){
        // The app is opened before the dialog is dismissed, so the dismiss listener runs after
        // MainActivity has been started.
        openMainScreen();
        dismissDialog();
    }

}
