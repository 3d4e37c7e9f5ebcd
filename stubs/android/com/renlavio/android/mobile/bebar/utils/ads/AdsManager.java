// Stand-in for the app's interstitial ads (the ad network SDK is not served by any registry): ads are not
// rebuilt, so no ad is ever loaded or shown; each call is only logged.
package com.renlavio.android.mobile.bebar.utils.ads;

import android.util.Log;

public class AdsManager implements IAdsManager {
    private static final String TAG = "AdsManager";

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void show() {
        Log.i(TAG, "show: no ad loaded");
    }

    @Override
    public void loadAd() {
        Log.i(TAG, "loadAd: ads are not served");
    }

    @Override
    public void setAdsListener(IAdsListener listener) {
        Log.i(TAG, "setAdsListener: no ad events will come");
    }
}
