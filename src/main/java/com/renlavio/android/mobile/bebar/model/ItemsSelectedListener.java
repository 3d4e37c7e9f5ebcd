/*
 * Callback that receives a selection change as one boolean value.
 */
package com.renlavio.android.mobile.bebar.model;

public interface ItemsSelectedListener {

    void onSelectionChanged(boolean value);
}
