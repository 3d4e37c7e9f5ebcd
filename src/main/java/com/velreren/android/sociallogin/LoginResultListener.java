/*
 * Receives a login's outcome: the user on success, or an error or a cancel.
 */
package com.velreren.android.sociallogin;

public interface LoginResultListener {
    void onLoginSuccess(SLUser user);
    public void onLoginError();
    public void onLoginCancelled();
}
