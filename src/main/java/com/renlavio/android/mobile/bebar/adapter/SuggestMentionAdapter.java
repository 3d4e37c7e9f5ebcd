/*
 * Shows mention suggestions in a RecyclerView from two lists: the full set of members and the
 * filtered subset that is displayed, followed by a footer row that is always last. Typed text goes
 * through the Filter, which keeps members whose lowercase name starts with the text after removing
 * "@", and the result replaces the displayed list. The footer is a Member whose userId carries a
 * loading or not-loading state for its cell.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Filter;

import com.renlavio.android.mobile.bebar.adapter.cell.SuggestMentionCell;
import com.renlavio.android.mobile.bebar.adapter.cell.SuggestMentionFooterCell;
import com.renlavio.android.mobile.bebar.adapter.holders.SuggestMentionFooterHolder;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;

import java.util.ArrayList;
import java.util.List;

public class SuggestMentionAdapter extends VaryCellsAdapter {

    /**
     * Rows currently displayed, replaced by each filter result.
     */
    private List<Member> items;
    /**
     * Source list the filter searches.
     */
    private List<Member> fullItems;
    public Context context;
    private Member footer;
    private ItemFilter mFilter = new ItemFilter();

    public SuggestMentionAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        fullItems = new ArrayList<>();
        // The footer is built from SuggestMentionFooterHolder constants; setFooterLoading later
        // changes only its userId.
        footer = new Member(SuggestMentionFooterHolder.FOOTER, SuggestMentionFooterHolder.NOT_LOADING, "", "");
        cellSelector.addCell(new SuggestMentionCell());
        cellSelector.addCell(new SuggestMentionFooterCell());
    }

    public void setItems(List<Member> items) {
        // Only the source list is replaced, by the caller's own list object, and the displayed
        // rows stay the same until the next filter result or clearItems.
        fullItems = items;
        notifyDataSetChanged();
    }

    public void addItems(List<Member> newItems) {
        // New members are added to both lists whatever the current filter text, so they show even
        // if they do not match it.
        fullItems.addAll(newItems);
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setFooterLoading(boolean isLoading) {
        if (footer != null) {
            footer.setUserId(isLoading ? SuggestMentionFooterHolder.LOADING : SuggestMentionFooterHolder.NOT_LOADING);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return cellSelector.getCell(getItem(position)).type();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return cellSelector.getCell(viewType).holder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        cellSelector.getCell(getItem(position)).bind(holder, getItem(position));
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still shows the footer.
        return items.size() + 1;
    }

    public Member getItem(int pos) {
        // Any position at or past the end of the displayed list returns the footer.
        return pos < items.size() ? items.get(pos) : footer;
    }

    public void clearItems() {
        // Only the displayed rows are emptied; the source list is kept, so the next filter result
        // fills the list again.
        items.clear();
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {

        private String searchFilter;

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // "@Jo" becomes "jo" and matches "John" and "joan" but not "Mojo"; empty text matches
            // every member because every string starts with "".
            searchFilter = charSequence.toString().toLowerCase().replaceAll("@", "");
            FilterResults results = new FilterResults();
            final List<Member> list = fullItems;

            final int count = list.size();
            final ArrayList<Member> nlist = new ArrayList<>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getName().toLowerCase();
                if (filterableString.startsWith(searchFilter)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Called on the main thread with the list built in performFiltering, which becomes the
            // displayed list.
            items = (List<Member>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
