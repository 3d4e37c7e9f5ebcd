/*
 * Caches the views of a group row: name and badge text, circular avatar and mask images, and a
 * mute icon, with typefaces applied once at creation.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyGroupHolder extends RecyclerView.ViewHolder {

    public View itemRoot;
    public TextView tvGroupName, tvBadge;
    public CircleImageView ivGroupAvatar, ivMask;
    public ImageView ivMute;


    public MyGroupHolder(View itemView) {
        super(itemView);
        itemRoot = itemView;
        tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
        tvGroupName.setTypeface(BeBarApp.regularTypeface);
        // These casts require the layout to use CircleImageView for ivGroupAvatar and ivMask; any
        // other view type there throws ClassCastException here.
        ivGroupAvatar = (CircleImageView) itemView.findViewById(R.id.ivGroupAvatar);
        ivMute = (ImageView) itemView.findViewById(R.id.ivMute);
        ivMask = (CircleImageView) itemView.findViewById(R.id.ivMask);
        tvBadge = (TextView) itemView.findViewById(R.id.tvBadge);
        tvBadge.setTypeface(BeBarApp.semiboldTypeface);
    }
}
