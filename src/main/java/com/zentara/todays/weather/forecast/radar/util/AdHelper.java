/*
 * Builds and places AdMob ad views for the app: factory methods pick an ad unit id from string
 * resources, swap in the shared test unit when AppConfig.USE_TEST_ADS is set, then create a banner
 * or interstitial and start loading it at once with a request from buildAdRequest. The views come
 * back hidden and already loading. attachAdView later moves a view into a container, or collapses
 * the container when ads are off or no view exists. In test mode every request also registers the
 * current device as a test device, using the id from getDeviceIdHash.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.zentara.todays.weather.forecast.radar.AppConfig;
import com.zentara.todays.weather.forecast.radar.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.utility.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHelper {

	/**
	 * Every factory below loads with this request, so the test-device rule covers all banners and
	 * interstitials alike.
	 */
	public static AdRequest buildAdRequest(Context context) {
		AdRequest.Builder builder = new AdRequest.Builder();

		if (AppConfig.USE_TEST_ADS) {
			builder.addTestDevice(getDeviceIdHash(context));
		}

		return builder.build();
	}

	public static void attachAdView(ViewGroup adContainer, AdView adView) {
		try {
			if (AppConfig.SHOW_ADS && adView != null) {
				// A view that already has a parent is detached first, since a view may have only
				// one parent and addView would otherwise throw.
				if (adView.getParent() != null) {
					// Returning here leaves the container's visibility and children exactly as
					// they are.
					if (adView.getParent() == adContainer) { // display current ad
						return;
					}

					// removeAllViews clears every child of the old parent, not only this ad view.
					ViewGroup vg = (ViewGroup) adView.getParent();
					vg.removeAllViews();
				}

				adContainer.setVisibility(View.VISIBLE);
				// The container is emptied so that it ends up holding only this ad view.
				adContainer.removeAllViews();
				adContainer.addView(adView);

			} else {
				adContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any exception during the move is logged and swallowed, so the container may be left
			// half updated.
			DebugLog.loge(e);
		}
	}

	/**
	 * Medium-rectangle banner created on the application context rather than on the passed
	 * context.
	 */
	public static AdView createDialogBanner(Context context, AdListener listener) {
		String bannerId = context.getString(R.string.banner_medium_ad_dialog);

		//use test id for debugging
		if (AppConfig.USE_TEST_ADS) {
			bannerId = context.getString(R.string.banner_test_id);
		}
		
		return createBannerForUnit(context.getApplicationContext(), bannerId, listener);
	}
	
	public static AdView createPageBanner(Context context, AdListener listener) {
		String bannerId = context.getString(R.string.banner_medium_ad_page);

		//use test id for debugging
		if (AppConfig.USE_TEST_ADS) {
			bannerId = context.getString(R.string.banner_test_id);
		}
		
		return createBannerForUnit(context.getApplicationContext(), bannerId, listener);
	}
	
	/**
	 * Unlike the dialog and page banners, this one keeps the passed context and uses the
	 * LARGE_BANNER size through createStandardBanner.
	 */
	public static AdView createWeatherNewsBanner(Context context, AdListener listener) {
		String bannerId = context.getString(R.string.banner_medium_ad_weather_news);

		//use test id for debugging
		if (AppConfig.USE_TEST_ADS) {
			bannerId = context.getString(R.string.banner_test_id);
		}
		
		return createStandardBanner(context, bannerId, listener);
	}


	/**
	 * Standard BANNER-size view whose unit id comes from banner_id, or from the test id in test
	 * mode; the listener is set even when it is null.
	 */
	public static AdView createDefaultBanner(Context context, AdListener listener) {
		AdView adView = new AdView(context);
		
		adView.setAdSize(AdSize.BANNER);

		//use test id for debugging
		if (AppConfig.USE_TEST_ADS) {
			adView.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
		} else {
			adView.setAdUnitId(context.getResources().getString(R.string.banner_id));
		}
		adView.setAdListener(listener);
		// Created hidden; attachAdView changes only the container's visibility, never this view's.
		adView.setVisibility(View.GONE);

		adView.loadAd(buildAdRequest(context));

		return adView;
	}
	
	/**
	 * Shared by the dialog and page factories; the size is fixed to MEDIUM_RECTANGLE, and loading
	 * starts before the view is attached anywhere.
	 */
	public static AdView createBannerForUnit(Context context, String bannerId, AdListener listener) {
		AdView adView = new AdView(context);
		
		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adView.setAdUnitId(bannerId);
		if (listener != null) {
            adView.setAdListener(listener);
        }
		
		adView.setVisibility(View.GONE);
		adView.loadAd(buildAdRequest(context));

		return adView;
	}
	
	/**
	 * Same steps as createBannerForUnit but with the LARGE_BANNER size.
	 */
	public static AdView createStandardBanner(Context context, String bannerId, AdListener listener) {
		AdView adView = new AdView(context);
		
		adView.setAdSize(AdSize.LARGE_BANNER);
		adView.setAdUnitId(bannerId);
		if (listener != null) {
            adView.setAdListener(listener);
        }
		
		adView.setVisibility(View.GONE);
		adView.loadAd(buildAdRequest(context));

		return adView;
	}

	public static InterstitialAd createOpenAppInterstitial(Context context, AdListener listener) {
		String iUnitId = context.getString(R.string.interstitial_open_app);

		//use test id for debugging
		if (AppConfig.USE_TEST_ADS) {
			iUnitId = context.getString(R.string.interstitial_test_id);
		}

		return createInterstitial(context, iUnitId, listener);
	}
	
	/**
	 * Loading starts right away; the optional listener is the only way this code reports when the
	 * ad has loaded or failed.
	 */
	public static InterstitialAd createInterstitial(Context context, String unitId, AdListener listener) {
        InterstitialAd interstitialAdView = new InterstitialAd(context);

        interstitialAdView.setAdUnitId(unitId);
        if (listener!=null) {
            interstitialAdView.setAdListener(listener);
        }

        interstitialAdView.loadAd(buildAdRequest(context));

        return interstitialAdView;
    }

	// get hash device id for Ads Test Device
	public static String getDeviceIdHash(Context context) {
		// Stays empty if MD5 is unavailable, so the caller then gets an empty test-device id.
		String hashString = "";
		try {
			String deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(deviceId.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0–255: byte -1 becomes 255 and
				// prints as "ff".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single digits so each byte gives two characters: byte 10 gives "a", then
				// "0a", so a 16-byte digest yields 32 characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}

			// Uppercased, so "0a" ends up as "0A".
			hashString = hexString.toString().toUpperCase();

		} catch (NoSuchAlgorithmException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return hashString;
	}
}
