package com.renlavio.android.mobile.bebar.model;

import android.os.Parcelable;

/**
 * Defines a base methods for any List item.
 */
public interface Item extends Parcelable {

    /**
     * Gets the ID of the item to use it in the Adapter.
     *
     * @return the id of the item.
     */
    long getId();

    /**
     * Determines if the item is a Header View or not.
     *
     * @return true is the item is a Header, false otherwise.
     */
    boolean isHeader();

    /**
     * Determines if the item is a Footer View or not.
     *
     * @return true is the item is a Footer, false otherwise.
     */
    boolean isFooter();

}
