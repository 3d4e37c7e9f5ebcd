/*
 * Sets up process-wide state when the application starts. onCreate fills static fields with the
 * application context, three system sans-serif typefaces, the groups manager and an ads manager,
 * and the rest of the app reads them through the public fields and the two static getters. Every
 * one of these is null until onCreate has run.
 */
package com.renlavio.android.mobile.bebar;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.renlavio.android.mobile.bebar.utils.GroupsManager;
import com.renlavio.android.mobile.bebar.utils.ads.AdsManager;
import com.renlavio.android.mobile.bebar.utils.ads.IAdsManager;

public class BeBarApp extends Application {

    public static Typeface regularTypeface;
    public static Typeface semiboldTypeface;
    public static Typeface boldTypeface;
    public static GroupsManager groupsManager;

    private static Context context;
    private static IAdsManager adsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        semiboldTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        groupsManager = GroupsManager.getInstance(this);
        adsManager = new AdsManager();
    }

    /**
     * Holds the application context, not an activity's, so it can be kept for the life of the
     * process.
     */
    public static Context getContext() {
        return context;
    }

    public static IAdsManager getAdsManager() {
        return adsManager;
    }
}
