package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.utils.ui.FlingDetector;

/**
 * Hides the group's broadcast banner when it is swiped up. Only the main view consumes the
 * touches; the others let them through so that their own clicks and scrolling still work.
 */
public class OnSwipeTouchListener implements View.OnTouchListener, FlingDetector.OnFlingListener {

    private final Context ctx;
    private final View broadcastLayout;
    private final ImageButton ibBroadcast;
    private final boolean isMainView;
    private final FlingDetector detector;

    public OnSwipeTouchListener(Context ctx, View broadcastLayout, ImageButton ibBroadcast, boolean isMainView) {
        this.ctx = ctx;
        this.broadcastLayout = broadcastLayout;
        this.ibBroadcast = ibBroadcast;
        this.isMainView = isMainView;
        detector = new FlingDetector(ctx, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every view feeds the detector, so a swipe up is seen wherever it starts.
        detector.onTouch(event);
        // Only the main view consumes the gesture. The others return false so their own click and
        // scroll handling still runs.
        return isMainView;
    }

    @Override
    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a visible banner is slid away, so repeated flings do not restart it. The button
        // icon changes along with it.
        if (detector.isSwipeUp(velocityY) && broadcastLayout.getVisibility() == View.VISIBLE) {
            Animator.slideUpBroadcast(broadcastLayout, ctx);
            ibBroadcast.setImageResource(R.drawable.ic_megaphone_blue);
        }
    }
}
