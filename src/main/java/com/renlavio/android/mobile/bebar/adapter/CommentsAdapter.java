/*
 * Keeps a list of comments and binds each one to an item_comment row. Rows are added with addItem,
 * addItems or setItems. A comment shown before the server confirms it carries
 * Comment.UNCONFIRMED_ID; updateLatest later swaps in the confirmed comment, and removeLatest
 * drops it. Binding loads the avatar with Glide and falls back to ic_def_icon. It fills in the
 * elapsed time and the emoji-processed message. Tapping the name or the avatar opens
 * UserProfileActivity for the sender, when there is one.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.adapter.holders.CommentHolder;
import com.renlavio.android.mobile.bebar.model.Comment;
import com.renlavio.android.mobile.bebar.utils.Emoji;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>RecyclerView.Adapter</code> for displaying list of <code>Comments</code>.
 */

public class CommentsAdapter extends RecyclerView.Adapter<CommentHolder> {

    /**
     * Used for Glide loads, elapsed-time text and starting the profile activity, so it must be
     * able to start activities.
     */
    public Context context;
    private List<Comment> items;

    public CommentsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * The comment goes at the end, and the whole list is redrawn rather than one inserted row.
     */
    public void addItem(Comment item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Appends the comments and tells the view about all the new rows at the old end.
     */
    public void addItems(List<Comment> items) {
        this.items.addAll(items);
        notifyItemRangeInserted(this.items.size() - items.size(), items.size());
    }

    public void setItems(List<Comment> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    //Update latest comment which was added with ID -876
    public void updateLatest(Comment comment) {
        if (items != null && !items.isEmpty()) {
            // The scan runs from the end, so the most recently added placeholder is the one
            // replaced, and the break stops it after one match.
            for (int i = items.size() - 1; i >= 0; i--) {
                Comment c = items.get(i);
                if (c.getId() == Comment.UNCONFIRMED_ID) {
                    // Removing and inserting at the same index keeps the confirmed comment in the
                    // placeholder's position.
                    items.remove(i);
                    items.add(i, comment);
                    break;
                }
            }
        }
        // The view is refreshed even when no placeholder was found and nothing changed.
        notifyDataSetChanged();
    }

    //Remove latest comment which was added with ID -876
    public void removeLatest() {
        if (items != null && !items.isEmpty()) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Comment c = items.get(i);
                // The same backward scan as updateLatest, so only the newest unconfirmed comment
                // is removed.
                if (c.getId() == Comment.UNCONFIRMED_ID) {
                    items.remove(i);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        // The holder receives this adapter as well as the inflated row.
        final CommentHolder commentHolder = new CommentHolder(layout, this);
        return commentHolder;
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, final int position) {
        final Comment item = items.get(position);
        // A missing or empty URL sets the default icon directly. This also replaces any avatar
        // left on a recycled holder.
        if (item.getUserImg() == null || item.getUserImg().isEmpty()) {
            holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
        } else {
            Glide.with(context).load(item.getUserImg()).error(R.drawable.ic_def_icon).into(holder.ivAvatar);
        }


        holder.tvName.setText(item.getUsername());
        holder.tvTime.setText(Utils.getElapsedTime(item.getDate(), context));
        holder.tvMessage.setText(Emoji.process(item.getMessage()));

        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment is read again at click time by the bound position, and no profile
                // opens when it has no sender.
                if(items.get(position).getSender() != null){
                    Intent start = new Intent(context, UserProfileActivity.class);
                    // The sender is cast to Parcelable so it can travel in the Intent under the
                    // "user" key.
                    start.putExtra("user", (Parcelable) items.get(position).getSender());
                    context.startActivity(start);
                }
            }
        });


        holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(items.get(position).getSender() != null){
                    Intent start = new Intent(context, UserProfileActivity.class);
                    start.putExtra("user", (Parcelable) items.get(position).getSender());
                    context.startActivity(start);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
