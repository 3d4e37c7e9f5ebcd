/*
 * Caches the child views of a group row that shows a plus image, so an adapter can fill them
 * without repeated lookups; both text views get BeBarApp.semiboldTypeface once, when the holder is
 * created.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;

public class AddGroupHolder extends RecyclerView.ViewHolder {

    public View itemRoot;
    public ImageView ivPlus, ivMask;
    public TextView tvGroupName, tvBadge;


    public AddGroupHolder(View itemView) {
        super(itemView);
        itemRoot = itemView;

        // The plus image is the view with id ivGroupAvatar.
        ivPlus = (ImageView) itemView.findViewById(R.id.ivGroupAvatar);
        ivMask = (ImageView) itemView.findViewById(R.id.ivMask);
        // The mask is hidden once per created holder, not on each bind.
        ivMask.setVisibility(View.INVISIBLE);
        tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
        tvGroupName.setTypeface(BeBarApp.semiboldTypeface);
        tvBadge = (TextView) itemView.findViewById(R.id.tvBadge);
        tvBadge.setTypeface(BeBarApp.semiboldTypeface);
    }
}
