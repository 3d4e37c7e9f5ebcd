/*
 * Shows users in a list with a name, a Glide-loaded avatar and a button that opens a private chat
 * with that user. Two lists are kept: allItems collects every user passed to addItems, and items
 * holds the rows currently shown. The filter builds a new list from allItems, picking users whose
 * usernames contain the query, ignoring case, and swaps it in as items. getView reuses recycled
 * rows through a Holder stored as the view tag.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.PrivateChatActivity;
import com.renlavio.android.mobile.bebar.model.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

public class FriendsNewChatAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown; getView and getItem index into this list, and publishResults replaces
     * it with a whole new list.
     */
    private ArrayList<User> items;
    /**
     * Every user ever added; the filter always searches this list, so hidden users come back once
     * the query is cleared.
     */
    private ArrayList<User> allItems;
    private LayoutInflater inflater;
    private RequestManager glide;
    private Context context;
    private ValueFilter valueFilter;

    public FriendsNewChatAdapter(Context context) {
        this.context = context;
        this.context = context;
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public User getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from user ids, so two rows share an id whenever their users do.
        return items.get(i).getId();
    }

    /**
     * Each user goes into both lists with no duplicate check, so while a filter is active new
     * users show up even if they don't match the query.
     */
    public void addItems(ArrayList<User> items) {
        for (User item:items) {
            this.items.add(item);
            allItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Holder holder;
        // A row is inflated only when there is no recycled view; otherwise its cached Holder is
        // reused, so findViewById runs once per row.
        if (view==null) {
            view = inflater.inflate(R.layout.item_new_friend_chat, viewGroup, false);
            holder = new Holder();
            holder.tvName = (TextView) view.findViewById(R.id.tvName);
            holder.ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
            holder.ivAddFriend = (ImageView) view.findViewById(R.id.ivAddFriend);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        holder.tvName.setText(items.get(i).getUsername());
        glide.load(items.get(i).getThumb_100())
                .error(R.drawable.ic_def_icon)
                .dontAnimate()
                .into(holder.ivAvatar);

        // The listener is replaced on every bind, so a recycled row opens the chat for the
        // position it shows now. The context must be an Activity and each User must be Parcelable,
        // because both are cast here.
        holder.ivAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PrivateChatActivity.class);
                intent.putExtra("user", (Parcelable) items.get(i));
                ((Activity)context).startActivityForResult(intent, PrivateChatActivity.OPEN_CHAT);
            }
        });

        return view;
    }

    @Override
    public Filter getFilter() {
        // Created lazily, and the same filter is returned on every later call.
        if(valueFilter==null) {
            valueFilter=new ValueFilter();
        }
        return valueFilter;
    }


    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query restores the full list.
            if(constraint!=null && constraint.length()>0){
                ArrayList<User> filtList= new ArrayList<>();
                for(int i=0;i<allItems.size();i++){

                    // Matching is a case-insensitive substring test; for example, the query "an"
                    // matches the username "DANNY".
                    if((allItems.get(i).getUsername().toLowerCase())
                            .contains(constraint.toString().toLowerCase()))  {
                        filtList.add(allItems.get(i));
                    }
                }
                results.count = filtList.size();
                results.values = filtList;
            } else {
                results.count = allItems.size();
                // copy so that items and allItems stay separate lists
                results.values = new ArrayList<>(allItems);
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the filter's result and redraws all rows.
            items= (ArrayList<User>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's three child views so rebinding skips lookups.
     */
    private class Holder {
        TextView tvName;
        ImageView ivAvatar;
        ImageView ivAddFriend;
    }
}
