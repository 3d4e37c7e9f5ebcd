/*
 * Turns a view type into a discover row holder. The layout resource id itself serves as the view
 * type, and that layout is inflated into the parent without being attached to it.
 */
package com.renlavio.android.mobile.bebar.adapter.holders.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;

public class DiscoverHolderFactory {

    public static DiscoverHolder createViewHolder(int viewType, ViewGroup parent, Context context) {
        DiscoverHolder holder = null;
        switch (viewType) {
            case R.layout.item_discover:
                holder = new DiscoverHolderGroups(
                        LayoutInflater.from(context).inflate(viewType, parent, false), context);
                break;
            case R.layout.item_discover_publications:
                holder = new DiscoverHolderPublications(
                        LayoutInflater.from(context).inflate(viewType, parent, false), context);
                break;
            // Any unknown view type falls back to a groups row using item_discover, so the method
            // never returns null.
            default:
                holder = new DiscoverHolderGroups(
                        LayoutInflater.from(context).inflate(R.layout.item_discover, parent, false), context);
                break;
        }

        return holder;
    }
}
