/*
 * Pager whose touch paging can be switched off and whose page-scroll duration can be scaled; both
 * constructors swap in a scaling scroller through reflection on the support ViewPager's private
 * fields.
 */
package com.renlavio.android.mobile.bebar.utils.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose swiping can be switched off and whose page scroll can be slowed down.
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private ScrollerCustomDuration scroller;

    public CustomViewPager(Context context) {
        super(context);
        initScroller();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Replaces the pager's private scroller with one whose duration can be scaled.
     */
    private void initScroller() {
        try {
            // Reuses the pager's own interpolator, so only the duration of the scroll changes, not
            // its curve.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // On failure the pager keeps its own scroller and scroller stays null, so
            // setScrollDurationFactor does nothing.
            e.printStackTrace();
        }
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * Scales the duration of the following page scrolls; 0 (or less) gives the pager's own
     * duration back.
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null)
            scroller.factor = factor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled no touch is handled or intercepted, so swipes never change pages and
        // children still receive the touches.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    private static class ScrollerCustomDuration extends Scroller {

        /**
         * 1 leaves durations as given.
         */
        double factor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The factor scales each duration passed in: with a factor of 2 a 250 ms scroll takes
            // 500 ms, while 0.5 halves it.
            super.startScroll(startX, startY, dx, dy, factor > 0 ? (int) (duration * factor) : duration);
        }
    }
}
