/*
 * Shows ordinary Member entries of a mention suggestion list with the user mention layout and a
 * SuggestMentionHolder. It is paired with SuggestMentionFooterCell, whose is() applies the
 * opposite id test, so every Member is claimed by exactly one of the two cells.
 */
package com.renlavio.android.mobile.bebar.adapter.cell;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.SuggestMentionFooterHolder;
import com.renlavio.android.mobile.bebar.adapter.holders.SuggestMentionHolder;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;

public class SuggestMentionCell implements VaryCellsAdapter.Cell {

    @Override
    public boolean is(Object item) {
        if (item instanceof Member) {
            Member m = (Member) item;
            // members with this id are the footer placeholder
            return m.getId() != SuggestMentionFooterHolder.FOOTER;
        }
        return false;
    }

    @Override
    public int type() {
        return R.layout.item_user_mention;
    }

    @Override
    public RecyclerView.ViewHolder holder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(type(), parent, false);
        return new SuggestMentionHolder(view);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, Object item) {
        // If the holder or the item has another type, the cast fails and only the stack trace is
        // printed. The holder's bind is never reached, so the row keeps what it showed before.
        try {
            ((SuggestMentionHolder) holder).bind((Member) item);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
