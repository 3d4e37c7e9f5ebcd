/*
 * Caches the views of a group row: avatar and action images, and text views for name, members,
 * category and friends. Each text view gets its typeface once, when the holder is created.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;

public class GroupHolder extends RecyclerView.ViewHolder {

    /**
     * Assigned the same view that the base constructor stores; within this class, this field hides
     * the base class's itemView.
     */
    public View itemView;
    public ImageView ivGroupAvatar, ivAction;
    public TextView tvCategory, tvFriends, tvGroupName, tvMembers;
    public HorizontalScrollView friends;


    public GroupHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
        tvGroupName.setTypeface(BeBarApp.semiboldTypeface);
        tvMembers = (TextView) itemView.findViewById(R.id.tvMembers);
        tvMembers.setTypeface(BeBarApp.regularTypeface);
        tvCategory = (TextView) itemView.findViewById(R.id.tvCategory);
        tvCategory.setTypeface(BeBarApp.regularTypeface);
        // tvFriends is bound to the view with id tvCity in the layout.
        tvFriends = (TextView) itemView.findViewById(R.id.tvCity);
        tvFriends.setTypeface(BeBarApp.regularTypeface);
        ivGroupAvatar = (ImageView) itemView.findViewById(R.id.ivGroupAvatar);
        ivAction = (ImageView) itemView.findViewById(R.id.ivAction);
    }
}
