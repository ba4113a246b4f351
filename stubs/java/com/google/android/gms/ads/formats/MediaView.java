// Stand-in for com.google.android.gms.ads.formats.MediaView (Google Mobile Ads SDK, legacy
// play-services-ads API), which no registry serves. An empty frame usable in layout XML.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
