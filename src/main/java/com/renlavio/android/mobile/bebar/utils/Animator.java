package com.renlavio.android.mobile.bebar.utils;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's view animations. Panels that are hidden by an animation end GONE, so callers can
 * test their visibility.
 */
public final class Animator {

    private static final long DURATION = 200;
    private static final long SLIDE_DURATION = 300;

    // Height animations in progress per view; a new one on the same view replaces the old one.
    private static final Map<View, ValueAnimator> running = new WeakHashMap<>();

    private Animator() {
    }

    /**
     * Cancels every height animation in progress and forgets them. A cancelled animation leaves
     * its view at the height it had reached.
     */
    public static void clearHash() {
        for (ValueAnimator animator : running.values()) animator.cancel();
        running.clear();
    }

    /** Drops a menu down from its top edge. */
    public static void expandMenu(View v) {
        // The menu may not be laid out yet, so it is measured first to get the height to grow to.
        measureView(v, v.getContext());
        int target = v.getMeasuredHeight();
        // It starts at 1 px and VISIBLE. At the end it gets WRAP_CONTENT again, so later content
        // changes still resize it.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        animateHeight(v, 1, target, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    public static void collapseMenu(View v) {
        // A GONE menu is already collapsed, and getHeight() would start the animation from a stale
        // value.
        if (v.getVisibility() == View.GONE) return;
        // It ends GONE with WRAP_CONTENT restored, so the next expandMenu measures its full size
        // again.
        animateHeight(v, v.getHeight(), 0, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    /** Slides a bottom sheet up into view. */
    public static void expandMenuBottom(View v) {
        // Only a hidden sheet is first moved below its place. A visible one, even mid-collapse,
        // animates from where it is without jumping.
        if (v.getVisibility() != View.VISIBLE) v.setTranslationY(heightOf(v));
        v.setVisibility(View.VISIBLE);
        v.animate().translationY(0).setDuration(DURATION).start();
    }

    /** Slides a bottom sheet down out of view in 200 ms, then GONE. */
    public static void collapseMenuBottom(final View v) {
        if (v.getVisibility() == View.GONE) return;
        v.animate().translationY(heightOf(v)).setDuration(DURATION).withEndAction(hide(v)).start();
    }

    public static void setAlpha(View v, float alpha) {
        setAlpha(v, alpha, DURATION);
    }

    public static void setAlpha(View v, float alpha, long duration) {
        v.animate().alpha(alpha).setDuration(duration).start();
    }

    /** Slides a panel out by a screen height (direction 1: down, -1: up), then GONE. */
    public static void slide(View v, Context ctx, int direction) {
        slide(v, ctx, direction, SLIDE_DURATION);
    }

    public static void slide(View v, Context ctx, int direction, long duration) {
        // For example, direction -1 on a 1920 px tall screen ends at translationY -1920. hide()
        // then resets the translation.
        v.animate().translationY(direction * Utils.screenHeight(ctx)).setDuration(duration).withEndAction(hide(v)).start();
    }

    /** Shows a panel sliding up from the bottom of the screen. */
    public static void slideUp(View v, Context ctx) {
        if (v.getVisibility() != View.VISIBLE) v.setTranslationY(Utils.screenHeight(ctx));
        v.setVisibility(View.VISIBLE);
        v.animate().translationY(0).setDuration(SLIDE_DURATION).start();
    }

    public static void slideUpImageSearch(View v, Context ctx) {
        slideUp(v, ctx);
    }

    /** Shows a panel sliding in from the right. */
    public static void slideLeft(View v, Context ctx) {
        if (v.getVisibility() != View.VISIBLE) v.setTranslationX(Utils.screenWidth(ctx));
        v.setVisibility(View.VISIBLE);
        v.animate().translationX(0).setDuration(SLIDE_DURATION).start();
    }

    /** Slides a panel out to the right, then GONE. */
    public static void slideRight(View v, Context ctx) {
        v.animate().translationX(Utils.screenWidth(ctx)).setDuration(SLIDE_DURATION).withEndAction(hide(v)).start();
    }

    /** The account panel rests at y = -screen height; this brings it down to 0. */
    public static void slideDownAccount(View v, Context ctx) {
        // y() is an absolute position, unlike the translationY used elsewhere. That is why the
        // account panel uses it.
        v.animate().y(0).setDuration(SLIDE_DURATION).start();
    }

    public static void slideUpAccount(View v, Context ctx) {
        v.animate().y(-Utils.screenHeight(ctx)).setDuration(SLIDE_DURATION).start();
    }

    /** Shows the broadcast banner, sliding down from under the top bar. */
    public static void slideDownBroadcast(View v, Context ctx) {
        if (v.getVisibility() != View.VISIBLE) v.setTranslationY(-heightOf(v));
        v.setVisibility(View.VISIBLE);
        v.animate().translationY(0).setDuration(DURATION).start();
    }

    public static void slideUpBroadcast(View v, Context ctx) {
        v.animate().translationY(-heightOf(v)).setDuration(DURATION).withEndAction(hide(v)).start();
    }

    /**
     * Both of these go from fromHeight to toHeight and keep toHeight as a fixed height at the end.
     */
    public static void expandDescriptionBottom(View v, int fromHeight, int toHeight) {
        animateHeight(v, fromHeight, toHeight, toHeight, false);
    }

    public static void collapseDescriptionBottom(View v, int fromHeight, int toHeight) {
        animateHeight(v, fromHeight, toHeight, toHeight, false);
    }

    /** Measures the view at the screen width so getMeasuredHeight() is valid before layout. */
    public static void measureView(View v, Context ctx) {
        // AT_MOST the screen width with an UNSPECIFIED height makes the view report the full
        // height of its content.
        v.measure(View.MeasureSpec.makeMeasureSpec(Utils.screenWidth(ctx), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /** Endless fade in and out; stopped through getAnimation().cancel(). */
    public static void setFlashing(View v) {
        // AlphaAnimation is applied on top of the view's own alpha. An earlier fade to 0 would
        // otherwise keep the flash invisible.
        v.setAlpha(1f);
        Animation flash = new AlphaAnimation(0f, 1f);
        // REVERSE fades back down, so one full blink is 1400 ms.
        flash.setDuration(700);
        flash.setRepeatMode(Animation.REVERSE);
        flash.setRepeatCount(Animation.INFINITE);
        v.startAnimation(flash);
    }

    public static void animateSearch(ImageButton button) {
        button.animate().rotationBy(360f).setDuration(400).start();
    }

    /**
     * getHeight() is 0 before the first layout. Measuring gives the height the view would take.
     */
    private static int heightOf(View v) {
        if (v.getHeight() > 0) return v.getHeight();
        measureView(v, v.getContext());
        return v.getMeasuredHeight();
    }

    /**
     * The translation is reset after GONE so that a later plain VISIBLE shows the view in place.
     * The slide-in methods set their own start offset.
     */
    private static Runnable hide(final View v) {
        return new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
                v.setTranslationX(0);
                v.setTranslationY(0);
            }
        };
    }

    private static void animateHeight(final View v, int from, int to, final int endHeight, final boolean hideAtEnd) {
        // Any earlier animation on this view is cancelled so that two never write its height at
        // once.
        ValueAnimator previous = running.remove(v);
        if (previous != null) previous.cancel();
        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel() also calls onAnimationEnd. This flag stops a cancelled animation from
            // hiding the view or setting its end height, which would undo its replacement.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Removes only its own entry, since a replacement may already be registered for
                // this view.
                if (running.get(v) == animator) running.remove(v);
                if (cancelled) return;
                if (hideAtEnd) v.setVisibility(View.GONE);
                // endHeight is WRAP_CONTENT for menus and the target height for descriptions.
                v.getLayoutParams().height = endHeight;
                v.requestLayout();
            }
        });
        running.put(v, animator);
        animator.start();
    }
}
