/*
 * Feeds a RecyclerView a mixed list of items (publications plus an optional trailing footer) by
 * handing view type, holder creation and binding to the cells registered on the inherited
 * cellSelector. Items come in through setItems (replace), addItems (append) and addFreshItem
 * (prepend), and leave through removePublication, which searches off the main thread and removes
 * on it. The adapter also tracks one playing WebView video and one running GIF through public
 * fields, and stops them when checkVisibility finds them scrolled away or onPause is called.
 * Deleted pins are removed only if setInProfile(true) ran before setMenuHelper.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.cell.PublicationCell;
import com.renlavio.android.mobile.bebar.adapter.cell.PublicationFooterCell;
import com.renlavio.android.mobile.bebar.adapter.holders.PublicationHolder;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.model.publication.PublicationFooter;
import com.renlavio.android.mobile.bebar.utils.MenuHelper;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.VaryCellsAdapter;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.util.ArrayList;
import java.util.List;

public class PublicationsAdapter extends VaryCellsAdapter implements MenuHelper.ActionResultListener {

    public int contentPage;
    public int type;
    public boolean shouldShowGroup;
    public MenuHelper menuHelper;
    private List<Item> items;
    public Context context;
    public WebView webView;
    public String currentVideo;

    public SafeClickListener clickListenerHolder;
    public GifDrawable gifResource;
    public ImageView gifHolder;

    private PublicationFooter footer;

    private boolean isInProfile;


    /**
     * Cells are registered in this order, and PublicationCell receives this adapter so it can
     * reach its public fields; the selector later picks a cell per item for both the view type and
     * the binding.
     */
    public PublicationsAdapter(Context context, boolean shouldShowGroup, int group_type) {
        this.context = context;
        this.shouldShowGroup = shouldShowGroup;
        this.type = group_type;
        items = new ArrayList<>();

        cellSelector.addCell(new PublicationCell(this));
        cellSelector.addCell(new PublicationFooterCell());
    }

    public int getGroupType() {
        return type;
    }

    public boolean getShouldShowGroup() {
        return shouldShowGroup;
    }

    // for inserting old pubs
    public void addItems(ArrayList<Publication> newItems) {
        items.addAll(newItems);
        // The inserted range starts at the old size: with 10 items and 5 new ones, positions 10 to
        // 14 are reported.
        notifyItemRangeInserted(items.size() - newItems.size(), newItems.size());
    }

    // for setting the root pubs
    public void setItems(List<Item> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    // to add new pubs to the root
    public void addFreshItem(Publication newItem) {
        if (items != null && newItem != null) {
            if (items.size() > 0 && items.get(0) != null) {
                // Only the first item's id is compared, so a repeated delivery of the newest
                // publication is not shown twice, while a duplicate further down is not detected.
                if (items.get(0).getId() != newItem.getId()) {
                    items.add(0, newItem);
                    notifyItemInserted(0);
                }
            } else {
                // With an empty list or a null first entry there is nothing to compare against, so
                // the item is inserted directly.
                items.add(0, newItem);
                notifyItemInserted(0);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void removePublication(final long pinId) {
        // Removal without a callback, used when a delete result arrives from the menu helper.
        removePublication(pinId, null);
    }

    // looks up the pin in the background, then removes it and reports the remaining count
    @SuppressLint("StaticFieldLeak")
    public void removePublication(final long pinId, final Handler.Callback callback) {
        // The live items list is passed as the task parameter; the background step only finds the
        // index after a 500 ms pause, and the list itself is changed only in onPostExecute on the
        // main thread.
        new AsyncTask<List, Void, Integer>() {
            @Override
            protected Integer doInBackground(List... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                List<Item> items = params[0];

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof Publication && items.get(i).getId() == pinId) {
                        return i;
                    }
                }
                // No publication with that id: nothing is removed and the callback is not invoked.
                return null;
            }

            @Override
            protected void onPostExecute(Integer position) {
                super.onPostExecute(position);

                // The index is checked against the current size because the list can shrink while
                // the search is running.
                if (position != null && position <= PublicationsAdapter.this.items.size() - 1) {
                    PublicationsAdapter.this.items.remove(position.intValue());
                    PublicationsAdapter.this.notifyDataSetChanged();

                    if (callback != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        // The count is taken after removal and includes the footer if it is in the
                        // list.
                        bundle.putInt("itemsCount", PublicationsAdapter.this.items.size());
                        msg.setData(bundle);
                        callback.handleMessage(msg);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);
    }

    public void updateSenders(User sender) {
        for (Object pub : items) {
            // Every publication whose sender has the same id gets the new sender object, then all
            // rows are rebound.
            if (pub instanceof Publication && ((Publication)pub).getSender().getId() == sender.getId()) {
                ((Publication) pub).setSender(sender);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
    }

    public void addFooter() {
        // Removing first keeps a single footer, always at the end; the same footer instance is
        // reused on later calls.
        removeFooter();
        if (footer == null) {
            footer = new PublicationFooter(0);
        }
        items.add(footer);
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

    public void setContentPage(int contentPage) {
        this.contentPage = contentPage;
    }

    public int getContentPage() {
        return contentPage;
    }

    public List<Publication> getItems() {
        // Builds a new list with only the publications, so the footer is dropped and changes to
        // the result do not touch the adapter.
        List<Publication> pubs = new ArrayList<>();
        for (Item item: items) {
            if (item instanceof Publication) {
                Utils.log("Type", ((Publication)item).getMessage().getResource() + "");
                pubs.add((Publication) item);
            }
        }
        return pubs;
    }

    @Override
    public int getItemViewType(int position) {
        // The item decides the cell, and the cell's type() becomes the view type that
        // onCreateViewHolder maps back to a cell.
        return cellSelector.getCell(items.get(position)).type();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return cellSelector.getCell(viewType).holder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        cellSelector.getCell(items.get(position)).bind(holder, items.get(position));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only PublicationHolder instances are reset; for the footer holder the cast throws and is
        // caught, and recycling continues.
        try {
            PublicationHolder h = (PublicationHolder) holder;
            resetView(h);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
        super.onViewRecycled(holder);
    }

    private void resetView(PublicationHolder holder) {
        // Clears images and hides the type badge and GIF view so a recycled row shows nothing of
        // its previous publication before rebinding.
        holder.ivType.setVisibility(View.GONE);
        holder.ivThumb.setImageBitmap(null);
        holder.ivUserAvatar.setImageBitmap(null);
        holder.gifView.setVisibility(View.GONE);
    }

    /**
     * @description stop the video and free the resources
     */
    public void stopVideo() {
        if (webView != null) {
            webView.setVisibility(View.GONE);
            // Loading a blank page ends playback; clearing the field afterwards makes
            // checkVisibility and onPause skip the video until a new one is set.
            webView.loadUrl("about:blank");
            Utils.freeAudioFocus(context);
            webView = null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void checkVisibility(RecyclerView recyclerView) {
        // Only a WebView with a real page loaded is checked; getLocalVisibleRect returns false
        // when no part of it lies inside the list, and then the video is stopped.
        if (webView != null && webView.getUrl() != null && !webView.getUrl().equals("about:blank")) {
            Rect scrollBounds = new Rect();
            recyclerView.getHitRect(scrollBounds);
            if (!webView.getLocalVisibleRect(scrollBounds))
                stopVideo();
        }
        // The GIF is checked the same way, but only while its drawable is running.
        if (gifResource != null && gifResource.isRunning()) {
            Rect scrollBounds = new Rect();
            recyclerView.getHitRect(scrollBounds);
            if (!gifHolder.getLocalVisibleRect(scrollBounds))
                stopGif();
        }
    }

    public void onPause() {
        stopVideo();
        stopGif();
    }

    public boolean isInProfile() {
        return isInProfile;
    }

    public void setInProfile(boolean inProfile) {
        isInProfile = inProfile;
    }

    public void userJoined() {
        // Marks the bar of every publication as followed; rows are not notified here.
        if(items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if(items.get(i) instanceof Publication){
                    Publication pub = (Publication) items.get(i);
                    pub.getBar().setFollowed(true);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public void setMenuHelper(MenuHelper menuHelper) {
        this.menuHelper = menuHelper;

        // The listener is registered only if isInProfile is already true, so setInProfile must be
        // called before this method.
        if (isInProfile) {
            this.menuHelper.setPinDeletedListener(this);
        }
    }

    @Override
    public void onActionSuccessful(Bundle data) {
        // A result bundle carrying "pinId" removes that publication; other results are ignored.
        if (data != null && data.containsKey("pinId")) {
            long pinId = data.getLong("pinId");
            removePublication(pinId);
        }
    }

    @Override
    public void onActionFailed() {

    }

    public void stopGif() {
        if (gifResource != null) {
            gifResource.stop();
            gifResource = null;
        }

        // The holder's R.id.ivType tag must be the ImageView that shows the GIF badge; it is restored and made
        // visible again.
        if (gifHolder != null) {
            gifHolder.setOnClickListener(null);
            gifHolder.setClickable(false);
            ((ImageView) gifHolder.getTag(R.id.ivType)).setImageResource(R.drawable.ic_gif);
            ((ImageView) gifHolder.getTag(R.id.ivType)).setVisibility(View.VISIBLE);

            // Clearing the holder after restoring its badge makes a second call do nothing.
            gifHolder = null;
        }
    }
}
