/*
 * Lists groups in a RecyclerView: name, a category badge colored from the category list, an avatar
 * and a member count. A tap opens GroupActivity for that group. full_items is the source the
 * filter searches, while items holds the rows shown; filtering replaces items with a fresh list.
 * When a group's follower count is negative, binding asks the server for it, stores the answer on
 * the Group and refreshes that row.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.adapter.holders.GroupHolder;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Category;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<GroupHolder> {
    private RequestManager glide;
    private Context context;
    private List<Category> categories;
    private Filter filter;

    /**
     * full_items is what the filter searches; items is what the rows display.
     */
    private List<Group> full_items;
    private List<Group> items;

    public GroupsAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
        filter = new GroupsFilter();
        items = new ArrayList<>();
        full_items = new ArrayList<>();
        // Glide is tied to the application context here, but to the given context in the other
        // constructor.
        glide = Glide.with(context.getApplicationContext());
    }

    public GroupsAdapter(Context context, List<Group> items, List<Category> categories) {
        this.context = context;
        // The caller's list becomes the shown list itself, while full_items gets a copy, so later
        // filtering leaves the caller's list untouched.
        this.items = items;
        this.full_items = new ArrayList<>(items);
        this.categories =  categories;
        filter = new GroupsFilter();
        glide = Glide.with(context);
    }

    /**
     * Swaps the first shown group with a matching id for the given one, keeping its position.
     * full_items is left as it was.
     */
    public void updateItem(Group group) {
        try {
            for (int i = 0; i < items.size(); i++) {
                Group g = items.get(i);
                if (g.getId() == group.getId()) {
                    items.remove(i);
                    items.add(i, group);
                    break;
                }
            }
            notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first match from the shown list only; full_items still holds the group, so a
     * later filter that matches it shows it again.
     */
    public void removeItem(Group group) {
        for (int i = 0; i < items.size(); i++) {
            Group g = items.get(i);
            if (g.getId() == group.getId()) {
                items.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Creates either list if it is null, then appends the batch to both.
     */
    public void addItems(List<Group> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        if (full_items == null) {
            full_items = new ArrayList<>();
        }

        this.items.addAll(items);
        this.full_items.addAll(items);

        // Here items is the parameter, so the notified position is the batch size minus one; for a
        // batch of three that is position 2.
        notifyItemChanged(items.size() - 1);
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
        GroupHolder holder = new GroupHolder(view);
        return holder;
    }

    /**
     * Falls back to colorPrimary. Otherwise the first category whose name contains categoryName
     * wins, so "Bar" matches a category named "Sports Bar", and list order decides between several
     * matches.
     */
    public int getCategoryColor(String categoryName) {
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        if (categories == null || categoryName == null) {
            return color;
        }

        for (Category cat : categories) {
            if (cat.getName() != null && cat.getName().contains(categoryName)) {
                color = cat.getColor();
                break;
            }
        }
        return color;
    }

    /**
     * Clears only the shown list; full_items stays, so running the filter again restores the rows.
     */
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final GroupHolder holder, final int position) {
        final Group item = items.get(position);
        holder.tvGroupName.setText(item.getName());
        if (item.getCategory() != null) {
            holder.tvCategory.setText(item.getCategory().toUpperCase());
        }

        // The badge background must be a GradientDrawable. Its color is set on every bind so a
        // recycled row doesn't keep the previous group's color.
        GradientDrawable bgShape = (GradientDrawable)holder.tvCategory.getBackground();
        bgShape.setColor(getCategoryColor(item.getCategory()));

        try {
            // An empty image string gets the default icon. Note the check is on getImage while the
            // load uses getThumb_100; a null image lands in the catch below.
            if (!item.getImage().isEmpty()) {
                glide.load(item.getThumb_100())
                        .error(R.drawable.ic_def_icon)
                        .dontAnimate()
                        .thumbnail(0.9f)
                        .into(holder.ivGroupAvatar);
            } else {
                holder.ivGroupAvatar.setImageResource(R.drawable.ic_def_icon);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // A negative count means not yet known. Otherwise the plural form is chosen by the count,
        // which also fills in the text.
        if (item.getFollowers() >= 0) {
            holder.tvMembers.setText(context.getResources()
                    .getQuantityString(R.plurals.members, item.getFollowers(), item.getFollowers()));
        } else {
            // On success the parsed count is stored on the group, so the next bind takes the
            // branch above, and only this row is refreshed. A failure does nothing, so the next
            // bind asks again.
            AsyncResponseHandler getFollowersHandler = new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        String data = new String(responseBody);
                        int followers = JsonParser.countFollowers(data);
                        item.setFollowers(followers);
                        // position is the value captured when this row was bound.
                        notifyItemChanged(position);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            };
            HttpClient.getInstance(context).getFollowers(item.getId(), 1, getFollowersHandler);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is disabled before launching, and the posted runnable below re-enables
                // it. The context must be an Activity and the group Parcelable; 55055 is the
                // request code returned to the activity's onActivityResult.
                holder.itemView.setEnabled(false);
                ((Activity)context)
                        .startActivityForResult(new Intent(context, GroupActivity.class).putExtra("bar", (Parcelable) item),
                                55055);
                // re-enable the row shortly after to prevent double taps
                Handler handler = new Handler();
                // The Handler is created in the click callback, so the runnable runs on the main
                // thread 200 ms later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemView.setEnabled(true);
                    }
                }, 200);
            }
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Filtering runs asynchronously; the rows change only when publishResults runs.
     */
    public void filter(String constrain) {
        filter.filter(constrain);
    }

    private class GroupsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the group name; an empty query
            // matches every group.
            String query = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<Group> nItems = new ArrayList<>();

            for (Group group : full_items) {
                if (group.getName().toLowerCase().contains(query)) {
                    nItems.add(group);
                }
            }

            results.count = nItems.size();
            results.values = nItems;
            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // From here on, updateItem, removeItem and clearItems act on this filtered list, not
            // the caller's original one.
            GroupsAdapter.this.items = (List<Group>) results.values;
            GroupsAdapter.this.notifyDataSetChanged();
        }
    }
}
