/*
 * Lets the refresh gesture take only drags that stay within the touch slop sideways; once a
 * gesture drifts horizontally, its later moves go to the children.
 */
package com.renlavio.android.mobile.bebar.utils.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A SwipeRefreshLayout that leaves horizontal swipes to its children and the pager around it.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int touchSlop;
    private float prevX;
    private boolean declined;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                // Each new gesture starts undeclined and is measured from its down point.
                declined = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Declined sticks for the rest of the gesture: with a 16 px slop, a 20 px sideways
                // drift hands over even if the finger then moves down.
                if (declined || Math.abs(event.getX() - prevX) > touchSlop) {
                    declined = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
