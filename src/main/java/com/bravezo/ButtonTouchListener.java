package com.bravezo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gives the lock screen's keys their pressed look: dimmed and a little smaller while the finger
 * is down. It returns false, so the key's click listener still fires.
 */
public class ButtonTouchListener implements View.OnTouchListener {

    public ButtonTouchListener(Context context) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                v.setScaleX(0.9f);
                v.setScaleY(0.9f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                v.setScaleX(1f);
                v.setScaleY(1f);
                break;
        }
        return false;
    }
}
