// Stand-in for Google Play Services' LocationServices (com.google.android.gms.location): the fused
// location API, here a plain source on the platform's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
