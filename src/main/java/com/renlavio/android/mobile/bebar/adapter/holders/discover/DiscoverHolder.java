/*
 * Base holder for discover rows, where bindHolder lets a concrete holder call back into
 * DiscoverAdapter under its own type.
 */
package com.renlavio.android.mobile.bebar.adapter.holders.discover;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlavio.android.mobile.bebar.adapter.discover.DiscoverAdapter;

public abstract class DiscoverHolder extends RecyclerView.ViewHolder {

    public DiscoverHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindHolder(DiscoverAdapter adapter, DiscoverHolder holder, int position);
}
