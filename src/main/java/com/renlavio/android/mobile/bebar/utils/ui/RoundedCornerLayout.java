/*
 * Frame layout that clips its children's drawing to a rounded rectangle the size of the layout,
 * with the radius given in dp.
 */
package com.renlavio.android.mobile.bebar.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that clips its children to a rectangle with rounded corners.
 */
public class RoundedCornerLayout extends FrameLayout {

    private final Path path = new Path();
    private float radius;

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param radiusDp corner radius in dp
     */
    public void setCornerRadius(int radiusDp) {
        // Converted to pixels once: 8 dp at density 3 gives a 24 px radius.
        radius = radiusDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rebuilt on every draw, so the clip follows the current size.
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        int save = canvas.save();
        // Only the children are clipped; the layout's own background is drawn before dispatchDraw.
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
