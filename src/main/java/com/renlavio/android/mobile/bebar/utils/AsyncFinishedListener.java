package com.renlavio.android.mobile.bebar.utils;

/**
 * Callback for the end of a background task; it carries no result.
 */
public interface AsyncFinishedListener {
    void taskFinished();
}
