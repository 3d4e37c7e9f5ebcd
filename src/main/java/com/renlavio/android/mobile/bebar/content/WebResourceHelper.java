/*
 * Base for helpers that turn a piece of content into a server-side resource id. It holds the HTTP
 * client, the default preferences and the application context, all taken at construction, and
 * passes results to an optional callback. Subclasses receive input through setResource and start
 * work in createResource, then call notifySuccess or notifyFail when finished.
 */
package com.renlavio.android.mobile.bebar.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.http.HttpClient;

public abstract class WebResourceHelper {

    protected HttpClient httpClient;
    protected SharedPreferences prefs;
    protected Context context;

    /**
     * Static, so one value is shared by every helper in the process.
     */
    public static boolean contentUploaded = false;

    protected ResourceCallback listener;

    public interface ResourceCallback {

        void resourceCreated(long resId);
        void resourceFailed(Throwable error);

    }
    public WebResourceHelper(ResourceCallback listener, HttpClient httpClient) {
        this.listener = listener;
        this.httpClient = httpClient;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(BeBarApp.getContext());
        this.context = BeBarApp.getContext();
    }

    public abstract void setResource(Object resource);

    protected void notifySuccess(long resId) {
        if (listener != null)
            listener.resourceCreated(resId);
    }

    protected void notifyFail(Throwable error) {
        if (listener != null)
            listener.resourceFailed(error);
    }

    public abstract void createResource();

}
