// Stand-in for the SwipeBackLayout library's SwipeBackActivity, which no registry serves. An
// AppCompatActivity that, once left-edge tracking is enabled, finishes when a drag that starts at the
// left edge travels a third of the window's width to the right.
package com.swipebacklayout;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeBackActivity extends AppCompatActivity {

    private static final int EDGE_LEFT = 1;
    /** Width of the touch zone at the left edge, in dp. */
    private static final int EDGE_SIZE_DP = 20;

    private final SwipeBackLayout swipeBackLayout = new SwipeBackLayout();
    private boolean edgeTouched;
    private boolean dragging;
    private float downX;
    private float downY;

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    /**
     * Watches every touch before the views see it. Once a drag from the left edge moves right past the
     * touch slop, the views get a cancel and the rest of the gesture belongs to the swipe.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                edgeTouched = (swipeBackLayout.edgeFlags & EDGE_LEFT) != 0
                        && downX <= EDGE_SIZE_DP * getResources().getDisplayMetrics().density;
                break;
            case MotionEvent.ACTION_MOVE:
                if (edgeTouched && !dragging) {
                    float dx = ev.getX() - downX;
                    float dy = Math.abs(ev.getY() - downY);
                    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                    if (dy > slop && dy >= dx) {
                        edgeTouched = false;
                    } else if (dx > slop) {
                        dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                edgeTouched = false;
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && ev.getX() - downX >= getWindow().getDecorView().getWidth() / 3f) {
                        // Only the drag's length at release decides here, and nothing on screen
                        // moves during the drag. The library slides the page along with the
                        // finger.
                        finish();
                    }
                    return true;
                }
                break;
        }
        return dragging || super.dispatchTouchEvent(ev);
    }

    /** The swipe's settings: which screen edges start a swipe back. */
    public static final class SwipeBackLayout {

        /**
         * This starts at 0, so no edge starts a swipe until setEdgeTrackingEnabled is called. The
         * library's layout tracks the left edge by default.
         */
        private int edgeFlags;

        /** edgeFlags: 1 = the left edge, 0 = none. */
        public void setEdgeTrackingEnabled(int edgeFlags) {
            this.edgeFlags = edgeFlags;
        }
    }
}
