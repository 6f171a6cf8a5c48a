// Stand-in for Google Play Services' FusedLocationProviderApi (com.google.android.gms.location): a
// device service, not rebuilt. requestLocationUpdates gives the listener, on the main looper, the
// newest location the platform's LocationManager knows over its enabled providers, once per interval
// until the request's number of updates is reached or the client disconnects. Under Robolectric a
// test sets that location through ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        // There is no connected check. The library throws IllegalStateException for a client not
        // yet connected; here one read still runs.
        client.postDelayed(new Runnable() {
            private int updates;

            @Override
            public void run() {
                Location location = newestKnownLocation(client.getContext());
                // Without a fix yet, nothing is reported and the next interval tries again.
                if (location != null) {
                    updates++;
                    listener.onLocationChanged(location);
                }
                if (updates < request.getNumUpdates() && client.isConnected()) {
                    client.postDelayed(this, request.getInterval());
                }
            }
        }, 0);
    }

    private static Location newestKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
