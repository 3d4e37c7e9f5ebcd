/*
 * Binds one mention suggestion row from a Member: the 100 thumb is shown as the avatar, with a
 * default icon when the member has no avatar or the load fails, and the name is set in a semibold
 * typeface.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.Member;
import com.bumptech.glide.Glide;

public class SuggestMentionHolder extends RecyclerView.ViewHolder {

    private ImageView ivUserAvatar;
    private TextView tvUserName;
    private Context context;

    public SuggestMentionHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        ivUserAvatar = (ImageView) itemView.findViewById(R.id.ivNoteIcon);
        tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
        tvUserName.setTypeface(BeBarApp.semiboldTypeface);
    }

    public void bind(Member item) {
        // The avatar is reset first so that a recycled row never keeps the previous member's image
        // while the new one loads.
        ivUserAvatar.setImageResource(R.drawable.ic_def_icon);

        // A null item keeps the default icon and leaves the name text unchanged.
        if (item != null) {
            // A null or empty avatar skips loading; otherwise the 100 thumb is loaded, with the
            // default icon on error.
            if (item.getAvatar() != null && !item.getAvatar().isEmpty()) {
                Glide.with(context).load(item.getThumb_100())
                        .error(R.drawable.ic_def_icon)
                        .into(ivUserAvatar);
            }
            else
                ivUserAvatar.setImageResource(R.drawable.ic_def_icon);

            tvUserName.setText(item.getName());
        }
    }
}
