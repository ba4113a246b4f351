/*
 * Callback that gets the adapter position of the row whose like mark was tapped.
 */
package com.listeners;

/**
 * Hears a tap on the like mark of a list row.
 */
public interface OnLikeClickListener {
    void onLikeClick(int position);
}
