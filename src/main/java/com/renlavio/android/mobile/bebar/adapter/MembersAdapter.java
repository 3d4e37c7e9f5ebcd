/*
 * Feeds a RecyclerView with member rows built from a master list and a map of online members keyed
 * by user id. Every change to either goes through sortMembers, which builds the ordered list on a
 * background thread and then, on the main thread, swaps it into the displayed list and either
 * redraws or reapplies the active search. The nested filter matches names against the master list
 * and replaces the displayed list with its matches, while an empty query rebuilds the full order
 * instead. Each row shows an avatar, a name, an online dot or the elapsed last activity, and an
 * admin badge. A tap loads the user and opens a profile screen, and a long press passes the member
 * to the menu helper.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.adapter.holders.MemberHolder;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Member;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.MemberMenuHelper;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class MembersAdapter extends RecyclerView.Adapter<MemberHolder> {
    public Context context;
    private final SharedPreferences prefs;
    /**
     * The list the rows are drawn from. It is replaced wholesale, either by a sortMembers build or
     * by filter results.
     */
    private List<Member> items;
    private ArrayList<Member> full_items;
    /**
     * Master list of every member that was added. Both the sort and the name filter read from it.
     */
    private List<Member> allMembers;
    /**
     * Online members keyed by user id, so the same user is held only once. sortMembers copies it
     * into a LinkedHashMap to keep this map's iteration order for the build.
     */
    private Map<Long, Member> onlineMembers;
    private MemberMenuHelper menuHelper;
    private boolean isAdmin;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * The value -1 means no owner is set, and while it stays that way the long-press menu never
     * opens.
     */
    private long ownerId = -1;

    public MembersAdapter(Context context, MemberMenuHelper menuHelper) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        items = new ArrayList<>();
        full_items = new ArrayList<>(items);
        allMembers = new ArrayList<>();
        onlineMembers = new HashMap<>();
        this.menuHelper = menuHelper;
    }

    /**
     * Appending does not redraw the rows directly. The redraw happens when the background sort
     * finishes.
     */
    public void addItem(Member newMember) {
        allMembers.add(newMember);
        sortMembers();
    }

    public void addItems(List<Member> newItems) {
        allMembers.addAll(newItems);
        sortMembers();
    }

    /**
     * Builds a new list holding the members currently displayed, so changes to the result do not
     * touch the adapter's list.
     */
    public List<Member> searchMentioned(String usernameSnippet) {
        List<Member> suggestions = new ArrayList<>();

        suggestions.addAll(items);

        return suggestions;
    }

    /**
     * Replaces the whole online set. It redraws at once with the old order and again when the
     * background sort completes.
     */
    public void setMembersOnline(List<Member> newItems) {
        onlineMembers.clear();
        for (Member member : newItems) {
            onlineMembers.put(member.getUserId(), member);
        }
        sortMembers();
        notifyDataSetChanged();
    }

    /**
     * Only re-sorts when the user was actually online, which avoids a needless rebuild for an
     * unknown id.
     */
    public void memberOut(long userId) {
        if (onlineMembers.containsKey(userId)) {
            onlineMembers.remove(userId);
            sortMembers();
        }
    }

    public void memberIn(Member member) {
        if (!onlineMembers.containsKey(member.getUserId())) {
            onlineMembers.put(member.getUserId(), member);
            sortMembers();
        }
    }

    /**
     * Clears the ban end of displayed members whose id (not user id) appears in the array, working
     * on a new single-thread executor. Each matched slot is overwritten with -1 so it matches at
     * most once. For ids {7, 9}, after member 7 is seen the array becomes {-1, 9}. Rows are not
     * redrawn here.
     */
    public void membersUnbanned(final long[] unbannedIds) {
        if (unbannedIds != null && unbannedIds.length > 0) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Member member : items) {
                    for (int i=0;i<unbannedIds.length;i++) {
                            if (unbannedIds[i] != -1 && member.getId() == unbannedIds[i]) {
                                member.setBanEnd(0);
                                unbannedIds[i] = -1;
                            }
                        }
                    }
                }
            });
        }
    }

    public void sortMembers() {
        // Rebuilds the displayed list on a pool thread. Online members come first, in the
        // iteration order of the online map, followed by every member of allMembers who is not
        // online. A member counts once, keyed by user id. The build reads copies of the shared
        // collections taken here, on the main thread, where they are changed.
        final Map<Long, Member> onlineMembers = new LinkedHashMap<>(this.onlineMembers);
        final List<Member> allMembers = new ArrayList<>(this.allMembers);
        new AsyncTask<List, Void, List>() {
            // Online members come out in map order first. Any other member from the copied master
            // list is then marked offline so its row shows the last-activity text instead of the
            // dot.
            protected List<Member> doInBackground(List... params) {
                List<Member> items = new ArrayList<>();
                items.addAll(params[0]);
                items.clear();
                try {
                    // Reads only the copies above, so changes made meanwhile on the main thread
                    // cannot disturb this build.
                    synchronized (menuHelper) {
                        Set<Map.Entry<Long, Member>> online =
                                onlineMembers.entrySet();
                        for (Map.Entry<Long, Member> entry : online) {
                            items.add(entry.getValue());
                        }
                        for (Member member : allMembers) {
                            if (!onlineMembers.containsKey(member.getUserId())) {
                                member.setOnline(false);
                                items.add(member);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return items;
            }

            @Override
            protected void onPostExecute(List sortedList) {
                super.onPostExecute(sortedList);
                items.clear();
                items.addAll(sortedList);
                // With a search active, the fresh order is filtered again instead of shown, so the
                // visible rows keep matching the query.
                if (mFilter.searchFilter != null && !mFilter.searchFilter.isEmpty()) {
                    mFilter.filter(mFilter.getSearchFilter());
                } else {
                    notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).
                inflate(R.layout.item_member, parent, false);

        return new MemberHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final MemberHolder holder, int position) {
        final Member item = items.get(position);
        // Holders are recycled, so the avatar is reset before the load. Otherwise a previous
        // member's picture could show while Glide fetches or when this member has none.
        holder.ivUserAvatar.setImageResource(R.drawable.ic_def_icon);
        if (item != null) {

            if (item.getAvatar() != null && !item.getAvatar().isEmpty()) {
                Glide.with(context)
                        .load(item.getThumb_100())
                        .error(R.drawable.ic_def_icon)
                        .into(holder.ivUserAvatar);
            } else {
                holder.ivUserAvatar.setImageResource(R.drawable.ic_def_icon);
            }
            holder.tvUserName.setText(item.getName());
            // Rows get smaller text sizes on screens narrower than 500 in the units
            // Utils.screenWidth returns.
            if (Utils.screenWidth() < 500) {
                holder.tvStatus.setTextSize(14);
                holder.tvUserName.setTextSize(16);
            }
            String lastActivity = "";
            if (item.getLastActivity() != null) {
                lastActivity = Utils.getElapsedTime(item.getLastActivity(), context);
                // When the elapsed-time helper returns the text "null", the label falls back to
                // the text for one minute before now.
                if (lastActivity.equals("null")) {
                    lastActivity = Utils.getElapsedTime(System.currentTimeMillis() - 60000, context);
                }
            }
            if (item.isOnline()) {
                holder.ivDotOnline.setVisibility(View.VISIBLE);
                holder.tvStatus.setVisibility(View.GONE);
            } else {
                holder.ivDotOnline.setVisibility(View.GONE);
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(lastActivity);
            }

            if (item.isAdmin()) {
                holder.tvAdmin.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so names line up whether or
                // not a member is an admin.
                holder.tvAdmin.setVisibility(View.INVISIBLE);
            }

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The row stays disabled while the user request is in flight, which blocks
                    // repeated taps. Both the success and failure callbacks enable it again.
                    v.setEnabled(false);
                    HttpClient.getInstance(context).getUser(item.getUserId(), new AsyncResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            User user = JsonParser.parseUser(new String(responseBody));
                            // If parsing gives no user, no screen opens, but the row is still
                            // re-enabled.
                            if (user != null) {
                                Intent intent = new Intent(context, UserProfileActivity.class);
                                intent.putExtra("user", (Parcelable) user);
                                context.startActivity(intent);
                            }
                            v.setEnabled(true);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            v.setEnabled(true);
                        }
                    });
                }
            };
            holder.root.setOnClickListener(clickListener);

            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The menu opens only once an owner id is known, and never for the owner or
                    // for the signed-in user read from preferences under "userId". Returning true
                    // consumes the press either way, so it does not also count as a tap.
                    if (ownerId != -1 && item.getUserId() != ownerId && item.getUserId() != prefs.getLong("userId", -1)) {
                        if (menuHelper != null) {
                            menuHelper.showMenu(item, isAdmin);
                        }
                    }
                    return true;
                }
            });

        }
    }

    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    private class ItemFilter extends Filter {
        private String searchFilter;

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            searchFilter = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();
            final List<Member> list = allMembers;

            int count = list.size();
            final ArrayList<Member> nlist = new ArrayList<>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getName();
                if (filterableString.toLowerCase().contains(searchFilter)) {
                    nlist.add(list.get(i));
                }
            }

            // Matches come out in master-list order, not in the online-first order that
            // sortMembers builds.
            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // An empty query restores the full, online-first list through a fresh sort instead of
            // showing the filter results.
            if (charSequence.length() < 1) {
                sortMembers();
            } else {
                items = (List<Member>) filterResults.values;
                notifyDataSetChanged();
            }
        }

        public String getSearchFilter() {
            return searchFilter;
        }
    }
}
