/*
 * Single-method callback invoked as onBackPressed for back handling.
 */
package com.renlavio.android.mobile.bebar.fragment;

public interface OnBackPressedListener {
    void onBackPressed();
}
