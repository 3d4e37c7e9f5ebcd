/*
 * Drives a discover screen built from rows. Each DiscoverItem's getType() picks the holder
 * DiscoverHolderFactory builds, and groups and publications rows fill an inner adapter held by
 * their holder. Rows can arrive without content: the first bind of a row whose list is null starts
 * a fetch. The callback stores the result on the item and redraws that row, and the next bind
 * hands the list to the inner adapter. updateItem pushes an edited Group into the rows already
 * shown.
 */
package com.renlavio.android.mobile.bebar.adapter.discover;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.holders.discover.DiscoverHolder;
import com.renlavio.android.mobile.bebar.adapter.holders.discover.DiscoverHolderFactory;
import com.renlavio.android.mobile.bebar.adapter.holders.discover.DiscoverHolderGroups;
import com.renlavio.android.mobile.bebar.adapter.holders.discover.DiscoverHolderPublications;
import com.renlavio.android.mobile.bebar.fragment.HomeDiscoverFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.GroupsLoader;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.discover.DiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.GroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.PublicationsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverHolder>{

    private Context context;
    /**
     * Rows in display order. The list object is created once and only its contents change, so
     * items captured by load callbacks can still be found in it with indexOf.
     */
    private List<DiscoverItem> items;
    private HomeDiscoverFragment fragment;
    private int rowHeight = 0;

    private GroupsLoader groupsLoader;

    public DiscoverAdapter(Context context, HomeDiscoverFragment fragment) {
        this.context = context;
        this.fragment = fragment;
        items = new ArrayList<>();
        groupsLoader = new GroupsLoader(context);
    }

    public void setItems(List<DiscoverItem> items) {
        // The new items replace the old ones, so calling this twice leaves no duplicate rows.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    /**
     * Loads still in flight after this find their row missing from items and skip the redraw.
     */
    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Swaps a changed group into every row by matching id. Index 1 is taken as the publications
     * row, and each publication whose bar has that id gets the new bar. Any other groups row is
     * changed only if its title equals the groups_from_category text for the group's category, or
     * if it sits at index 0 or 2. There the first group with that id is removed and the new one is
     * inserted at the same index, keeping the order. A single full redraw follows.
     */
    public void updateItem(Group bar) {
        try {
            for (int i = 0; i < items.size(); i++) {
                if (i == 1) {
                    PublicationsDiscoverItem item = (PublicationsDiscoverItem) items.get(i);
                    List<Publication> pubs = item.getPublications();
                    for (int j = 0; j < pubs.size(); j++) {
                        if (pubs.get(j).getBar().getId() == bar.getId()) pubs.get(j).setBar(bar);
                    }
                } else {
                    if (items.get(i) instanceof GroupsDiscoverItem) {
                        GroupsDiscoverItem item = (GroupsDiscoverItem) items.get(i);

                        if (item.getName().equals(context.getString(R.string.groups_from_category, bar.getCategory())) || i == 0 || i == 2) {
                            for (int j = 0; j < item.getGroups().size(); j++) {
                                if (item.getGroups().get(j).getId() == bar.getId()) {
                                    item.getGroups().remove(j);
                                    item.getGroups().add(j, bar);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DiscoverHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return DiscoverHolderFactory.createViewHolder(viewType, parent, context);
    }

    @Override
    public void onBindViewHolder(DiscoverHolder holder, int position) {
        holder.bindHolder(this, holder, position);
    }

    /**
     * Sets the title and wires See all to open the row's category through the fragment. The inner
     * adapter is filled only once the groups are known; while getGroups() is null a load starts
     * instead, so a row whose load failed tries again each time it is bound.
     */
    public void bindHolder(DiscoverHolderGroups holder, final int position) {
        final GroupsDiscoverItem item = (GroupsDiscoverItem) items.get(position);
        holder.tvCategoryName.setText(item.getName());

        holder.tvSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.showGroupsFromCategory(item.getCategoryId());
            }
        });

        if (item.getGroups() == null) {
            loadGroups(position);
        } else {
            holder.adapter.setItems(item.getGroups());
        }
    }

    /**
     * Same flow for a publications row, without a See all link.
     */
    public void bindHolder(DiscoverHolderPublications holder, int position) {
        PublicationsDiscoverItem item = (PublicationsDiscoverItem) items.get(position);
        holder.tvCategoryName.setText(item.getName());

        if (item.getPublications() == null) {
            loadPublications(position);
        } else {
            holder.adapter.setItems(item.getPublications());
        }
    }

    /**
     * The response writes to the row it was asked for and redraws that row where it is now, or
     * nowhere if the list no longer holds it.
     */
    private void loadGroups(final int position) {
        final GroupsDiscoverItem item = (GroupsDiscoverItem) items.get(position);

        item.loadGroups(groupsLoader, new GroupsLoader.OnGroupsLoadedListener() {
            @Override
            public void onGroupsLoaded(List<Group> groups) {
                item.setGroups(groups);
                if (items.indexOf(item) >= 0) notifyItemChanged(items.indexOf(item));
            }

            @Override
            public void onGroupsLoadFailed(Throwable error) {
                Utils.log("Discover Groups error", error.getMessage() + " " + position);
            }
        });

    }
    /**
     * Requests suggested-pins with the app's language string as locale. A non-null body is parsed
     * into the captured item, and that row is redrawn if it is still listed. On failure nothing is
     * stored, so the next bind of the row asks again.
     */
    private void loadPublications(final int position) {
        final PublicationsDiscoverItem item = (PublicationsDiscoverItem) items.get(position);
        final RequestParams requestParams = new RequestParams();
        requestParams.put("locale", context.getString(R.string.language));

        HttpClient.getInstance(context).customGETRequest("suggested-pins", requestParams, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String resp = new String(responseBody);
                    Utils.log("Suggested pins", resp);
                    item.setPublications(JsonParser.parseSuggestedPublications(resp));
                    if (items.indexOf(item) >= 0) notifyItemChanged(items.indexOf(item));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type is the view type, and onCreateViewHolder passes it unchanged to
        // DiscoverHolderFactory.
        return items.get(position).getType();
    }
}
