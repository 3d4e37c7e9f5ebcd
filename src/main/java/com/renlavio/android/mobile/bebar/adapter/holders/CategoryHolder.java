/*
 * Holds the views of one category row for CategoriesAdapter: a root, a border view, and text views
 * for the category name and its groups count, with typefaces set once at construction.
 */
package com.renlavio.android.mobile.bebar.adapter.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.CategoriesAdapter;

public class CategoryHolder extends RecyclerView.ViewHolder {

    public View root;
    public View border;
    public TextView tvCategoryName;
    public TextView tvGroupsCount;
    //Adapter in which the holder works
    private CategoriesAdapter adapter;


    /**
     * Each id looked up here must exist in the inflated layout; for the two text views a missing
     * id fails at once, when the typeface is set.
     */
    public CategoryHolder(View itemView, CategoriesAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        root = itemView.findViewById(R.id.root);
        border = itemView.findViewById(R.id.border);
        tvCategoryName = (TextView) itemView.findViewById(R.id.tvCategoryName);
        tvCategoryName.setTypeface(BeBarApp.boldTypeface);
        tvGroupsCount = (TextView) itemView.findViewById(R.id.tvGroupsCount);
        tvGroupsCount.setTypeface(BeBarApp.regularTypeface);
    }
}
