/*
 * Drives the Discover page of HomeActivity through the StartApp helpers and TestBackend. It covers
 * the category rows and See all, the name search and its empty result, and a search reply that
 * arrives after the page is gone. It also follows a user with no groups who joins suggested
 * groups. Two tests check the discover adapters directly. Rows are filled from server replies, so
 * each check waits on its view before reading it.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.adapter.discover.DiscoverAdapter;
import com.renlavio.android.mobile.bebar.adapter.discover.DiscoverGroupsAdapterInner;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.discover.DiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.GroupsDiscoverItem;
import com.renlavio.android.mobile.bebar.model.discover.PublicationsDiscoverItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Store;

import static com.renlavio.android.mobile.bebar.StartApp.fragment;
import static com.renlavio.android.mobile.bebar.StartApp.launch;
import static com.renlavio.android.mobile.bebar.StartApp.run;
import static com.renlavio.android.mobile.bebar.StartApp.texts;
import static com.renlavio.android.mobile.bebar.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J4, J5 and J6: the Discover page of the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class HomeDiscoverFragmentTest {

    // Set by openDiscover or by the test itself, and read by the helpers below.
    private HomeActivity home;
    private View discover;

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    // Waits first for more than one tile in the followed-groups grid, then opens Discover from the
    // welcome page and waits for a known group to appear, so the rows are loaded before any test
    // touches them.
    private void openDiscover() throws Exception {
        TestBackend.signIn(1);
        home = (HomeActivity) launch();
        discover = fragment(home, HomeDiscoverFragment.class).getView();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.followRecycler);
        until(() -> grid.getChildCount() > 1);
        fragment(home, HomeWelcomeFragment.class).getView().findViewById(R.id.discoverBtn).performClick();
        until(() -> page() == 0 && texts(discover.findViewById(R.id.recyclerDiscover), false).contains("Mountain Trails"));
    }

    private int page() {
        // openDiscover expects Discover at pager page 0, and the join flow expects the
        // followed-groups grid at page 1.
        return ((ViewPager) home.findViewById(R.id.homePager)).getCurrentItem();
    }

    /** The group names of a list, in order. */
    private List<String> names(int listId) {
        // Only rows the RecyclerView has laid out are its children, so the result covers the
        // laid-out part of the list.
        RecyclerView list = (RecyclerView) discover.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvGroupName)).getText().toString());
        return names;
    }

    @Test
    public void showsSuggestedTrendingNewAndCategoryRowsAndSeesAll() throws Exception {
        openDiscover();
        RecyclerView rows = (RecyclerView) discover.findViewById(R.id.recyclerDiscover);
        // Three fixed rows plus one per category stored on the server; with 4 categories that
        // makes 7 rows.
        assertEquals(3 + TestBackend.server.store().table("categories").size(), rows.getAdapter().getItemCount());
        until(() -> texts(rows, false).containsAll(Arrays.asList("Suggested groups", "Mountain Trails", "Sunday Football",
                "Night Owls Jazz", "Trending", "Sunrise at the pass")));
        // Brings the row at position 2 into the laid-out children, where "New groups" is expected.
        rows.scrollToPosition(2);
        until(() -> texts(rows, false).contains("New groups"));

        // Clicks See all only in the row titled "New groups".
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tvCategoryName)).getText().toString().equals("New groups"))
                rows.getChildAt(i).findViewById(R.id.tvSeeAll).performClick();
        until(() -> names(R.id.recycler_groups).size() >= 2);
        // Opening See all hides the discover layout in favour of the group list, whose first entry
        // is expected to be "Night Owls Jazz".
        assertFalse(discover.findViewById(R.id.discoverLayout).isShown());
        assertEquals("Night Owls Jazz", names(R.id.recycler_groups).get(0));
    }

    @Test
    public void searchesGroupsByNameAndSaysWhenNothingIsFound() throws Exception {
        openDiscover();
        discover.findViewById(R.id.ibSearch).performClick();
        assertTrue(discover.findViewById(R.id.searchLayout).isShown());
        EditText search = (EditText) discover.findViewById(R.id.etSearch);
        search.setText("jazz");
        // onEditorAction with IME_ACTION_SEARCH stands for pressing the keyboard's search key.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The lower-case "jazz" must find both groups, in this order.
        until(() -> names(R.id.recycler_groups).equals(Arrays.asList("Jazz Lovers", "Night Owls Jazz")));

        search.setText("no such group");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty result shows the nothing_found toast and leaves the list empty.
        until(() -> home.getString(R.string.nothing_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(names(R.id.recycler_groups).isEmpty());
    }

    @Test
    public void aSearchAnsweredAfterThePageLeftIsIgnoredQuietly() throws Exception {
        openDiscover();
        HomeDiscoverFragment page = fragment(home, HomeDiscoverFragment.class);
        discover.findViewById(R.id.ibSearch).performClick();
        EditText search = (EditText) discover.findViewById(R.id.etSearch);
        search.setText("no such group");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View progress = discover.findViewById(R.id.progressGroups);
        // The progress view is shown while the request is in flight.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // commitNow removes the fragment at once, before the search reply comes back.
        home.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // The late reply must only hide the progress view, without throwing.
        until(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void userWithoutGroupsPicksAndJoinsSuggestedGroups() throws Exception {
        TestBackend.signIn(8);
        Store store = TestBackend.server.store();
        // Removing every follower record of user 8 leaves them with no groups.
        store.table("followers").values().removeIf(f -> f.optLong("user") == 8);
        home = (HomeActivity) launch();
        discover = fragment(home, HomeDiscoverFragment.class).getView();
        View welcome = fragment(home, HomeWelcomeFragment.class).getView();
        RecyclerView list = (RecyclerView) discover.findViewById(R.id.recycler_groups);
        // Waits for at least three suggestions in the adapter and at least two laid-out rows.
        until(() -> page() == 0 && list.getAdapter() != null && list.getAdapter().getItemCount() >= 3 && names(R.id.recycler_groups).size() >= 2);
        assertTrue(welcome.findViewById(R.id.noGroups).isShown());
        assertTrue(discover.findViewById(R.id.suggestedGroupsTV).isShown());

        // the suggestions come picked; the user drops the first one and joins the others
        int offered = list.getAdapter().getItemCount();
        String dropped = names(R.id.recycler_groups).get(0);
        // Tapping the first row unselects it.
        list.getChildAt(0).performClick();
        run(300);
        discover.findViewById(R.id.joinBtn).performClick();
        // Waits for the server to hold offered - 1 follower records for user 8; with 3 offered
        // that is 2.
        until(() -> store.where("followers", "user", 8).size() == offered - 1);
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.followRecycler);
        // The pager then moves to page 1, and the grid holds offered children, one more than the
        // groups joined.
        until(() -> page() == 1 && grid.getChildCount() == offered);
        assertFalse(texts(grid, false).contains(dropped));
        assertFalse(welcome.findViewById(R.id.noGroups).isShown());
    }

    @Test
    public void discoverRowsCountNoneBeforeTheyArriveAndAreReplacedWhenSetAgain() {
        // A null second argument is accepted; with no items set the count is zero.
        DiscoverAdapter rows = new DiscoverAdapter(RuntimeEnvironment.getApplication(), null);
        assertEquals(0, rows.getItemCount());
        List<DiscoverItem> items = Arrays.<DiscoverItem>asList(new PublicationsDiscoverItem(1, "Trending"), new GroupsDiscoverItem(2, "Music", 5));
        rows.setItems(items);
        // Setting the same list twice still gives two rows, so setItems replaces the list and does
        // not append.
        rows.setItems(items);
        assertEquals(2, rows.getItemCount());
    }

    @Test
    public void aPageOfGroupTilesIsToldAsAllItsNewTiles() {
        DiscoverGroupsAdapterInner tiles = new DiscoverGroupsAdapterInner(RuntimeEnvironment.getApplication());
        tiles.setItems(new ArrayList<>(Arrays.asList(new Group(1, "Jazz Lovers", "", "Music"))));
        // The recorder is attached after the first setItems so only the addItems notification is
        // logged.
        List<String> told = TestBackend.told(tiles);
        tiles.addItems(Arrays.asList(new Group(2, "Film Club", "", "Film"), new Group(3, "Tech Talk", "", "Tech")));
        // Two tiles appended after one existing tile are reported as one range insert of 2 at
        // position 1.
        assertEquals(Arrays.asList("+1x2"), told);
    }
}
