/*
 * Caches the views of one member row: the avatar, online dot and current-user marker, and text
 * views for name, status and admin label. Their typefaces are set once, so recycled rows keep them
 * across binds.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;

public class MemberHolder extends RecyclerView.ViewHolder {

    public ImageView ivUserAvatar, ivDotOnline, ivCurrUser;
    public TextView tvUserName, tvStatus, tvAdmin;
    public View root;


    public MemberHolder(View itemView) {
        super(itemView);
        // The avatar field is bound to the layout's ivNoteIcon id, not to an id named after the
        // field.
        ivUserAvatar = (ImageView) itemView.findViewById(R.id.ivNoteIcon);
        ivCurrUser = (ImageView) itemView.findViewById(R.id.ivCurrUser);
        tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
        tvUserName.setTypeface(BeBarApp.semiboldTypeface);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        tvStatus.setTypeface(BeBarApp.regularTypeface);
        ivDotOnline = (ImageView) itemView.findViewById(R.id.ivDotOnline);
        tvAdmin = (TextView) itemView.findViewById(R.id.tvAdmin);
        tvAdmin.setTypeface(BeBarApp.regularTypeface);
        root = itemView;
    }
}
