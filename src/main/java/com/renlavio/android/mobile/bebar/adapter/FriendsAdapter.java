/*
 * Lists friends with avatar, name and an activity line, and loads which of them are online page by
 * page. addItems queues each new friend in toLoad and starts loadPresences. Each successful page
 * marks listed friends online, then presencesLoaded redraws and asks for the next page until
 * pagesTotal is reached. While a friend is still in toLoad, its row shows elapsed last activity
 * instead of "online". Tapping a row fetches that user and opens UserProfileActivity for a result,
 * so the context must be a FriendsActivity.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.FriendsActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Friend;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BaseAdapter</code> for displaying list of <code>Friend</code>s.
 *
 * @see Friend
 */

public class FriendsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    //Used for paging
    private int curPage = 0;
    /**
     * -1 means unknown; the first successful response sets it.
     */
    private int pagesTotal = -1;

    private List<Friend> items = new ArrayList<>();
    private Map<Long, Friend> toLoad = new HashMap<>();//Used to check if current Friend states are unknown

    public FriendsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void addItems(List<Friend> items) {
        for (Friend item : items) {
            this.items.add(item);
            toLoad.put(item.getId(), item);
        }
        // Resetting to 0 makes the next request page 1, which is always sent.
        curPage = 0;
        notifyDataSetChanged();
        loadPresences();
    }

    public void removeItem(User user) {
        for (Friend item : items) {
            // The break is required, because continuing a for-each after removing from the list
            // would throw ConcurrentModificationException.
            if (item.getId() == user.getId()) {
                items.remove(item);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Friend getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Friend item = items.get(position);
        View view = convertView;
        Holder holder;
        if (view == null) {
            //inflate view with unique tag
            view = inflater.inflate(R.layout.item_friend, null);
            holder = new Holder();

            holder.ivAvatar = (ImageView) view.findViewById(R.id.ivNoteIcon);
            holder.tvName = (TextView) view.findViewById(R.id.userNameTV);
            holder.tvActivity = (TextView) view.findViewById(R.id.tvActivity);

            view.setTag(holder);
        } else {
            //unpack existing view's view tag
            holder = (Holder) view.getTag();
        }

        holder.tvName.setText(item.getUsername());
        // The default icon is set first so a recycled row never shows the previous friend's
        // avatar.
        holder.ivAvatar.setImageResource(R.drawable.ic_def_icon);
        if (!items.get(position).getImageUrl().isEmpty()) {
            Glide.with(context).load(items.get(position).getImageUrl()).error(R.drawable.ic_def_icon).into(holder.ivAvatar);
        }
        // A friend still waiting for presence data shows grey elapsed time even if it is online.
        if (toLoad.containsKey(item.getId())) {
            holder.tvActivity.setText(Utils.getElapsedTime(item.getLastActivity(), context));
            holder.tvActivity.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
        } else {
            if (item.isOnline()) {
                holder.tvActivity.setText("online");
                holder.tvActivity.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            } else {
                holder.tvActivity.setText(Utils.getElapsedTime(item.getLastActivity(), context));
                holder.tvActivity.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
            }
        }

        view.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(final View v) {
                HttpClient.getInstance(context).getUser(items.get(position).getId(), new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The parsed user goes into both the "user" and the "toDelete" extras.
                        User user = JsonParser.parseUser(new String(responseBody));
                        Intent start = new Intent(context, UserProfileActivity.class);
                        start.putExtra("user", (Parcelable) user);
                        start.putExtra("toDelete", (Parcelable) user);
                        ((FriendsActivity) context).startActivityForResult(start, 18081);
                        // The row is re-enabled in both the success and the failure callback.
                        v.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        v.setEnabled(true);
                    }
                });

            }
        });

        return view;
    }

    //Deletes <code>Friend</code> item and updates view
    public void deleteFriend(int pos) {
        items.remove(pos);
        notifyDataSetChanged();
    }

    //Load <code>JSONObject</code> containing <code>User</code>s' last activity status
    private void loadPresences() {
        curPage++;
        // The first page is always requested, and later ones only up to pagesTotal. With
        // pagesTotal 3, pages 1 to 3 are asked for; after page 3, curPage becomes 4 and the chain
        // ends.
        if (curPage <= pagesTotal || curPage == 1) {
            // Every page is asked for the same IDs; toLoad is cleared only after the last page.
            Long[] ids = new Long[toLoad.size()];
            Iterator<Long> iter = toLoad.keySet().iterator();
            for (int j = 0; j < ids.length; j++) {
                ids[j] = iter.next();
            }

            HttpClient.getInstance(context).getPresences(ids, curPage, new AsyncResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String resp = new String(responseBody);
                    // The page count is taken only from the first response received.
                    if (pagesTotal == -1) {
                        pagesTotal = JsonParser.getPagesTotal(resp);
                    }
                    try {

                        JSONObject response = new JSONObject(resp);

                        // Each entry names a user by link. The id is parsed from that link and
                        // used to look up the friend in toLoad.
                        JSONArray presences = response.getJSONObject("_embedded").getJSONArray("items");

                        for (int i = 0; i < presences.length(); i++) {
                            String userLink = presences.getJSONObject(i).getJSONObject("_links").
                                    getJSONObject("user").getString("href");
                            long userId = JsonParser.parseUserIdFromLink(userLink);
                            toLoad.get(userId).setOnline(true);
                        }

                        // The next page is requested only after a page parses. A JSONException or
                        // an HTTP failure ends the chain with toLoad still filled, so those rows
                        // keep showing elapsed time.
                        presencesLoaded();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
    }

    /**
     * toLoad keeps the requested IDs until the last page has answered, so later pages ask for the
     * same friends; the refresh follows the clear, so rows repaint with their presence known.
     */
    private void presencesLoaded() {
        // With a single page, curPage 1 already meets pagesTotal 1, so toLoad is cleared after the
        // first response.
        if (curPage >= pagesTotal) {
            toLoad.clear();
        }
        notifyDataSetChanged();
        loadPresences();
    }


    //ViewHolder for list items
    private static class Holder {
        TextView tvName, tvActivity;
        ImageView ivAvatar;
    }
}
