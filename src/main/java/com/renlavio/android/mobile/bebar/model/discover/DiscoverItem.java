/*
 * Contract for discover feed entries: a numeric type plus a settable identifier.
 */
package com.renlavio.android.mobile.bebar.model.discover;

public interface DiscoverItem {

    int getType();
    long getId();
    void setId(long id);

}
