/*
 * Lets Espresso wait on app work: code calls setIdleState(false) when work starts and
 * setIdleState(true) when it ends, and Espresso polls isIdleNow or is woken through the callback.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.support.test.espresso.IdlingResource;

import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleIdlingResource implements IdlingResource {

    /**
     * Volatile because Espresso registers the callback on its own thread while setIdleState may be
     * called from another.
     */
    private volatile ResourceCallback callback;
    private final AtomicBoolean isIdleNow = new AtomicBoolean(true);

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean isIdleNow() {
        return isIdleNow.get();
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        this.callback = callback;
    }

    public void setIdleState(boolean isIdleNow) {
        this.isIdleNow.set(isIdleNow);
        if (isIdleNow && callback != null) {
            callback.onTransitionToIdle();
        }
    }
}
