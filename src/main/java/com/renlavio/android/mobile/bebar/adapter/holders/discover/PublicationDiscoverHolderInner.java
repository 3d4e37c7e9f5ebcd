package com.renlavio.android.mobile.bebar.adapter.holders.discover;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;

/**
 * Card for one publication in the horizontal Discover list: its preview image and text.
 */
public class PublicationDiscoverHolderInner extends RecyclerView.ViewHolder {

    public ImageView ivPreview;
    public TextView tvTitle;

    public PublicationDiscoverHolderInner(View itemView) {
        super(itemView);
        // The uncast findViewById relies on its generic form, which View has from API level 26.
        ivPreview = itemView.findViewById(R.id.ivPreview);
        tvTitle = itemView.findViewById(R.id.tvTitle);
    }
}
