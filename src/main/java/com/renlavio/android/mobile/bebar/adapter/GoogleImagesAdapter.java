/*
 * Shows ImageItem entries in a RecyclerView, keeping a reference to the caller's list, not a copy.
 * GoogleImageHolder does the binding per row and is also told each time its row attaches to the
 * window.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.GoogleImageHolder;
import com.renlavio.android.mobile.bebar.model.media.ImageItem;

import java.util.List;

public class GoogleImagesAdapter extends RecyclerView.Adapter<GoogleImageHolder> {
    private Context context;
    private List<ImageItem> items;

    public GoogleImagesAdapter(Context context, List<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onViewAttachedToWindow(GoogleImageHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttachedToWindow();
    }

    @Override
    public GoogleImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the item layout's root layout attributes aren't resolved
        // against the RecyclerView; the RecyclerView then gives the row default layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_google, null);
        GoogleImageHolder holder = new GoogleImageHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(GoogleImageHolder holder, int i) {
        holder.onBind(getItem(i));
    }

    /**
     * Used by onBindViewHolder; indexes directly into the shared list.
     */
    public ImageItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getItemCount() { return items.size(); }
}
