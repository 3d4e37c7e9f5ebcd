/*
 * Callbacks for a GIF load's start, percent progress, success and failure.
 */
package com.solnerio.android.gifplayer;

public interface OnGifLoadingListener {
    void onLoadingStarted();

    void onLoading(int progress);

    void onLoadingFinished();

    void onLoadingFailed();
}
