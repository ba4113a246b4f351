// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, legacy play-services-ads API),
// which no registry serves. A request carries nothing: the stand-in SDK never fetches an ad.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The SDK's error code for "no ad to show", the only result the stand-in gives. */
    static final int ERROR_CODE_NO_FILL = 3;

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
