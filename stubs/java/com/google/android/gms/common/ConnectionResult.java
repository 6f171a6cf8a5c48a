// Stand-in for Google Play Services' ConnectionResult (com.google.android.gms.common): the location
// stand-in runs on the platform's LocationManager, so a connection never fails.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
