package com.bravezo;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import zx.xz.AdItem;
import zx.xz.AppUtils;

public class MyApplication extends Application {

    private static MyApplication instance;

    /** The house ads fetched at start (DownloadTask), shown in rotation by the screens. */
    public static ArrayList<AdItem> cachedAds;

    /** Null while ads are off. */
    public InterstitialAd interstitialAd;

    /** The strings of the native library's table (a stand-in here). */
    public ArrayList<String> jniStrings;

    private OkHttpClient httpClient;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        jniStrings = new ArrayList<>(Arrays.asList(NativeStrings.get()));
        initHttpClient();
        AppUtils.init(this);
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideAd", false)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** A new client whose cookie jar starts from the cookies kept in SharedPreferences. */
    public void initHttpClient() {
        httpClient = new OkHttpClient.Builder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this)))
                .build();
    }

    /** Shows the interstitial when one is loaded, else asks for the next one. */
    public void showInterstitialAd(Context context) {
        if (interstitialAd == null) {
            return;
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void clearInterstitialAd() {
        interstitialAd = null;
    }
}
