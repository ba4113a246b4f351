// Stand-in for com.google.android.gms.ads.VideoOptions (Google Mobile Ads SDK, legacy play-services-ads
// API), which no registry serves. No ad video ever plays, so the options are not kept.
package com.google.android.gms.ads;

public final class VideoOptions {

    private VideoOptions() {
    }

    public static final class Builder {

        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
