/*
 * Holds one discover category row with a category title, a see-all label and a horizontal strip of
 * groups. The constructor wires a fresh inner adapter into the strip once, and binding is handed
 * back to DiscoverAdapter with this holder's concrete type.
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
import com.renlavio.android.mobile.bebar.adapter.discover.DiscoverGroupsAdapterInner;

public class DiscoverHolderGroups extends DiscoverHolder {

    public View itemView;
    public TextView tvCategoryName;
    public TextView tvSeeAll;
    public DiscoverGroupsAdapterInner adapter;
    public RecyclerView rvGroups;

    public DiscoverHolderGroups(View itemView, Context context) {
        super(itemView);
        this.itemView = itemView;

        tvCategoryName = itemView.findViewById(R.id.tvCategoryName);
        tvCategoryName.setTypeface(BeBarApp.semiboldTypeface);

        tvSeeAll = itemView.findViewById(R.id.tvSeeAll);
        tvSeeAll.setTypeface(BeBarApp.semiboldTypeface);

        // The holder owns this inner adapter for its whole life, so a recycled row keeps the same
        // adapter and only its data needs rebinding.
        adapter = new DiscoverGroupsAdapterInner(context);

        rvGroups = itemView.findViewById(R.id.groupsRecycler);
        rvGroups.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvGroups.setAdapter(adapter);
    }


    @Override
    public void bindHolder(DiscoverAdapter adapter, DiscoverHolder holder, int position) {
        // Passing this, typed as DiscoverHolderGroups, lets Java overload resolution pick the
        // groups-specific bindHolder; the holder parameter is not used.
        adapter.bindHolder(this, position);
    }
}
