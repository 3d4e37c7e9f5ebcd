package com.renlavio.android.mobile.bebar.adapter.holders;

import android.view.View;

/**
 * Tile of the gallery grid (R.layout.item_image). It is the image search tile without the
 * ImageItem binding: GalleryAdapter loads the URL into {@code image} itself.
 */
public class ImageHolder extends GoogleImageHolder {

    /**
     * This only passes the view on; the tile's fields come from GoogleImageHolder.
     */
    public ImageHolder(View itemView) {
        super(itemView);
    }
}
