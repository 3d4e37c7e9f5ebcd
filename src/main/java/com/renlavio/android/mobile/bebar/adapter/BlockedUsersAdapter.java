/*
 * Lists the users the current account has blocked, each row with avatar, username and a remove
 * icon. Tapping the icon asks the server to delete that block. On success the row is removed, the
 * owning BlockedUsersActivity is told to refresh its user count, and the list redraws; a failure
 * only shows a toast. The activity is held with its concrete type for that count callback. It also
 * serves as the context for inflating, loading images and the HTTP client.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.BlockedUsersActivity;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Friend;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class BlockedUsersAdapter extends BaseAdapter {

    /**
     * Held by reference: addItems appends to it and successful unblocks remove from it.
     */
    private ArrayList<Friend> items;
    private LayoutInflater inflater;
    private BlockedUsersActivity context;

    public BlockedUsersAdapter(ArrayList<Friend> items, BlockedUsersActivity context) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void addItems(ArrayList<Friend> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Friend getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getItem(i).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_blocked_user, viewGroup, false);
            holder = new Holder();
            holder.ivAvatar = view.findViewById(R.id.ivAvatar);
            holder.ivRemove = view.findViewById(R.id.ivRemove);
            holder.tvName = view.findViewById(R.id.userNameTV);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Default icon first, so a recycled row never shows the previous user's image while
        // loading or when this user has none.
        holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
        final Friend item = getItem(position);
        // An empty image URL leaves the default icon and skips Glide entirely.
        if (!item.getImageUrl().isEmpty()) {
            Glide.with(context).load(item.getImageUrl())
                    .error(R.drawable.ic_def_icon)
                    .into(holder.ivAvatar);
        }
        holder.tvName.setText(item.getUsername());
        holder.ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request identifies the user by the same getId used as the row id.
                HttpClient.getInstance(context).deleteBlockedUser(item.getId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Removes by object rather than by position, so the right row goes even if
                        // others shifted while the request was pending; the count update runs
                        // before the redraw.
                        items.remove(item);
                        context.updateUsersCount();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Utils.toast(context, R.string.error_removing_blocked_user);
                    }
                });
            }
        });
        return view;
    }

    private class Holder {
        ImageView ivRemove;
        ImageView ivAvatar;
        TextView tvName;
    }
}
