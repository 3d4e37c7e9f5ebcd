/*
 * Holds one discover category row with a title and a horizontal strip of publications. The
 * constructor sets up the strip and its own inner adapter once, and binding is handed back to
 * DiscoverAdapter with this holder's concrete type.
 */
package com.renlavio.android.mobile.bebar.adapter.holders.discover;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.discover.DiscoverAdapter;
import com.renlavio.android.mobile.bebar.adapter.discover.DiscoverPublicationsAdapterInner;

public class DiscoverHolderPublications extends DiscoverHolder {

    public View itemView;
    public TextView tvCategoryName;
    public DiscoverPublicationsAdapterInner adapter;
    public RecyclerView rvPins;

    public DiscoverHolderPublications(View itemView, Context context) {
        super(itemView);
        this.itemView = itemView;

        tvCategoryName = itemView.findViewById(R.id.tvCategoryName);
        tvCategoryName.setTypeface(BeBarApp.semiboldTypeface);

        rvPins = itemView.findViewById(R.id.publicationsRecycler);
        rvPins.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new DiscoverPublicationsAdapterInner(context);
        rvPins.setAdapter(adapter);
        // Keeps up to three off-screen publication views ready, so scrolling back over them can
        // skip rebinding.
        rvPins.setItemViewCacheSize(3);

    }


    @Override
    public void bindHolder(DiscoverAdapter adapter, DiscoverHolder holder, int position) {
        // As in the groups row, the holder argument is unused, and passing this selects the
        // publications overload.
        adapter.bindHolder(this, position);
    }
}
