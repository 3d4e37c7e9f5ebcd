/*
 * Renders PublicationFooter items, the only kind is() accepts, with the footer layout and a
 * PublicationFooterHolder. Unlike the publication cells it needs no adapter. On each bind it first
 * stretches the row across every column of a staggered grid, then hands the footer to the holder.
 */
package com.renlavio.android.mobile.bebar.adapter.cell;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.PublicationFooterHolder;
import com.renlavio.android.mobile.bebar.model.publication.PublicationFooter;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;

public class PublicationFooterCell implements VaryCellsAdapter.Cell{

    @Override
    public boolean is(Object item) {
        return item instanceof PublicationFooter;
    }

    @Override
    public int type() {
        return R.layout.item_publications_footer;
    }

    @Override
    public RecyclerView.ViewHolder holder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(type(), parent, false);
        return new PublicationFooterHolder(view);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, Object item) {

        try {
            // Fresh params replace whatever the inflater set: full width, height fitting the
            // content, and setFullSpan(true), so a StaggeredGridLayoutManager lays the footer
            // across all spans instead of in a single column.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        try {
            ((PublicationFooterHolder) holder).bind((PublicationFooter) item);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
