/*
 * onCreate reads the group id, binds the adapter and starts loadBanned at page 1. Each successful
 * page appends its parsed followers and asks for the next page until the response's page total is
 * reached, and only then hides the progress bar and sets the empty view. Going back always returns
 * the adapter's unbanned ids, even when the list is empty.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.BannedUsersAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;

import cz.msebera.android.httpclient.Header;

/**
 * Lists the members banned from the group in "group"; the adapter unbans them on the server and
 * the ids of the unbanned go back to the group screen as "unbannedIds".
 */
public class BannedUsersActivity extends BaseActivity {

    private BannedUsersAdapter adapter;
    private long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned_users);
        // The "group" extra is required: only its id is kept, and the adapter gets the same id for
        // its unban calls.
        groupId = ((Group) getIntent().getParcelableExtra("group")).getId();
        adapter = new BannedUsersAdapter(this, groupId);
        ((ListView) findViewById(R.id.lvBanned)).setAdapter(adapter);
        findViewById(R.id.ibBack).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
        loadBanned(1);
    }

    /** Loads every page, one after the other. */
    private void loadBanned(final int page) {
        // Shown again before each page request, so it stays up through the whole chain of pages.
        findViewById(R.id.pbBanned).setVisibility(View.VISIBLE);
        httpClient.getBannedFollowers(groupId, page, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                adapter.addItems(JsonParser.parseFollowers(response));
                // With a page total of 3, pages 1 and 2 recurse and page 3 ends the chain. A total
                // of 0 or 1 ends it after the first page.
                if (page < JsonParser.getPagesTotal(response)) {
                    loadBanned(page + 1);
                } else {
                    // The empty view is attached only once every page is in, so the no-banned text
                    // cannot show while pages are still loading.
                    findViewById(R.id.pbBanned).setVisibility(View.GONE);
                    ((ListView) findViewById(R.id.lvBanned)).setEmptyView(findViewById(R.id.tvNoBanned));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed page ends the chain: pages already loaded stay listed, and no empty
                // view is set.
                findViewById(R.id.pbBanned).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives the ids.
        setResult(RESULT_OK, new Intent().putExtra("unbannedIds", adapter.getUnbanned()));
        super.onBackPressed();
    }
}
