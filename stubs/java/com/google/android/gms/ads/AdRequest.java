// Stand-in for Google Play Services Ads' AdRequest (com.google.android.gms.ads): an ad service is not
// rebuilt here, so a request carries nothing and every load ends in ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
