/*
 * Lets a list that mixes item kinds show Publication items in the feed layout. is() claims any
 * Publication, type() gives the layout id that holder() inflates, holder() builds a
 * PublicationFeedHolder tied to the owning FeedAdapter, and bind() hands each item to that holder.
 */
package com.renlavio.android.mobile.bebar.adapter.cell;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.FeedAdapter;
import com.renlavio.android.mobile.bebar.adapter.holders.PublicationFeedHolder;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;

public class FeedPublicationCell implements VaryCellsAdapter.Cell {

    private FeedAdapter adapter;

    /**
     * The adapter must be a FeedAdapter. With any other adapter the cast fails, only the trace is
     * printed, the field stays null, and every holder built afterwards receives that null.
     */
    public FeedPublicationCell(RecyclerView.Adapter adapter) {
        try {
            this.adapter = (FeedAdapter) adapter;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean is(Object item) {
        return item instanceof Publication;
    }

    @Override
    public int type() {
        return R.layout.item_publication_feed;
    }

    @Override
    public RecyclerView.ViewHolder holder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(type(), parent, false);
        return new PublicationFeedHolder(view, adapter);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, Object item) {
        try {
            ((PublicationFeedHolder) holder).bind((Publication) item);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
