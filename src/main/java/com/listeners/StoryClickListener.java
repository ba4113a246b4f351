/*
 * Callback that gets both the tapped tray view itself and its adapter position.
 */
package com.listeners;

import android.view.View;

/**
 * Hears a tap on a story in the story tray.
 */
public interface StoryClickListener {
    void onStoryClick(View view, int position);
}
