// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, legacy play-services-ads API),
// which no registry serves. Holds only the callbacks the app uses; the stand-in SDK only ever calls
// onAdFailedToLoad with the no-fill code.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
