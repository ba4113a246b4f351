// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK, legacy play-services-ads
// API), which no registry serves. Never holds an ad: a load fetches nothing (the app sets no listener
// to tell), isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
