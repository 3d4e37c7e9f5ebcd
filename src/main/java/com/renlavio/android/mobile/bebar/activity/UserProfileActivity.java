/*
 * Shows a user's profile: the username from the intent's "user" extra appears at once, and only
 * after the session token is refreshed does it pick a profile controller and start a two-column
 * grid of the user's publications, loaded page by page. The paging state in curPage, pagesTotal
 * and canLoad is shared by the scroll listener and the HTTP callbacks, and canLoad keeps a second
 * page request from starting while one is pending. Activity results and permission results go to
 * the controller once one is set and are dropped before that. What is returned to the calling
 * screen is set through setDeletedFriend and removeDeletedFriend.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.profile_controller.FriendProfileController;
import com.renlavio.android.mobile.bebar.activity.profile_controller.MyProfileController;
import com.renlavio.android.mobile.bebar.activity.profile_controller.ProfileController;
import com.renlavio.android.mobile.bebar.activity.profile_controller.UserProfileController;
import com.renlavio.android.mobile.bebar.adapter.FeedAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Friendship;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile of the user in the "user" extra. The controller bound to the layout depends on who that
 * is: oneself, a friend or pending friend (the relation comes from the server), or anyone else.
 */
public class UserProfileActivity extends BaseActivity {

    /**
     * Read from the intent in onCreate before anything else uses it; every later step reads its id
     * or username.
     */
    private User user;
    /**
     * Null until pickController sets it. For someone other than oneself it is set only when the
     * relation request succeeds, which is why the forwarding methods check for null.
     */
    private ProfileController controller;
    private FeedAdapter feedAdapter;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * curPage is the last page requested, 0 before any. pagesTotal stays -1 until the first
     * successful response supplies it.
     */
    private int curPage, pagesTotal = -1;
    /**
     * False while a page request is in flight, so the many onScrolled calls during one fling start
     * at most one request.
     */
    private boolean canLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // notifyDataChanged on the next line dereferences this at once, so the activity needs the
        // extra to be present.
        user = getIntent().getParcelableExtra("user");
        notifyDataChanged();
        findViewById(R.id.ibBack).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The back button goes through onBackPressed, so it also closes the open photo
                // panel before it leaves the screen.
                onBackPressed();
            }
        });
        // The relation and publication requests wait for this callback, so they carry a token that
        // has just been refreshed.
        TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {
                pickController();
                showPublications();
            }
        });
    }

    /** The user's publications, in the home feed's grid; the next page loads as the list nears its end. */
    private void showPublications() {
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recyclerFeed);
        // Two spans, which is why the scroll listener reads index 1 of the last-visible positions:
        // the array holds one entry per span.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        feedAdapter = new FeedAdapter(this, true, 0);
        recycler.setAdapter(feedAdapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastVisible = layoutManager.findLastVisibleItemPositions(null);
                // The next page is asked for when the second column's last visible item is within
                // four of the end. For example, with 20 items loading starts once that position
                // reaches 16.
                if (lastVisible[1] >= feedAdapter.getItemCount() - 4 && canLoad) loadPublications();
            }
        });
        // The first page is requested straight away, without waiting for a scroll.
        loadPublications();
    }

    private void loadPublications() {
        // curPage 0 always passes, so the first request goes out before pagesTotal is known. With
        // pagesTotal 3, a call made after page 3 has loaded sees 3 >= 3 and returns.
        if (curPage > 0 && curPage >= pagesTotal) return;
        // The page is counted before the request, so the callbacks see the page number they asked
        // for; onFailure undoes it.
        curPage++;
        canLoad = false;
        httpClient.getPinsFromUser(prefs.getString("token", ""), user.getId(), curPage, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                // Read only from the first successful response and then kept for the life of the
                // screen.
                if (pagesTotal == -1) pagesTotal = JsonParser.getPagesTotal(response);
                JsonParser.parseUserPublications(response, new JsonParser.OnListParsedListener<Publication>() {
                    @Override
                    public void onDataParsed(List<Publication> list) {
                        // The adapter is given a copy of the list, and contentPage records the
                        // page that was just added.
                        feedAdapter.addItems(new ArrayList<Publication>(list));
                        feedAdapter.contentPage = curPage;
                        // Loading is turned back on only after the page is in the adapter, so
                        // scrolling during the request or the parse cannot ask for the next page
                        // early.
                        canLoad = true;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Rolling back the page makes the next scroll near the end retry the same page.
                curPage--;
                canLoad = true;
            }
        });
    }

    private void pickController() {
        final View root = findViewById(android.R.id.content);
        // -1 when no id is stored.
        final long myId = prefs.getLong("userId", -1);
        // Your own profile is recognised locally, without asking the server about the relation.
        if (user.getId() == myId) {
            setController(new MyProfileController(this, user, root));
            return;
        }
        httpClient.getRelation(myId, user.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // State 0: no relation; otherwise the initiator tells who asked.
                Friendship friendship = JsonParser.parseFriendship(new String(responseBody));
                // Any nonzero state gets the friend controller. It is told whether you sent the
                // request and whether the state is exactly 1.
                if (friendship.getState() == 0)
                    setController(new UserProfileController(UserProfileActivity.this, user, root));
                else
                    setController(new FriendProfileController(UserProfileActivity.this, user, root,
                            friendship.getInitiatorId() == myId, friendship.getState() == 1));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only a toast is shown, and no controller is set, so activity and permission
                // results are not forwarded on this screen.
                Utils.toast(UserProfileActivity.this, getString(R.string.server_error));
            }
        });
    }

    public void setController(ProfileController controller) {
        this.controller = controller;
    }

    /**
     * Public so that other code can refresh the name after changing the user; it reads the
     * username from the current user object.
     */
    public void notifyDataChanged() {
        ((TextView) findViewById(R.id.userNameTV)).setText(user.getUsername());
    }

    /** The friends list (request 18081) gets the removed friend back to drop it. */
    public void setDeletedFriend(User friend) {
        // The cast selects the Parcelable overload of putExtra. The result reaches the caller when
        // this activity finishes.
        setResult(RESULT_OK, new Intent().putExtra("toDelete", (Parcelable) friend));
    }

    public void removeDeletedFriend() {
        // Replaces any earlier RESULT_OK, so the caller gets no friend to drop.
        setResult(RESULT_CANCELED);
    }

    /**
     * Returns the same object this screen displays, so changes made to it show up after
     * notifyDataChanged.
     */
    public User getProfileUser() {
        return user;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class handles the result first, then the controller, if one has been picked.
        if (controller != null)
            controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (controller != null)
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Back first closes the full-size photo panel if it is open. */
    @Override
    public void onBackPressed() {
        View photo = findViewById(R.id.photo);
        if (photo.getVisibility() == View.VISIBLE)
            Animator.slideRight(photo, this);
        else
            super.onBackPressed();
    }
}
