/*
 * Base for login providers that holds the context and result listener given at construction;
 * subclasses start sign-in in login() and receive the forwarded activity result in
 * onActivityResult.
 */
package com.velreren.android.sociallogin.provider;

import android.content.Context;
import android.content.Intent;

import com.velreren.android.sociallogin.LoginResultListener;

public abstract class BaseLoginProvider {
    protected Context context;
    protected LoginResultListener listener;

    public BaseLoginProvider(Context context, LoginResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void login();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
