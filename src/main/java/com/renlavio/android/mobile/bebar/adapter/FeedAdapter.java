/*
 * Drives a feed list that mixes Publication rows with one PublicationFooter row in a single Item
 * list. The inherited cellSelector does all the per-row work: it picks a cell for each item, and
 * that cell supplies the view type, creates the holder and binds it. Two cells are registered in
 * the constructor. addFooter and removeFooter keep at most one footer in the list. updateItemBar
 * and updateItemsBar refresh the group on each matching publication, or drop the publication when
 * that group is no longer followed. getItems returns only the publications.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.adapter.cell.FeedPublicationCell;
import com.renlavio.android.mobile.bebar.adapter.cell.PublicationFooterCell;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.model.publication.PublicationFooter;
import com.renlavio.android.mobile.bebar.utils.AsyncFinishedListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>RecyclerView.Adapter</code> for displaying list of <code>FeedPublication</code>.
 */

public class FeedAdapter extends VaryCellsAdapter {
    /**
     * Used to help with pagination.
     */
    public int contentPage;

    /**
     * Holds publications plus, while shown, the footer.
     */
    private List<Item> items;
    /**
     * Created once on the first addFooter and reused, so indexOf can find it again.
     */
    private PublicationFooter footer;

    public Context context;

    /**
     * <code>true</code> if feed contains all publications (from all <code>Group</code>s),
     * <code>false</code> otherwise.
     */
    private boolean isGlobalFeed;

    /**
     * <code>true</code> if feed should display <code>Group</code> name, <code>false</code> otherwise.
     */
    private boolean shouldShowGroup;

    /**
     * Type of the <code>Group</code> displayed.
     *
     * @see Group
     */
    private int type;

    public FeedAdapter(Context context, boolean showGroup, int groupType) {
        this.context = context;
        items = new ArrayList<>();
        this.shouldShowGroup = showGroup;
        this.type = groupType;

        // Both cells are registered here, before any view type is asked for. The publication cell
        // is given this adapter.
        cellSelector.addCell(new FeedPublicationCell(this));
        cellSelector.addCell(new PublicationFooterCell());
    }

    public int getGroupType() {
        return this.type;
    }

    public boolean getShouldShowGroup() {
        return shouldShowGroup;
    }

    public void addItems(List<Item> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // A null list is ignored and nothing is reported to the view.
        if (items != null) {
            this.items.addAll(items);
            // After appending n items to a list that held k, this names positions k to k+n-1 as
            // inserted.
            notifyItemRangeInserted(this.items.size() - items.size(), items.size());
        }
    }

    /**
     * Java picks this overload when the argument's static type is ArrayList<Publication>, and the
     * other one for List<Item>.
     */
    public void addItems(ArrayList<Publication> items) {
        this.items.addAll(items);
        // Names every appended position from the first: 10 items plus 5 gives 10 to 14.
        notifyItemRangeInserted(this.items.size() - items.size(), items.size());
    }

    public void updateItemBar(Group bar) {
        // The loop runs backwards so removing index i leaves the indices still to visit unchanged.
        // With five items, removing index 3 leaves 0 to 2 where they were.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof Publication) {
                Publication item = (Publication) items.get(i);
                // Matching is by group id. A followed group replaces the publication's group
                // object; an unfollowed one removes the publication.
                if (item.getBar().getId() == bar.getId()) {
                    if (bar.isFollowed()) {
                        item.setBar(bar);
                    } else {
                        items.remove(i);
                    }
                }
            }
        }
        // A full refresh is used because removals can happen at scattered positions.
        notifyDataSetChanged();
    }

    public void updateItemsBar(final List<Group> bars, final AsyncFinishedListener finishListener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // No work is done off the main thread; the task only moves the update into
                // onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The list is changed here on the main thread, so it is never changed while the
                // view reads or binds it.
                for (Group updated : bars) {
                    // A publication removed while handling one group is no longer visited for the
                    // groups that follow.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i) instanceof Publication) {
                            Publication item = (Publication) items.get(i);
                            if (item.getBar().getId() == updated.getId()) {
                                if (updated.isFollowed()) {
                                    item.setBar(updated);
                                } else {
                                    items.remove(i);
                                }
                            }
                        }
                    }
                }
                // The listener runs only after the list has changed and the view has been told.
                notifyDataSetChanged();
                if (finishListener != null) {
                    finishListener.taskFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the contents; the footer field keeps its object, so a later addFooter reuses it.
     */
    public void setItems(List<Item> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without telling the view; a redraw comes only from a later call that
     * notifies.
     */
    public void clear() {
        items.clear();
    }

    public void addFooter() {
        // Any footer already present is removed first, so the list never holds two.
        removeFooter();
        if (footer == null) {
            footer = new PublicationFooter(0L);
        }
        items.add(footer);
        // The footer is always the last item, so its position is size minus one.
        notifyItemInserted(items.size() - 1);
    }

    public void removeFooter() {
        if (footer != null) {
            // A removal is reported only when the footer was in the list, at the index it had.
            int index = items.indexOf(footer);
            if (index >= 0) {
                items.remove(index);
                notifyItemRemoved(index);
            }
        }
    }

    public List<Publication> getItems() {
        // A new list is built on each call, leaving the footer out and logging each publication's
        // message resource.
        List<Publication> pubs = new ArrayList<>();
        for (Item item : items) {
            if (item instanceof Publication) {
                Utils.log("Type", "" + ((Publication) item).getMessage().getResource());
                pubs.add(((Publication) item));
            }
        }
        return pubs;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is whatever type the cell chosen for this item reports.
        return cellSelector.getCell(items.get(position)).type();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type from getItemViewType is mapped back to the same cell to create the holder.
        return cellSelector.getCell(viewType).holder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        cellSelector.getCell(items.get(position)).bind(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onPause() {

    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its item's own id, the footer included.
        return items.get(position).getId();
    }

    public boolean isGlobalFeed() {
        return isGlobalFeed;
    }

    public void setGlobalFeed(boolean isGlobal) {
        this.isGlobalFeed = isGlobal;
    }
}
