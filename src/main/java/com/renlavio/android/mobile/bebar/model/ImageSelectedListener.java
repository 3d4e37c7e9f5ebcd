package com.renlavio.android.mobile.bebar.model;

/**
 * Defines an action that you want to perform on every user's selection of
 * an image.
 */
public interface ImageSelectedListener {

    /**
     * Called with the path of the image the user picked.
     */
    void imageSelected(String imagePath);
}
