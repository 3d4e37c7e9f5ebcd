/*
 * Fills one strip of the discover screen with group tiles. Each tile gets an avatar of a fixed
 * size derived from the screen height, the group's medium image loaded by Glide or a default icon,
 * and the group's name. Tapping a tile opens GroupActivity for a result, with that group passed as
 * a Parcelable.
 */
package com.renlavio.android.mobile.bebar.adapter.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.adapter.holders.discover.GroupDiscoverHolderInner;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class DiscoverGroupsAdapterInner extends RecyclerView.Adapter<GroupDiscoverHolderInner>{

    private Context context;
    private List<Group> items;

    private int itemHeight = 0;
    private int itemWidth = 0;

    /**
     * Sizes are worked out once per adapter. Avatar height is 23% of Utils.screenHeight() and
     * width is 70% of that height, so a screen height of 2000 gives 460 by 322.
     */
    public DiscoverGroupsAdapterInner(Context context) {
        this.context = context;

        items = new ArrayList<>();

        if (itemHeight == 0)
            itemHeight = (int) (Utils.screenHeight() * 0.23);

        if (itemWidth == 0)
            itemWidth = (int) (itemHeight * 0.7);
    }

    /**
     * Keeps the given list itself rather than a copy, so later addItems calls append to the
     * caller's list too.
     */
    public void setItems(List<Group> items) {
        this.items = items;
        notifyDataSetChanged();
    }
    /**
     * With 5 items held and 3 added, the insert notice covers positions 5 to 7.
     */
    public void addItems(List<Group> items) {
        this.items.addAll(items);
        // Every added item is reported, starting at the old end.
        notifyItemRangeInserted(this.items.size() - items.size(), items.size());
    }

    @Override
    public GroupDiscoverHolderInner onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupDiscoverHolderInner(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_group_discover, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupDiscoverHolderInner holder, final int position) {
        final Group item = items.get(position);

        // Clearing the bitmap first stops a recycled tile from showing the previous group's image
        // while the new one loads.
        holder.ivGroupAvatar.setImageBitmap(null);
        holder.ivGroupAvatar.getLayoutParams().height = itemHeight;
        holder.ivGroupAvatar.getLayoutParams().width = itemWidth;
        holder.ivGroupAvatar.requestLayout();

        // An empty image string goes straight to the default icon with no request. Otherwise the
        // same icon shows while loading and on error.
        if (!item.getImage().isEmpty())
            Glide.with(context.getApplicationContext())
                    .load(item.getMediumImage())
                    .asBitmap()
                    .placeholder(R.drawable.ic_def_icon)
                    .error(R.drawable.ic_def_icon)
                    .into(holder.ivGroupAvatar);
        else
            holder.ivGroupAvatar.setImageResource(R.drawable.ic_def_icon);

        holder.tvGroupName.setText(item.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((Activity) context).startActivityForResult(
                        new Intent(context, GroupActivity.class).putExtra("bar", (Parcelable) items.get(position)), 55055);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 200);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
