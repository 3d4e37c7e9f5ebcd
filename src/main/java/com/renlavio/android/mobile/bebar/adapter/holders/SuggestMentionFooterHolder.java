/*
 * Binds the footer row of a mention suggestion list. The footer is a placeholder Member, and its
 * user id switches it between a disabled row with a spinner and loading text, and an enabled row
 * offering more users.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.Member;

public class SuggestMentionFooterHolder extends RecyclerView.ViewHolder {

    /**
     * These are sentinel values. FOOTER is the Member.getId of the placeholder member that stands
     * for the footer instead of a real user; LOADING or NOT_LOADING is its Member.getUserId.
     */
    public static final int LOADING = -16_777_171;
    public static final int FOOTER = -16_722_161;
    public static final int NOT_LOADING = -16_722_175;

    private ProgressBar pb;
    private TextView tvMessage;
    private Context context;

    public SuggestMentionFooterHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();

        pb = (ProgressBar) itemView.findViewById(R.id.pb);

        tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
        tvMessage.setTypeface(BeBarApp.regularTypeface);
    }

    /**
     * Only LOADING shows the loading state. NOT_LOADING and any other user id fall into the
     * enabled state, with the spinner made invisible so it keeps its space.
     */
    public void bind(Member item) {
        if (item.getUserId() == LOADING) {
            itemView.setEnabled(false);
            pb.setVisibility(View.VISIBLE);
            tvMessage.setText(context.getString(R.string.loading));
        }
        else {
            itemView.setEnabled(true);
            pb.setVisibility(View.INVISIBLE);
            tvMessage.setText(context.getString(R.string.more_users));
        }
    }
}
