// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), which no registry
// serves. Records nothing and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }

    /** It keeps nothing, so each call may have a new one. */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
    }
}
