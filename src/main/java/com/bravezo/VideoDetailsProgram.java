package com.bravezo;

import android.view.View;

import com.squareup.picasso.Picasso;

/**
 * A video post: its picture with a play button; the video plays from its videoUrl in place.
 */
public class VideoDetailsProgram extends ImageDetailsProgram {

    @Override
    void showMedia() {
        Picasso.with(this).load(item.imageUrl).into(imageView);
        playButton.setVisibility(View.VISIBLE);
    }
}
