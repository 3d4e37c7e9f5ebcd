package com.renlavio.android.mobile.bebar.model.media;

import com.renlavio.android.mobile.bebar.model.publication.Content;

/**
 * A GIF search result with the pixel size of its fixed-width rendition.
 */
public class GifItem implements MediaItem {

    private long id;
    private String url;
    private int height;
    private int width;

    /**
     * Height comes before width here, the opposite of ImageItem. Both are ints, so a swap
     * compiles.
     */
    public GifItem(long id, String url, int height, int width) {
        this.id = id;
        this.url = url;
        this.height = height;
        this.width = width;
    }

    public long getId() {
        return id;
    }

    @Override
    public int getType() {
        // Uses Content's type code, so media items and attachments share one set of numbers.
        return Content.GIF;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * The GIF itself is its own preview.
     */
    @Override
    public String getPreviewUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
