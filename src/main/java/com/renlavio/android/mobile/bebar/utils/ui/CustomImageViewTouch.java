/*
 * Zoomable image view that keeps its own copy of the minimum zoom, so the last value set can be
 * read back from this view.
 */
package com.renlavio.android.mobile.bebar.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * This class extends the ImageViewTouch library delived from Sephiroth project
 */
public class CustomImageViewTouch extends ImageViewTouch {

    private float minimumZoom = 1.0f;

    public CustomImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getMinimumZoom() {
        return minimumZoom;
    }

    /**
     * The value is stored and then passed to the base view's minimum scale, so the getter and the
     * view stay in step; no range check is done.
     */
    public void setMinimumZoom(float minimumZoom) {
        this.minimumZoom = minimumZoom;
        this.setMinScale(minimumZoom);
    }
}
