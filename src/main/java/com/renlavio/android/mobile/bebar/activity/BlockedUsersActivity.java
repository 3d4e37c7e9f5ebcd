/*
 * Lists the users the current user blocks, filled by requesting one page after another. Each
 * response is read as _embedded.items, with each item holding its user under _embedded.user. That
 * user is parsed and wrapped as a Friend with 0 in the last field. When the last page is in,
 * updateUsersCount writes the total and toggles the no-users text.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.BlockedUsersAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Friend;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users I block, loaded page after page from the server; BlockedUsersAdapter unblocks them.
 */
public class BlockedUsersActivity extends BaseActivity {

    private BlockedUsersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        // Starts empty; loadUsers appends to it page by page.
        adapter = new BlockedUsersAdapter(new ArrayList<Friend>(), this);
        ((ListView) findViewById(R.id.lvBlockedUsers)).setAdapter(adapter);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        loadUsers(1);
    }

    private void loadUsers(final int page) {
        // No progress bar here. The count text stays unset until the last page arrives, or for
        // good if a request fails.
        httpClient.getBlockedUsers(page, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                ArrayList<Friend> users = new ArrayList<>();
                try {
                    JSONArray items = new JSONObject(json).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        // The user entry is read as a string and handed to parseUser, which may
                        // return null; null users are skipped.
                        User u = JsonParser.parseUser(items.getJSONObject(i).getJSONObject("_embedded").getString("user"));
                        if (u != null)
                            users.add(new Friend(u.getId(), u.getUsername(), u.getThumb_100(), 0));
                    }
                } catch (JSONException e) {
                    // A parse error ends the loop early. Users read before it are still added, and
                    // paging still goes on.
                    e.printStackTrace();
                }
                adapter.addItems(users);
                // With a page total of 2, page 1 loads page 2 and page 2 updates the count. A
                // total of 0 or 1 stops after page 1.
                if (page < JsonParser.getPagesTotal(json))
                    loadUsers(page + 1);
                else
                    updateUsersCount();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure only toasts: the chain stops and updateUsersCount is never called.
                Utils.toast(BlockedUsersActivity.this, R.string.server_error);
            }
        });
    }

    /**
     * Uses the adapter's current count, so a later call after changes to the adapter shows the new
     * total.
     */
    public void updateUsersCount() {
        ((TextView) findViewById(R.id.tvUsersCount)).setText(getString(R.string.blocked_users_count, adapter.getCount()));
        findViewById(R.id.tvNoUsers).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
