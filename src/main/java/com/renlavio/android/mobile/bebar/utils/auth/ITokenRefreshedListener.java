package com.renlavio.android.mobile.bebar.utils.auth;

/**
 * Told on the main thread once the stored session has been checked with the server.
 */
public interface ITokenRefreshedListener {
    /**
     * Not called when there is no stored token or the server answers 401.
     */
    void tokenRefreshed();
}
