package com.renlavio.android.mobile.bebar.model.media;

import com.renlavio.android.mobile.bebar.model.publication.Content;

/**
 * A YouTube search result. url is what identifies the video to the player (the video id); thumb
 * is the small picture for the list, preview the large one. views is -1 until the statistics
 * request has filled it in.
 */
public class VideoItem implements MediaItem {

    /**
     * A String, unlike the long ids of the other media items.
     */
    private String id;
    private String title;
    private long views;
    private String url;
    private String thumb;
    private String preview;

    /**
     * views may be passed as -1 when the count is not yet known.
     */
    public VideoItem(String id, String title, long views, String url, String thumb, String preview) {
        this.id = id;
        this.title = title;
        this.views = views;
        this.url = url;
        this.thumb = thumb;
        this.preview = preview;
    }

    public String getId() {
        return id;
    }

    @Override
    public int getType() {
        return Content.VIDEO;
    }

    public String getTitle() {
        return title;
    }

    public long getViews() {
        return views;
    }

    public void setViews(long views) {
        this.views = views;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getThumb() {
        return thumb;
    }

    @Override
    public String getPreviewUrl() {
        // Unlike GifItem and ImageItem, the preview is a separate picture, not url.
        return preview;
    }
}
