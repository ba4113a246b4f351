/*
 * The tabs are TextViews in a LinearLayout inside this HorizontalScrollView. setViewPager builds
 * them once from the adapter's count, so pages added later get no tab, and distributeEvenly is
 * read only then, so set it first. PageListener feeds pager movement into TabStrip.setPosition,
 * which stores the page index and a fractional offset and redraws, and into scrollToTab, which
 * scrolls the current tab to the left edge. Each tab's selected state, used for styling, changes
 * only when a page is selected. A colorizer must be set before the strip draws with tabs in it.
 */
package com.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager: one tab per page, titled by the adapter's getPageTitle, with
 * an indicator line under the selected tab. A tap on a tab selects its page, and the indicator
 * follows the pager while it is swiped.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the indicator colour for a tab position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Padding on all four sides of each tab, in dp; dp() turns it into pixels.
     */
    private static final int TAB_PADDING_DP = 16;
    /**
     * Height of the indicator line, in dp.
     */
    private static final int INDICATOR_DP = 3;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least the scroll view's width, so tabs with
        // weight 1 share the full width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
    }

    /** Makes one tab per page of the pager's adapter. */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new PageListener());
        PagerAdapter adapter = pager.getAdapter();
        int padding = dp(TAB_PADDING_DP);
        // The pager must already have its adapter, because the tab count and titles come from it
        // here.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Evenly distributed tabs get width 0 and weight 1, so they split the width equally.
            // Otherwise each tab is as wide as its text and padding.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, params);
        }
        int current = viewPager.getCurrentItem();
        // No page-change event fires for the page that is already current, so the indicator and
        // selected state are placed here.
        tabStrip.setPosition(current, 0f);
        markSelected(current);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // When the strip joins a window, it scrolls to the tab of the pager's current page.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, int offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // This puts the tab's left edge, plus the offset, at the view's left edge.
            // HorizontalScrollView clamps it to its scroll range, so the last tabs can't be pulled
            // past the end.
            scrollTo(tab.getLeft() + offset, 0);
        }
    }

    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private int dp(int value) {
        // The cast truncates: 3 dp at density 2.625 is 7.875, which gives 7 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * The pager's latest scroll state, read by onPageSelected.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.setPosition(position, positionOffset);
            // The scroll follows the swipe by the same fraction of the tab's width: halfway past a
            // 200 px tab scrolls 100 px beyond its left edge.
            scrollToTab(position, (int) (positionOffset * tabStrip.getChildAt(position).getWidth()));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator;
            // only a selection made while idle jumps it here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setPosition(position, 0f);
                scrollToTab(position, 0);
            }
            markSelected(position);
        }
    }

    /** The row of tabs; draws the indicator under the selected one. */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; clearing will-not-draw makes onDraw, and so
            // the indicator, run.
            setWillNotDraw(false);
        }

        void setPosition(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // There is no selected child when the strip has no tabs, or when the position is past
            // the last one.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // The indicator's edges move linearly toward the next tab. At offset 0.25, with tab 0
            // spanning 0..200 and tab 1 spanning 200..360, left becomes 50 and right becomes 240.
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            indicatorPaint.setColor(colorizer.getIndicatorColor(selectedPosition));
            // The bar sits along the bottom of the strip, INDICATOR_DP high.
            canvas.drawRect(left, getHeight() - dp(INDICATOR_DP), right, getHeight(), indicatorPaint);
        }
    }
}
