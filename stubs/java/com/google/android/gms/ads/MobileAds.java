// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, legacy play-services-ads API),
// which no registry serves. There is no SDK to start, so initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
