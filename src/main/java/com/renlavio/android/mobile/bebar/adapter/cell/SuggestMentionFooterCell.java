/*
 * Shows the placeholder Member whose id equals SuggestMentionFooterHolder.FOOTER at the end of a
 * mention suggestion list. It inflates the mention footer layout into a SuggestMentionFooterHolder
 * and binds the placeholder to it.
 */
package com.renlavio.android.mobile.bebar.adapter.cell;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.SuggestMentionFooterHolder;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;

public class SuggestMentionFooterCell implements VaryCellsAdapter.Cell {

    @Override
    public boolean is(Object item) {
        // Items that are not Members, including null since instanceof is false for it, are never
        // taken as the footer.
        if (item instanceof Member) {
            Member m = (Member) item;
            // the footer is a placeholder member with this id
            return m.getId() == SuggestMentionFooterHolder.FOOTER;
        }
        return false;
    }

    @Override
    public int type() {
        return R.layout.item_user_mention_footer;
    }

    @Override
    public RecyclerView.ViewHolder holder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(type(), parent, false);
        // The holder takes only the view; unlike the publication cells, no adapter is passed.
        return new SuggestMentionFooterHolder(view);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, Object item) {
        try {
            ((SuggestMentionFooterHolder) holder).bind((Member) item);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
