/*
 * Describes one image search result as a MediaItem of type Content.IMAGE, using one url for both
 * the full image and its preview.
 */
package com.renlavio.android.mobile.bebar.model.media;

import com.renlavio.android.mobile.bebar.model.publication.Content;

/**
 * An image search result with its pixel size.
 */
public class ImageItem implements MediaItem {

    private String url;
    private int width;
    private int height;

    /**
     * Takes width before height, the reverse of GifItem's constructor, so callers must pass them
     * in this order.
     */
    public ImageItem(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getType() {
        return Content.IMAGE;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * The image itself is its own preview.
     */
    @Override
    public String getPreviewUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
