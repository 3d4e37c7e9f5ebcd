/*
 * Backs a list of locations with the list the caller passed in. addItems appends to that list and
 * redraws the view; each row is the platform's one-line text item showing the location's name, and
 * the location's id serves as the item id.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.model.Location;

import java.util.ArrayList;

/**
 * Lists countries, provinces or cities by name for SelectLocationDialog; pages are appended as
 * they arrive.
 */
public class LocationAdapter extends BaseAdapter {

    private ArrayList<Location> items;
    private LayoutInflater inflater;

    public LocationAdapter(ArrayList<Location> items, Context context) {
        // The list is stored by reference, not copied, so the caller and addItems change the same
        // list the rows are drawn from.
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void addItems(ArrayList<Location> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Location getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getItem(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A row is inflated only when there is no recycled view to reuse; a reused view just
            // has its text replaced.
            view = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return view;
    }
}
