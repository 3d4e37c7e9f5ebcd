/*
 * Robolectric tests of SearchUsersActivity signed in as user 1. open builds a new screen before
 * each test, and search() types a name and fires the keyboard's search action. names() reads the
 * users from the list's adapter, and friend requests are checked as rows in the store's
 * "friendships" table. Holding the store's lock keeps the backend from answering, which lets a
 * test start a second step while the first request is still pending.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.adapter.UsersAdapter;
import com.renlavio.android.mobile.bebar.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J35 as ana (1): searching users by name from the account panel's "add friends" and asking one for friendship. */
@RunWith(RobolectricTestRunner.class)
public class SearchUsersActivityTest {

    private Store store;
    private SearchUsersActivity screen;
    private ListView list;

    /**
     * Each test gets a new session and a new screen, so lists and toasts do not carry over.
     */
    @Before
    public void open() throws Exception {
        store = TestBackend.signIn(1).store();
        screen = Robolectric.buildActivity(SearchUsersActivity.class).setup().get();
        list = (ListView) screen.findViewById(R.id.lvUsers);
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private void search(String name) {
        EditText field = (EditText) screen.findViewById(R.id.etUsername);
        field.setText(name);
        // Fires the same handler as the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items, so no layout is needed.
        for (User u : ((UsersAdapter) list.getAdapter()).getItems()) names.add(u.getUsername());
        return names;
    }

    @Test
    public void aNewSearchReplacesTheOneUnderWayAndAddingAsksForFriendship() throws Exception {
        synchronized (store) { // the server waits: the first search is still unanswered when the second starts
            search("an");
            search("eva");
        }
        TestBackend.waitFor(() -> names().equals(Arrays.asList("eva")));
        // Settles and checks again so a late answer to "an" cannot still replace the result.
        TestBackend.settle();
        assertEquals(Arrays.asList("eva"), names());

        list.getChildAt(0).findViewById(R.id.ivAdd).performClick();
        // The asked user leaves the list once the request succeeds.
        TestBackend.waitFor(() -> names().isEmpty());
        assertEquals(screen.getString(R.string.friend_request_sent), ShadowToast.getTextOfLatestToast());
        // The request to user 5 (eva) is stored as not yet accepted.
        assertFalse(store.first("friendships", "user", 1, "friend", 5).getBoolean("accepted"));
    }

    @Test
    public void anEmptyOrUnmatchedSearchSaysSo() throws Exception {
        search("");
        // An empty name gives the R.string.enter_username toast with "!" appended.
        assertEquals(screen.getString(R.string.enter_username) + "!", ShadowToast.getTextOfLatestToast());
        search("zzz");
        // A name that matches nobody shows the no-results view and leaves the list empty.
        TestBackend.waitFor(() -> screen.findViewById(R.id.tvNoResults).getVisibility() == View.VISIBLE);
        assertTrue(names().isEmpty());
    }

    @Test
    public void aRowRemovedWhileARequestIsUnderWayLeavesTheRightUserAsked() throws Exception {
        search("v");
        TestBackend.waitFor(() -> names().equals(Arrays.asList("eva", "hugo")));
        UsersAdapter users = (UsersAdapter) list.getAdapter();
        // Binds hugo's row at position 1 before eva's row above it is removed.
        View hugo = users.getView(1, null, list);
        synchronized (store) { // hugo's request is still unanswered when eva's row goes
            hugo.findViewById(R.id.ivAdd).performClick();
            users.removeItem(users.getItem(0));
        }
        TestBackend.waitFor(() -> names().isEmpty());
        // The request must still go to user 8 (hugo), even though his position changed while it
        // was pending.
        assertFalse(store.first("friendships", "user", 1, "friend", 8).getBoolean("accepted"));
    }
}
