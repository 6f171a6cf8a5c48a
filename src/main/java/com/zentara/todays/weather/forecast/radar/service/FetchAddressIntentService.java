/*
 * Turns a Location passed in the intent into an address string and sends it to the caller's
 * ResultReceiver, with code 0 on success or code 1 and a fixed message when nothing is found.
 * Geocoder lines are joined into a full form and a short form. The user setting picks which form
 * is delivered, and both are saved in PlaceCache under coordinates rounded to four decimals. When
 * geocoding gives nothing or a later step throws, lookupCachedAddress answers from that cache
 * instead.
 */
package com.zentara.todays.weather.forecast.radar.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.zentara.todays.weather.forecast.radar.util.PlaceCache;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from each intent before any result is sent; deliverResult depends on it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no result at all.
        if (intent == null)
            return;

		/*
        * Get the location passed to this service through an extra.
		*/
        try {
            Location location = intent.getParcelableExtra(
                    "com.zentara.todays.weather.forecast.radar.LOCATION_DATA_EXTRA");

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            resultReceiver = intent.getParcelableExtra("com.zentara.todays.weather.forecast.radar.RECEIVER");

            List<Address> addresses = null;

            try {
                // Geocoder exceptions are swallowed, so addresses stays null and the cache path
                // runs instead.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1 // a single address
                        );
            } catch (IOException ioException) {
                // Catch network or other I/O problems.

            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
            }

            // "#.####" keeps at most four decimals and drops trailing zeros, so 21.028511 becomes
            // 21.0285. lookupCachedAddress uses the same pattern so its keys match the ones stored
            // here.
            DecimalFormat latLngFormat = new DecimalFormat("#.####");

            // Handle case where no address was found.
            if (addresses == null || addresses.size() == 0) {
                lookupCachedAddress(location);
            } else {
                Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<String>();
                ArrayList<String> shortFragments = new ArrayList<String>();

                // Fetch the address lines using getAddressLine,
                // and join them for sending to the handler.
                try {
                    // The upper bound is inclusive; an address with no lines has a maximum index
                    // of -1, which skips the loop.
                    for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                    // A geocoder that gives the whole address in line 0 has it split at its commas.
                    if (addressFragments.size() == 1)
                        addressFragments = new ArrayList<String>(Arrays.asList(addressFragments.get(0).split(", ")));
                } catch (Exception e) {
                }

                try {
                    // The short form is the last two fragments, so [A, B, C, D] gives "C, D"; with
                    // two or fewer fragments it stays empty.
                    if (addressFragments.size() > 2) {
                        shortFragments.add(addressFragments.get(addressFragments.size() - 2));
                        shortFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String full_address = TextUtils.join(", ", addressFragments);
                    String short_address = TextUtils.join(", ", shortFragments);

                    // The result is sent before the place is cached, so if saving throws, the
                    // fallback below can send a second result.
                    if (!WeatherUtils.isFullAddressEnabled(this))
                        deliverResult(0, short_address);
                    else
                        deliverResult(0, full_address);

                    GeoPlace place = new GeoPlace();
                    place.latitude = latLngFormat.format(location.getLatitude());
                    place.longitude = latLngFormat.format(location.getLongitude());
                    place.full_address_name = full_address;
                    place.short_address_name = short_address;
                    PlaceCache.saveGeoPlace(this, place);

                } catch (Exception e) {
                    // fall back to a cached place near this lat lng
                    try {
                        lookupCachedAddress(location);
                    } catch (Exception e2) {
                    }
                }
            }

        } catch (Exception e) {
            // Reached, for example, when the location extra is missing. The null location then
            // throws again inside lookupCachedAddress and is swallowed, so the caller gets no
            // reply.
            try {
                // check cache for a Place to match this lat lng.
                lookupCachedAddress(intent.<Location>getParcelableExtra(
                        "com.zentara.todays.weather.forecast.radar.LOCATION_DATA_EXTRA"));
            } catch (Exception e2) {
                // no cached places around our lat lng, nothing else to do
            }
        }
    }

    private void lookupCachedAddress(Location location) {
        DecimalFormat latLngFormat = new DecimalFormat("#.####");

        // Looked up with the same rounded strings that the geocoding path stores.
        GeoPlace cachedPlace =
                PlaceCache.getGeoPlace(this, latLngFormat.format(location.getLatitude()), latLngFormat.format(location.getLongitude()));
        if (cachedPlace != null) {
            if (!WeatherUtils.isFullAddressEnabled(this))
                deliverResult(0, cachedPlace.short_address_name);
            else
                deliverResult(0, cachedPlace.full_address_name);
        } else {
            // Code 1 tells the receiver that neither the geocoder nor the cache gave an address.
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.zentara.todays.weather.forecast.radar.RESULT_DATA_KEY", message);
        // The text travels under the RESULT_DATA_KEY extra; a null resultReceiver makes send
        // throw.
        resultReceiver.send(resultCode, bundle);
    }
}
