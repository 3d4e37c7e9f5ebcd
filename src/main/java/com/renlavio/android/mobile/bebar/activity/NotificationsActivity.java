/*
 * Shows one user's notifications page by page in NotificationsAdapter: page 1 on create, then the
 * next page when the scroll listener sees the end within five rows. curPage, pagesTotal and
 * canLoad are shared by the listener and the HTTP callbacks, and the page count comes from the
 * first successful response. Parsing goes through JsonParser.parseNotifications, whose callback
 * adds the items and reopens loading. A result from a group opened with request 55055 is handed
 * back to this screen's caller.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.adapter.NotificationsAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Notification;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;

import cz.msebera.android.httpclient.Header;

import java.util.List;

/**
 * The notifications of the user in the "userId" extra (the signed-in user without it), page by
 * page as the list is scrolled.
 */
public class NotificationsActivity extends BaseActivity {

    private NotificationsAdapter adapter;
    private String userId;

    private int curPage = 0;
    private int pagesTotal = -1;
    private boolean canLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // Without the extra, the stored signed-in id is used as a string; with none stored it
        // becomes "-1".
        userId = getIntent().hasExtra("userId") ? getIntent().getStringExtra("userId") : String.valueOf(prefs.getLong("userId", -1));
        findViewById(R.id.ibBack).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        ListView lvNotifications = (ListView) findViewById(R.id.lvNotifications);
        adapter = new NotificationsAdapter(this);
        lvNotifications.setAdapter(adapter);
        lvNotifications.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Same trigger as the friends list: e.g. 30 rows, first visible 22, 4 visible
                // gives 26 >= 25, so a load starts.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 5 && firstVisibleItem > 0 && canLoad)
                    loadNotifications();
            }
        });
        loadNotifications();
    }

    private void loadNotifications() {
        curPage++;
        // The first page goes through while pagesTotal is still -1; later pages stop once past the
        // count.
        if (curPage > pagesTotal && curPage != 1)
            return;
        // Blocks scroll-triggered loads until this request ends.
        canLoad = false;
        httpClient.getNotifications(userId, curPage, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (pagesTotal == -1)
                    pagesTotal = JsonParser.getPagesTotal(response);
                JsonParser.parseNotifications(response, new JsonParser.OnListParsedListener<Notification>() {
                    @Override
                    public void onDataParsed(List<Notification> parsedList) {
                        adapter.addItems(parsedList);
                        // Loading reopens only when the parsed list is delivered, not as soon as
                        // the response arrives.
                        canLoad = true;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Undoes the increment so the same page is requested on the next scroll.
                curPage--;
                canLoad = true;
            }
        });
    }

    /** A group opened from a notification (request 55055) comes back with "bar"; it is passed on. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // setResult only stores the data; the caller receives it when this screen finishes.
        if (requestCode == 55055 && resultCode == RESULT_OK && data != null)
            setResult(RESULT_OK, data);
    }
}
