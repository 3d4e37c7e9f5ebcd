/*
 * Ad source: loadAd fetches, isLoaded gates show, and the listener hears load, close and click.
 */
package com.renlavio.android.mobile.bebar.utils.ads;

public interface IAdsManager {

    boolean isLoaded();

    void show();

    void loadAd();

    void setAdsListener(IAdsListener listener);

    interface IAdsListener {
        void onAdLoaded();

        void onAdClosed();

        void onAdClicked();
    }
}
