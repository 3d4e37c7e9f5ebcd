/*
 * Shows images in a RecyclerView from strings that are handed to Glide. addItems appends them in
 * batches, and clear empties the list. A row's image becomes clickable only after Glide reports a
 * successful load. A tap then passes the row's string to the context, which must implement
 * ImageSelectedListener.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.ImageHolder;
import com.renlavio.android.mobile.bebar.model.ImageSelectedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<ImageHolder> {
    private Context context;
    private List<String> items;

    public GalleryAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    public void addItems(List<String> _items) {
        // The new items go on the end, so existing positions stay valid.
        items.addAll(_items);
        // Reports every appended item, starting at the old end.
        notifyItemRangeInserted(items.size() - _items.size(), _items.size());
    }

    public void clear() {
        // The full refresh is sent even when the list was already empty.
        if (items.size() > 0) {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
        ImageHolder imageHolder = new ImageHolder(view);
        return imageHolder;
    }

    @Override
    public void onBindViewHolder(final ImageHolder holder, int position) {
        final String item = items.get(position);
        // A new listener is built on every bind and captures this row's holder and string.
        Glide.with(context).load(item).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure itself and show the error
                // drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // The click listener is attached only once the image has loaded.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageSelectedListener)context).imageSelected(item);
                    }
                });
                // Returning false lets Glide still put the loaded drawable into the view.
                return false;
            }
        }).error(R.drawable.ic_def_icon).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
