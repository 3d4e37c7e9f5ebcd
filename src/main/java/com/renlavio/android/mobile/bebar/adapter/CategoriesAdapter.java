/*
 * Shows categories as colored tiles that can be toggled selected. Selection is stored on the
 * Category objects themselves. A click flips it, and in single mode also clears the previously
 * clicked tile. After each change the ItemsSelectedListener hears whether every category is now
 * selected. Group counts are fetched lazily: binding a category whose count is negative starts a
 * request, and the reply stores the parsed count and rebinds that tile.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.CategoryHolder;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Category;
import com.renlavio.android.mobile.bebar.model.ItemsSelectedListener;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoryHolder> {

    /**
     * Position of the last clicked tile, or -1 before any click; getSelectedItem reads it, and
     * single mode uses it to clear the previous pick.
     */
    private int prevSelected = -1;
    private ItemsSelectedListener itemsSelectedListener;
    /**
     * Public and set directly by the owner; when true, each click first clears the tile clicked
     * before it.
     */
    public boolean isSingleMode;

    private Context context;
    private List<Category> items;

    public CategoriesAdapter(Context context, List<Category> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemsSelectedListener(ItemsSelectedListener listener) {
        itemsSelectedListener = listener;
    }

    /**
     * Returns the last category whose name equals the given one, or null if none match; with
     * duplicate names the later one wins.
     */
    public Category getCategoryByName(String name) {
        Category res = null;
        for (Category category : items) {
            if (category.getName().equals(name)) {
                res = category;
            }
        }
        return res;
    }

    /**
     * Clears every tile and reports false to the listener, which must already be set.
     */
    public void unselectAll() {
        for (Category category : items) {
            category.setSelected(false);
        }
        notifyDataSetChanged();
        notifyItemsSelectedListener(false);
    }

    private void click(int position) {
        // Ignores out-of-range positions, including the -1 that getAdapterPosition returns for a
        // tile no longer bound.
        if (position >= 0 && position <= items.size() - 1) {
            // In single mode the previous tile is cleared before the toggle. Clicking the same
            // tile twice first sets it false, then toggles it back to true, so a second click
            // never deselects it.
            if (isSingleMode && prevSelected != -1) {
                items.get(prevSelected).setSelected(false);
                notifyItemChanged(prevSelected);
            }
            items.get(position).setSelected(!items.get(position).isSelected());
            notifyItemChanged(position);
            // Recorded even when the click deselected, so getSelectedItem returns the last clicked
            // category, selected or not.
            prevSelected = position;
            notifyItemsSelectedListener(isAllSelected());
        }
    }

    private void notifyItemsSelectedListener(boolean allSelected) {
        // Expects setItemsSelectedListener to have been called first.
        itemsSelectedListener.onSelectionChanged(allSelected);
    }

    public Category getSelectedItem() {
        return items.get(prevSelected);
    }

    /**
     * Stops at the first unselected category; an empty list counts as all selected.
     */
    private boolean isAllSelected() {
        boolean res = true;
        for (Category category : items) {
            if (!category.isSelected()) {
                res = false;
                break;
            }
        }
        return res;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout_ attributes on the XML root are not applied.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_category, null);
        return new CategoryHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(final CategoryHolder holder, final int position) {
        Category item = items.get(position);
        holder.root.setBackgroundColor(item.getColor());
        holder.tvCategoryName.setText(item.getName());
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound one, so the right tile
                // toggles even after the list shifts.
                click(holder.getAdapterPosition());
            }
        });
        // Starts a count request for this tile when its count is still unknown.
        countGroups(position);
        // Zero shows blank text, like an unknown count. A count of 3 goes through the plurals
        // resource with 3 as both the quantity and the format argument.
        if (item.getCount() > 0) {
            holder.tvGroupsCount.setText(context.getResources()
                    .getQuantityString(R.plurals.groups, item.getCount(), item.getCount()));
        } else {
            holder.tvGroupsCount.setText("");
        }
        // Selected tiles get a white border and a check icon on the right of the name. Unselected
        // ones clear both, which recycled holders need.
        if (item.isSelected()) {
            holder.border.setBackgroundResource(R.drawable.white_border);
            holder.tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_check_white, 0);
        } else {
            holder.border.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.transparent));
            holder.tvCategoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // A negative count means the number of groups has not been fetched yet.
    private void countGroups(final int pos) {
        if (items.get(pos).getCount() < 0) {
            // The reply writes to the item at the position captured at bind time, then rebinds
            // that tile so its count text appears.
            HttpClient.getInstance(context).getGroupsByCategory(items.get(pos).getId(), new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A null body leaves the count negative, so the next bind of this tile asks
                    // again.
                    if (responseBody != null) {
                        String response = new String(responseBody);
                        Utils.log("TOTAL", response);
                        items.get(pos).setCount(JsonParser.countGroups(response));
                        notifyItemChanged(pos);
                    }
                }

                // Failures are ignored; the count stays negative and is requested again on a later
                // bind.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }
    }
}
