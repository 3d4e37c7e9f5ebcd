/*
 * RecyclerView whose vertical scrolling can be turned off with one flag. While it is off, the view
 * reports no scroll range and intercepts no touches. It also ignores focus requests from its
 * children. When its height changes, it scrolls its content by the change.
 */
package com.renlavio.android.mobile.bebar.utils.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This class extends the RecyclerView class so that vertical scrolling can be disabled
 */
public class NoScrollRecyclerView extends RecyclerView {

    private boolean verticleScrollingEnabled = true;

    /**
     * Constructor
     */
    public NoScrollRecyclerView(Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public NoScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void enableVersticleScroll(boolean enabled){
        verticleScrollingEnabled = enabled;
    }

    public boolean isVerticleScrollingEnabled(){
        return verticleScrollingEnabled;
    }

    @Override
    public int computeVerticalScrollRange() {
        // Returning 0 while scrolling is disabled reports no scrollable content, and the
        // size-change arithmetic below uses this value.
        return isVerticleScrollingEnabled() ? super.computeVerticalScrollRange(): 0;
    }

    /**
     * Intercepts touches as a RecyclerView does while scrolling is enabled and none when disabled.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        // Because of the short circuit, the base intercept logic does not run at all while
        // scrolling is disabled.
        return isVerticleScrollingEnabled() && super.onInterceptTouchEvent(e);
    }

    /**
     * The empty body means a child gaining focus does not make the list move to it.
     */
    @Override
    public void requestChildFocus(View child, View focused) { }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int deltaY;
        // canScrollVertically only looks at the sign of its argument, so this asks whether more
        // content lies below. If none does and the view shrank, the view lays out at its current
        // bounds and scrolls by the lost height, e.g. 800 to 500 scrolls by 300.
        if (!canScrollVertically(2) && oldh > h) {
            deltaY = oldh - h;
            layout(getLeft(), getTop(), getRight(), getBottom());
            scrollBy(0, deltaY);
        } else {
            // Range minus extent minus offset is the distance left to the bottom. If that distance
            // is smaller than the shrink, the view relays out and scrolls by the shrink. Otherwise
            // it scrolls by the same oldh - h without a relayout, which is negative when the view
            // grew.
            if (computeVerticalScrollRange() - computeVerticalScrollExtent() - computeVerticalScrollOffset() < oldh - h) {
                deltaY = oldh - h;
                layout(getLeft(), getTop(), getRight(), getBottom());
                scrollBy(0, deltaY);
            } else {
                deltaY = -h + oldh;
                scrollBy(0, deltaY);
            }
        }
    }
}
