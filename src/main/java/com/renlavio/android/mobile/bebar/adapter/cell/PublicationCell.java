/*
 * Shows Publication items in the plain publication layout for a list that mixes item kinds. It
 * accepts any Publication, inflates item_publication into a PublicationHolder linked to the owning
 * PublicationsAdapter, and passes each item to that holder on bind.
 */
package com.renlavio.android.mobile.bebar.adapter.cell;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.PublicationsAdapter;
import com.renlavio.android.mobile.bebar.adapter.holders.PublicationHolder;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;

public class PublicationCell implements VaryCellsAdapter.Cell {

    private PublicationsAdapter adapter;

    /**
     * Only a PublicationsAdapter is kept. Any other adapter type fails the cast, the trace is
     * printed and the field is left null for every holder this cell creates.
     */
    public PublicationCell(RecyclerView.Adapter adapter) {
        try {
            this.adapter = (PublicationsAdapter) adapter;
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
        return R.layout.item_publication;
    }

    @Override
    public RecyclerView.ViewHolder holder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with attachToRoot false returns the view unattached, and RecyclerView adds it
        // to the parent itself.
        View view = inflater.inflate(type(), parent, false);
        return new PublicationHolder(view, adapter);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, Object item) {
        try {
            ((PublicationHolder) holder).bind((Publication) item);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
