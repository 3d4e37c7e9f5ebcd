/*
 * Backs a RecyclerView of groups the user can tick, each row showing a name, a category badge
 * coloured from the category list, an avatar and a member count. Two lists are kept: full_items
 * holds every group added and is what the name filter searches, while items is what the rows show
 * and what selection counting, updates and removals act on. Filtering replaces items with a new
 * list built on a background thread, so a later updateItem or removeItem changes only the filtered
 * list. Missing member counts are fetched per row during binding and stored on the group.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.GroupHolder;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Category;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class SuggestedGroupsAdapter extends RecyclerView.Adapter<GroupHolder> {
    /**
     * items is the displayed list; full_items is the unfiltered pool that GroupsFilter searches.
     */
    private List<Group> items, full_items;
    private Context context;
    private Filter filter;
    private RequestManager glide;
    private List<Category> categories;

    public SuggestedGroupsAdapter(Context c, List<Category> cats){
        context = c;
        categories = cats;
        filter = new GroupsFilter();
        items = new ArrayList<>();
        full_items = new ArrayList<>();
        glide = Glide.with(context);
    }

    /**
     * items keeps the caller's list itself, not a copy, while full_items is a separate shallow
     * copy used for filtering.
     */
    public SuggestedGroupsAdapter(Context c, List<Group> groups, List<Category> cats){
        context = c;
        items = groups;
        full_items = new ArrayList<>(groups);
        categories = cats;
        filter = new GroupsFilter();
        glide = Glide.with(context);
    }

    /**
     * Puts upGroup at the index of the first row with the same id, so the row keeps its position;
     * if no id matches, nothing changes but the whole list is still redrawn.
     */
    public void updateItem(Group upGroup){
        try {
            for (int i = 0; i < items.size(); i++) {
                Group cGroup = items.get(i);
                if (cGroup.getId() == upGroup.getId()){
                    items.remove(i);
                    items.add(i, upGroup);
                    break;
                }
            }
            notifyDataSetChanged();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public void removeItem(Group group){
        for (int i = 0; i < items.size(); i++) {
            Group cGroup = items.get(i);
            if (cGroup.getId() == group.getId()){
                items.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to both lists so new groups are shown and also searchable; either list is created
     * first if it is null.
     */
    public void addItems(List<Group> groups){
        if (items == null)
            items = new ArrayList<>();
        if (full_items == null)
            full_items = new ArrayList<>();
        items.addAll(groups);
        full_items.addAll(groups);
        notifyItemChanged(groups.size()-1);
    }

    /**
     * Counts only groups in items, so while a filter is active, selected groups that the filter
     * hides are not counted.
     */
    public int countSelected(){
        int count = 0;
        for (Group group : items)
            if (group.isSelected())
                count++;
        return count;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
        GroupHolder holder = new GroupHolder(item);
        // Every row shows the action icon, and onBindViewHolder switches it between the add and ok
        // images.
        holder.ivAction.setVisibility(View.VISIBLE);
        return holder;
    }

    /**
     * Returns the colour of the first category whose name contains the given text, or colorPrimary
     * otherwise; for example, a group category "Music" matches a category named "Live Music". A
     * null name or a null category list also gives colorPrimary.
     */
    public int getCategoryColor(String name){
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        if (categories != null && name != null) {
            for (Category cat : categories)
                if (cat.getName().contains(name)){
                    color = cat.getColor();
                    break;
                }
        }
        return color;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        final int pos = position;
        final Group item = items.get(position);
        holder.tvGroupName.setText(item.getName());
        if (item.getCategory() != null)
            holder.tvCategory.setText(item.getCategory().toUpperCase());
        // This cast needs the badge background to be a GradientDrawable; its fill colour is set
        // again on every bind.
        GradientDrawable dr = (GradientDrawable) holder.tvCategory.getBackground();
        dr.setColor(getCategoryColor(item.getCategory()));

        try {
            // An empty image string shows the default icon, and Glide also falls back to that icon
            // if loading the medium image fails.
            if (!item.getImage().isEmpty()){
                Utils.log("GIMAGE", item.getImage());
                glide.load(item.getMediumImage()).error(R.drawable.ic_def_icon).dontAnimate().thumbnail(0.9f).into(holder.ivGroupAvatar);
            } else {
                holder.ivGroupAvatar.setImageResource(R.drawable.ic_def_icon);
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        // A negative follower count means the count is unknown, so it is fetched instead. It is
        // then stored on the group and the row is rebound with notifyItemChanged at the position
        // captured at bind time, so the next bind takes this first branch and does not fetch
        // again.
        if (item.getFollowers() >= 0) {
            holder.tvMembers.setText(context.getResources()
                    .getQuantityString(R.plurals.members, item.getFollowers(), item.getFollowers()));
        } else {
            HttpClient.getInstance(context).getFollowers(item.getId(), 1, new AsyncResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null){
                        String jsonString = new String(responseBody);
                        int members = JsonParser.countFollowers(jsonString);
                        item.setFollowers(members);
                        notifyItemChanged(pos);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }

        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This changes the Group object that items and full_items both reference, so the
                // selection survives filtering; the full redraw swaps the action icon.
                item.setSelected(!item.isSelected());
                notifyDataSetChanged();
            }
        });

        if (item.isSelected())
            holder.ivAction.setImageResource(R.drawable.ic_top_bar_ok_blue);
        else
            holder.ivAction.setImageResource(R.drawable.ic_top_bar_add_blue);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void filter(String s){
        filter.filter(s);
    }

    /**
     * performFiltering runs off the main thread and does a case-insensitive substring match of
     * group names against full_items, so an empty query keeps every group; for example, "bar"
     * matches "Barcelona Fans". publishResults then replaces items on the main thread.
     */
    private class GroupsFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String cts = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<Group> nItems = new ArrayList<>();

            for (Group group : full_items)
                if (group.getName().toLowerCase().contains(cts))
                    nItems.add(group);

            results.count = nItems.size();
            results.values = nItems;

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items = (List<Group>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live displayed list, not a copy.
     */
    public List<Group> getItems(){
        return items;
    }
}
