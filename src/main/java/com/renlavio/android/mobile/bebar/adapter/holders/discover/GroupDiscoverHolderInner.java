/*
 * Caches the name label and avatar image of one group item view, so they can be filled at bind
 * time without looking them up again.
 */
package com.renlavio.android.mobile.bebar.adapter.holders.discover;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;

/**
 * Inner item
 */

public class GroupDiscoverHolderInner extends RecyclerView.ViewHolder {
    public View itemView;
    public TextView tvGroupName;
    public ImageView ivGroupAvatar;

    public GroupDiscoverHolderInner(View itemView) {
        super(itemView);

        this.itemView = itemView;
        tvGroupName = itemView.findViewById(R.id.tvGroupName);
        ivGroupAvatar = itemView.findViewById(R.id.ivGroupAvatar);
    }
}
