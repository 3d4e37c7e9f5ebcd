package com.renlavio.android.mobile.bebar.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.CommentsAdapter;

/**
 * Row of the comments list: the commenter's avatar and name, the elapsed time and the text. The
 * adapter binds the data and the clicks.
 */
public class CommentHolder extends RecyclerView.ViewHolder {

    public ImageView ivAvatar;
    public TextView tvName;
    public TextView tvTime;
    public TextView tvMessage;

    public CommentHolder(View itemView, CommentsAdapter adapter) {
        super(itemView);
        ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);

        // Fonts are set once when the row is made. A recycled row keeps them, so binding never
        // sets them again.
        tvName.setTypeface(BeBarApp.semiboldTypeface);
        tvTime.setTypeface(BeBarApp.regularTypeface);
        tvMessage.setTypeface(BeBarApp.regularTypeface);
    }
}
