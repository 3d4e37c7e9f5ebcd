package com.renlavio.android.mobile.bebar.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.publication.PublicationFooter;

/**
 * The "loading more" row at the end of a publications list; the adapter adds it while the next
 * page loads and removes it afterwards.
 */
public class PublicationFooterHolder extends RecyclerView.ViewHolder {

    private ProgressBar pb;

    public PublicationFooterHolder(View itemView) {
        super(itemView);
        pb = (ProgressBar) itemView.findViewById(R.id.pb);
    }

    public void bind(PublicationFooter item) {
        // The footer item carries no data. Binding only makes sure the spinner shows, even on a
        // reused row.
        pb.setVisibility(View.VISIBLE);
    }
}
