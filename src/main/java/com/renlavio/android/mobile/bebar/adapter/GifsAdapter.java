/*
 * Shows GifItem entries in a RecyclerView and hands binding and window-attach events to GifHolder.
 * The list passed in is kept by reference, not copied. So changes the caller makes show up once
 * the adapter is notified.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.GifHolder;
import com.renlavio.android.mobile.bebar.model.media.GifItem;

import java.util.List;

public class GifsAdapter extends RecyclerView.Adapter<GifHolder> {
    private Context context;
    private List<GifItem> items;

    public GifsAdapter(Context context, List<GifItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onViewAttachedToWindow(GifHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttachedToWindow();
    }

    @Override
    public GifHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gif, parent, false);
        // The holder also gets the context, unlike the list rows' own views.
        GifHolder holder = new GifHolder(view, context);
        return holder;
    }

    @Override
    public void onBindViewHolder(GifHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    /**
     * Reads straight from the caller's list, so an out-of-range position throws.
     */
    public GifItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() { return items.size(); }
}
