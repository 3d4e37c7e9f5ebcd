/*
 * Wraps a compat gesture detector that reports back to this same listener, so raw touch events
 * passed to onTouch come back as fling callbacks and are forwarded to the single listener given at
 * construction. The swipe helpers then sort a fling's velocity into a direction, but only once its
 * speed is past a fixed threshold.
 */
package com.renlavio.android.mobile.bebar.utils.ui;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renlavio.android.mobile.bebar.utils.Utils;

/**
 * This class is a custom gesture listener to detect Fling events
 */
public class FlingDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * This class defines a custom OnFlingListener
     */
    public interface OnFlingListener {
        void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    public static final int THRESHOLD = 3000;
    private GestureDetectorCompat gestureDetector;
    private OnFlingListener listener;

    /**
     * Constructor
     */
    public FlingDetector(Context context, OnFlingListener fl) {
        // Passing this as the callback means the onDown and onFling overrides below receive the
        // detector's results.
        gestureDetector = new GestureDetectorCompat(context, this);
        this.listener = fl;
    }

    /**
     * This method is used to reflect new touch events from providers
     */
    public void onTouch(MotionEvent e) {
        Utils.log("Touch", "in detector");
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Utils.log("Touch", "notify listener");
        listener.onFling(e1, e2, velocityX, velocityY);
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Reports every down event as handled.
        return true;
    }

    public boolean isSwipeUp(float velocityY) {
        // Negative Y velocity means upward. For example, -3500 passes and -2000 does not, and
        // exactly -3000 fails because the comparison is strict.
        return velocityY < 0 && Math.abs(velocityY) > THRESHOLD;
    }

    public boolean isSwipeDown(float velocityY) {
        return velocityY > 0 && Math.abs(velocityY) > THRESHOLD;
    }

    public boolean isSwipeLeft(float velocityX) {
        return velocityX < 0 && Math.abs(velocityX) > THRESHOLD;
    }

    public boolean isSwipeRight(float velocityX) {
        return velocityX > 0 && Math.abs(velocityX) > THRESHOLD;
    }
}
