/*
 * Contract for a media element: a numeric type, a full URL and a preview URL.
 */
package com.renlavio.android.mobile.bebar.model.media;

public interface MediaItem {

    int getType();

    String getUrl();

    String getPreviewUrl();
}
