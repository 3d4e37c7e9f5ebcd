/*
 * A single-method callback for being told that admin data has finished loading.
 */
package com.renlavio.android.mobile.bebar.fragment;

public interface AdminDataLoaded {
    void adminDataLoaded();
}
