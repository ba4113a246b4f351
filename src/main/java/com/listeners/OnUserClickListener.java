/*
 * Callback that gets the adapter position of the row whose author was tapped.
 */
package com.listeners;

/**
 * Hears a tap on the author of a list row.
 */
public interface OnUserClickListener {
    void onUserClick(int position);
}
