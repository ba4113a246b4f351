/*
 * Shows a video post exactly as ImageDetailsProgram shows a picture, then reveals the inherited
 * playButton.
 */
package com.bravezo;

import android.view.View;

/**
 * A video post: its picture with a play button; the video plays from its videoUrl in place.
 */
public class VideoDetailsProgram extends ImageDetailsProgram {

    @Override
    void showMedia() {
        super.showMedia();
        playButton.setVisibility(View.VISIBLE);
    }
}
