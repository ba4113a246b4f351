/*
 * Callback with one flag: true when selecting starts, false when it ends.
 */
package com.listeners;

/**
 * Hears a grid's selection state: true while items are being selected.
 */
public interface SelectionListener {
    void onSelectionChanged(boolean selecting);
}
