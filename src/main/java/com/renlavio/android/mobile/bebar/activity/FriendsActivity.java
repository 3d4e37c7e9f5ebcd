/*
 * Shows a paged list of friends fetched from the URL in the "friendsUrl" extra, adding each page
 * to FriendsAdapter. onCreate requests page 1, and the scroll listener calls loadFriends for the
 * next page as the list nears its end. curPage, pagesTotal and canLoad are shared by the listener
 * and the HTTP callbacks, so a scroll cannot start a second request while one is out. Each
 * response item is unwrapped to its embedded friend and turned into a Friend. A friend removed on
 * a profile opened with request 18081 is taken out of the adapter.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.FriendsAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Friend;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The friends at the "friendsUrl" extra, page by page as the list is scrolled. A profile opened
 * from here (request 18081) hands back a friend removed there.
 */
public class FriendsActivity extends BaseActivity {

    private FriendsAdapter friendsAdapter;
    private String friendsUrl;

    /**
     * Last page requested; 0 means none yet, so the first call asks for page 1.
     */
    private int curPage = 0;
    /**
     * -1 until the first successful response supplies the page count, which is read only once.
     */
    private int pagesTotal = -1;
    /**
     * False while a request is out, so the scroll listener does not start another one.
     */
    private boolean canLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        friendsUrl = getIntent().getStringExtra("friendsUrl");
        findViewById(R.id.ibBack).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        ListView lvFriends = (ListView) findViewById(R.id.lvFriends);
        friendsAdapter = new FriendsAdapter(this);
        lvFriends.setAdapter(friendsAdapter);
        lvFriends.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when the last visible row is within five of the end and the list is not at
                // its top; e.g. 20 rows, first visible 12, 4 visible: 16 >= 15, so the next page
                // is requested.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem > 0 && canLoad)
                    loadFriends();
            }
        });
        loadFriends();
    }

    private void loadFriends() {
        curPage++;
        // Page 1 always goes through because pagesTotal is still -1 then; later pages stop past
        // the count, e.g. with 3 pages a request for page 4 sends nothing.
        if (curPage > pagesTotal && curPage != 1)
            return;
        canLoad = false;
        httpClient.get(friendsUrl, curPage, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (pagesTotal == -1)
                    pagesTotal = JsonParser.getPagesTotal(response);
                try {
                    // Friendship records, each with the other user under _embedded.friend.
                    JSONArray items = new JSONObject(response).getJSONObject("_embedded").getJSONArray("items");
                    // Filled completely before being handed to the adapter, so a malformed item
                    // drops the whole page rather than part of it.
                    List<Friend> res = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject friend = items.getJSONObject(i).getJSONObject("_embedded").getJSONObject("friend");
                        res.add(new Friend(friend.getLong("id"), friend.getString("username"),
                                JsonParser.parseUserImage(friend.toString()), Utils.parseDate(friend.optString("last_activity"))));
                    }
                    friendsAdapter.addItems(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse error, so the empty message follows what the adapter
                // actually holds.
                findViewById(R.id.tvNoFriends).setVisibility(friendsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                canLoad = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The same page is asked again on the next scroll.
                curPage--;
                canLoad = true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code with a "toDelete" extra changes the list; other results are
        // ignored.
        if (requestCode == 18081 && resultCode == RESULT_OK && data != null && data.hasExtra("toDelete"))
            friendsAdapter.removeItem((User) data.getParcelableExtra("toDelete"));
    }
}
