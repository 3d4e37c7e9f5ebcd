/*
 * Shows followers in a ListView with a username search and a checkbox that sets the admin flag.
 * items is the full list from the caller; filtered is what the list displays, and it starts empty.
 * The filter or setFiltered must run before any row appears. Ticking a box changes the shared
 * Follower object, so getAdminFollowers sees the change through items whatever the current search.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.model.Follower;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

/**
 * <code>BaseAdapter</code> which displays list of <code>Follower</code>s.
 */

public class FollowersAdapter extends BaseAdapter implements Filterable {
    /**
     * The full list, the same object the caller passed in and getFollowers returns.
     */
    private ArrayList<Follower> items;
    /**
     * The rows on screen: all of items, a search subset, or whatever setFiltered supplied.
     */
    private ArrayList<Follower> filtered;
    private LayoutInflater inflater;
    private Context context;
    private ValueFilter valueFilter;
    private RequestManager glide;

    public FollowersAdapter(ArrayList<Follower> items, Context context) {
        this.items = items;
        this.context = context;

        // Empty at first, so getCount is 0 until a filter result or setFiltered fills it.
        filtered = new ArrayList<>();

        inflater = LayoutInflater.from(context);
        // One Glide request manager, tied to the context, is reused for every row.
        glide = Glide.with(context);
    }

    public ArrayList<Follower> getFollowers() {
        return items;
    }

    /**
     * Reads the full list, so admins hidden by the current search are still returned.
     */
    public ArrayList<Follower> getAdminFollowers() {
        ArrayList<Follower> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isAdmin()) {
                list.add(items.get(i));
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Object getItem(int i) {
        return filtered.get(i);
    }

    @Override
    public long getItemId(int i) {
        return filtered.get(i).getFollowerId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        // Rows are inflated once and their child views cached in a tag, then reused on later
        // calls.
        if (view == null) {
            view = inflater.inflate(R.layout.item_follower, viewGroup, false);
            holder = new Holder();

            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
            holder.cbMakeAdmin = (CheckBox) view.findViewById(R.id.cbMakeAdmin);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        final Follower follower = filtered.get(i);

        holder.tvName.setText(follower.getUsername());
        // The checkbox is set from the model on every bind, because a recycled row keeps its
        // previous state.
        holder.cbMakeAdmin.setChecked(follower.isAdmin());

        final Holder holder1 = holder;
        // The listener is replaced on each bind so it refers to the follower now shown in this
        // row.
        holder.cbMakeAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking the box writes the admin flag on the shown follower, which is the same
                // object as in items.
                follower.setAdmin(holder1.cbMakeAdmin.isChecked());
            }
        });

        glide.load(follower.getAvatar())
                .error(R.drawable.ic_def_icon)
                .dontAnimate()
                .into(holder.ivAvatar);

        return view;
    }

    @Override
    public Filter getFilter() {
        // A single filter instance is created on first use and returned afterwards.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    /**
     * Replaces the displayed list without notifying the view.
     */
    public void setFiltered(ArrayList<Follower> filtered) {
        this.filtered = filtered;
    }

    private class Holder {
        CheckBox cbMakeAdmin;
        TextView tvName;
        ImageView ivAvatar;
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // A query matches when it is a case-insensitive substring of the username, so "an"
            // matches "Joanna". A null or empty query returns items itself.
            if (charSequence != null && charSequence.length() > 0) {
                ArrayList<Follower> filt = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getUsername().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        // Matches are shared with items, so an admin flag ticked on a filtered
                        // row is kept.
                        Follower follower = items.get(i);
                        filt.add(follower);
                    }
                }
                results.count = filt.size();
                results.values = filt;
            } else {
                results.count = items.size();
                results.values = items;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Filter runs performFiltering on a worker thread and this method on the UI thread, so
            // the displayed list is swapped there before the redraw.
            filtered = (ArrayList<Follower>) filterResults.values;
            FollowersAdapter.this.notifyDataSetChanged();

        }
    }
}
