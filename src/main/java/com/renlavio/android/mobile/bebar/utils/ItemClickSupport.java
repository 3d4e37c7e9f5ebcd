package com.renlavio.android.mobile.bebar.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Click listener for the items of a RecyclerView: every attached item view gets a debounced
 * listener that reports the item's adapter position.
 */
public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemSafeClickListener onItemClickListener;

    /**
     * One listener serves every row, so the one-second debounce covers the whole list. A click on
     * another row within that second is ignored.
     */
    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            // Clicks that come before setOnItemClickListener are dropped.
            if (onItemClickListener == null)
                return;
            int position = recyclerView.getChildAdapterPosition(v);
            // NO_POSITION comes back while the row is being removed or the data has changed since
            // layout. The click is dropped.
            if (position != RecyclerView.NO_POSITION)
                onItemClickListener.onItemSafeClick(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach, so new and recycled rows both get it. It replaces any click
                // listener already set on the item view.
                view.setOnClickListener(clickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemSafeClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemSafeClickListener {
        void onItemSafeClick(RecyclerView recyclerView, int position, View v);
    }
}
