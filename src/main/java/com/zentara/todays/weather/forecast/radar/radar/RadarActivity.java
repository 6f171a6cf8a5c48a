/*
 * Looks up the place named in the launching intent in the saved address list to get its
 * coordinates, then hands the name and coordinates to RadarPresenter and attaches itself as the
 * presenter's view. The address and layer callbacks reload the WebView with
 * RadarUtils.getRadarUrl, using those coordinates and the layer stored in PreferenceHelper, so the
 * stored layer decides which map is shown. The menu, reload, gift and back handlers only toggle
 * views, reload or finish. onDestroy detaches the presenter before destroying the WebView.
 */
package com.zentara.todays.weather.forecast.radar.radar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.utility.UtilsLib;
import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.base.BaseActivity;
import com.zentara.todays.weather.forecast.radar.database.ApplicationModules;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.helper.util.RadarUtils;
import com.zentara.todays.weather.forecast.radar.models.AppSettings;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;
import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;
import com.zentara.todays.weather.forecast.radar.radar.dropmenu.RadarDropMenuView;
import com.zentara.todays.weather.forecast.radar.util.AdHelper;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The radar map of the place named by the ADDRESS_NAME extra, for the saved layer in the chosen
 * units, with the layer menu and reload. Back returns the place's name to MainActivity.
 */
public class RadarActivity extends BaseActivity implements RadarView {
    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;

    private Unbinder unbinder;
    private RadarPresenter presenter;
    /**
     * Read from the intent and sent back unchanged as the activity result on back.
     */
    private String addressName;
    /**
     * 0,0 unless the name matches a saved place with coordinates.
     */
    private double latitude = 0;
    private double longitude = 0;
    private InterstitialAd giftAd;
    private AdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        unbinder = ButterKnife.bind(this);

        // May be null; then no formatted address equals it and the coordinates stay 0,0.
        addressName = getIntent().getStringExtra("ADDRESS_NAME");
        // The first matching entry wins. Entries without geometry or a formatted address are
        // skipped.
        for (Address address : ApplicationModules.getAddressList(this)) {
            if (address != null && address.getGeometry() != null && address.getFormatted_address() != null
                    && address.getFormatted_address().equals(addressName)) {
                latitude = address.getGeometry().getLocation().getLat();
                longitude = address.getGeometry().getLocation().getLng();
                break;
            }
        }

        // The radar page needs JavaScript and DOM storage to draw its map.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps links and redirects inside this WebView instead of handing
        // them to a browser.
        webViewRadar.setWebViewClient(new WebViewClient());
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                tvProgress.setText(newProgress + "%");
                // The overlay stays up until the page reports 100, e.g. 45 shows "45%" and keeps
                // it visible.
                rlProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        frDropMenuRadar.addView(new RadarDropMenuView(this, this));

        // With ads off, giftAd and banner stay null and the gift button is hidden.
        if (AppConfig.SHOW_ADS) {
            giftAd = AdHelper.createOpenAppInterstitial(this, null);
            banner = AdHelper.createDefaultBanner(this, new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner stays hidden until an ad has loaded.
                    banner.setVisibility(View.VISIBLE);
                }
            });
        } else {
            btnRadarGift.setVisibility(View.GONE);
        }
        // Runs in both branches, so it also receives a null banner when ads are off.
        AdHelper.attachAdView(llAdsRadar, banner);

        // Must run after the lookup above so the presenter gets the resolved coordinates rather
        // than 0,0.
        presenter = new RadarPresenter(this, addressName, latitude, longitude);
        presenter.attachView(this);
        presenter.loadData();
    }

    private void loadRadar() {
        // Reads the stored layer on every call, so a layer saved by the drop menu takes effect on
        // the next load.
        webViewRadar.loadUrl(RadarUtils.getRadarUrl(this, latitude, longitude, PreferenceHelper.getRadarType(this)));
    }

    /**
     * The layer's title, with its unit when it has one, e.g. "Wind (km/h)".
     */
    private void showType(String type) {
        String unit = RadarUtils.getUnitSymbol(this, type);
        String title = RadarUtils.getRadarTypeTitle(this, type);
        // Layers with an empty unit show the bare title.
        tvTypeRadar.setText(unit.isEmpty() ? title : title + " (" + unit + ")");
    }

    @Override
    public void showSettings(AppSettings settings) {
        // Takes the title from the stored layer, not from the settings argument.
        showType(PreferenceHelper.getRadarType(this));
    }

    @Override
    public void showAddress(String address) {
        tvAddressRadar.setText(address);
        loadRadar();
    }

    /**
     * The drop menu has already saved the type.
     */
    @Override
    public void onTypeSelected(RadarType type) {
        // Closes the menu after a pick, but only if it is open, so the toggle cannot reopen it.
        if (frDropMenuRadar.getVisibility() == View.VISIBLE) {
            onShowMenuRadarOverlayType();
        }
        showType(type.type);
        loadRadar();
    }

    void onBack() {
        // Goes through onBackPressed so the result below is always set.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity, or the caller gets no name.
        setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", addressName));
        super.onBackPressed();
    }

    /**
     * Opens or closes the layer menu; the close icon shows while it is open.
     */
    void onShowMenuRadarOverlayType() {
        // Any state other than VISIBLE counts as closed, so the first call opens the menu.
        boolean show = frDropMenuRadar.getVisibility() != View.VISIBLE;
        frDropMenuRadar.setVisibility(show ? View.VISIBLE : View.GONE);
        ivDropMenu.setVisibility(show ? View.GONE : View.VISIBLE);
        ivCloseRadar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void onReload() {
        // When offline, the current page stays and only a toast is shown.
        if (UtilsLib.isNetworkConnect(this)) {
            loadRadar();
        } else {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
        }
    }

    /**
     * As MainActivity's gift: shows the interstitial once loaded, else loads it again.
     */
    void onShowGift() {
        if (giftAd.isLoaded()) {
            giftAd.show();
        } else {
            giftAd.loadAd(AdHelper.buildAdRequest(this));
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached first so it cannot call back into views that are being torn
        // down.
        presenter.detachView();
        webViewRadar.destroy();
        unbinder.unbind();
        super.onDestroy();
    }
}
