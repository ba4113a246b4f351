/*
 * Callback for an action on a view, identified by an action string.
 */
package com.bravezo;

import android.view.View;

public interface ItemActionListener {
    void onAction(View v, String action);
}
