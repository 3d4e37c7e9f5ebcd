/*
 * Drives the home screen's publications feed end to end through Robolectric against a seeded test
 * backend. openFeed launches the home activity, taps the publications button on the welcome
 * fragment and waits until the pager has moved and rows are on screen. shown() turns the
 * fragment's RecyclerView into "Group: text" strings that the tests compare. The tests cover the
 * three tabs, reloading, a group result while hot is showing, a user without groups, and paging on
 * from a publication opened in hot. The last test checks FeedAdapter's change notifications
 * directly, without the UI.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.activity.PublicationsActivity;
import com.renlavio.android.mobile.bebar.adapter.FeedAdapter;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Serializer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

import static com.renlavio.android.mobile.bebar.StartApp.fragment;
import static com.renlavio.android.mobile.bebar.StartApp.launch;
import static com.renlavio.android.mobile.bebar.StartApp.run;
import static com.renlavio.android.mobile.bebar.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: the publications feed of the home screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class HomePopularFragmentTest {

    private HomeActivity home;
    // Root view of HomePopularFragment, set by openFeed or by the no-groups test; shown() reads
    // its list, so it must be set first.
    private View feed;

    @After
    public void tearDown() {
        // Stops the backend that each test starts through TestBackend.signIn.
        TestBackend.stop();
    }

    /** Group name and text of each shown publication. */
    private List<String> shown() {
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recyclerFeed);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            // Rows without a group-name view are skipped, so only publication rows are listed,
            // each as "Group: text", e.g. "Tech Talk: Friday mood".
            if (c.findViewById(R.id.tvGroupName) != null)
                out.add(((TextView) c.findViewById(R.id.tvGroupName)).getText() + ": " + ((TextView) c.findViewById(R.id.tvText)).getText());
        }
        return out;
    }

    private TabHost openFeed() throws Exception {
        home = (HomeActivity) launch();
        // The fragment's view is taken right after launch, before the pager is visible; later
        // steps keep reading this same view.
        feed = fragment(home, HomePopularFragment.class).getView();
        until(() -> home.findViewById(R.id.homePager).getVisibility() == View.VISIBLE);
        fragment(home, HomeWelcomeFragment.class).getView().findViewById(R.id.publicationsBtn).performClick();
        // The wait needs the pager on index 2 and at least one row, so callers may read
        // shown().get(0) at once.
        until(() -> ((ViewPager) home.findViewById(R.id.homePager)).getCurrentItem() == 2 && !shown().isEmpty());
        return (TabHost) feed.findViewById(R.id.tabHost);
    }

    @Test
    public void showsMyFeedHotAndFresh() throws Exception {
        TestBackend.signIn(1);
        TabHost tabs = openFeed();
        // With followed groups the feed opens on tab 0, my feed.
        assertEquals(0, tabs.getCurrentTab());
        List<String> mine = Arrays.asList("Jazz Lovers", "Film Club", "Street Photo", "Tech Talk");
        // The group name is the text before the first colon, and it must be one of the four groups
        // user 1 follows.
        for (String pub : shown()) assertTrue(pub, mine.contains(pub.substring(0, pub.indexOf(':'))));

        // Tab 1 is hot; the wait is for a row from a group outside my feed, then the first row is
        // checked.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        until(() -> shown().contains("Mountain Trails: Sunrise at the pass"));
        assertEquals("Jazz Lovers: Saturday jam session, who's in?", shown().get(0));

        // Tab 2 is fresh, which puts a different publication first.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        until(() -> shown().contains("Sunday Football: Match day"));
        assertEquals("Tech Talk: Friday mood", shown().get(0));
    }

    @Test
    public void aReloadedFeedStartsAgainFromItsFirstPage() throws Exception {
        TestBackend.signIn(1);
        openFeed();
        String first = shown().get(0);
        // invalidate reloads the feed, and run(500) gives the reload time before the wait below
        // reads the rows again.
        fragment(home, HomePopularFragment.class).invalidate();
        run(500);
        until(() -> !shown().isEmpty());
        // The first row matches the one from before the reload, so the reload started again from
        // the first page.
        assertEquals(first, shown().get(0));
    }

    @Test
    public void aGroupChangedWhileHotIsShownLeavesMyFeedItsOwn() throws Exception {
        TestBackend.signIn(1);
        TabHost tabs = openFeed();
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        until(() -> shown().contains("Mountain Trails: Sunrise at the pass"));
        // Hands the fragment a changed group that user 1 does not follow while hot is showing,
        // with the request code and extra the fragment reads.
        fragment(home, HomePopularFragment.class).onActivityResult(55055, Activity.RESULT_OK,
                new Intent().putExtra("bar", (Parcelable) new Group(9999, "Elsewhere", "", "", true)));
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        run(500);
        until(() -> !shown().isEmpty());
        List<String> mine = Arrays.asList("Jazz Lovers", "Film Club", "Street Photo", "Tech Talk");
        // My feed must still hold only followed groups, so the group handed over on hot did not
        // enter it.
        for (String pub : shown()) assertTrue(pub, mine.contains(pub.substring(0, pub.indexOf(':'))));
    }

    @Test
    public void withoutGroupsMyFeedAndPublishingAreHidden() throws Exception {
        TestBackend.signIn(8);
        // Removing every follower row of user 8 leaves that user in no group before the app
        // starts.
        TestBackend.server.store().table("followers").values().removeIf(f -> f.optLong("user") == 8);
        home = (HomeActivity) launch();
        feed = fragment(home, HomePopularFragment.class).getView();
        TabHost tabs = (TabHost) feed.findViewById(R.id.tabHost);
        // Without groups the tabs start on hot, tab 1; the wait also needs rows on screen.
        until(() -> tabs.getCurrentTab() == 1 && !shown().isEmpty());
        assertEquals(View.GONE, tabs.getTabWidget().getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, feed.findViewById(R.id.ibContent).getVisibility());
    }

    @Test
    public void aPublicationOpenedFromHotPagesOnWithHotsNextPage() throws Exception {
        // signIn returns the server, whose store tables are edited before launch so the app sees
        // the extra rows.
        Map<Long, JSONObject> messages = TestBackend.signIn(1).store().table("messages"), pins = TestBackend.server.store().table("pins");
        // Twenty-five copies of message 4 (ids 200 to 224) are pinned in group 1 by user 3, so hot
        // has more than its first rows to page through.
        for (long id = 200; id < 225; id++) {
            // Each copy is re-parsed from message 4's text, so changing its id and text leaves
            // message 4 itself untouched.
            messages.put(id, new JSONObject(messages.get(4L).toString()).put("id", id).put("text", "Extra " + id));
            // Pin creation dates fall back one second per id, e.g. id 200 is 200 s old and id 224
            // is 224 s old.
            pins.put(id, new JSONObject().put("id", id).put("message", id).put("sender", 3).put("bar", 1).put("parent", 0)
                    .put("creation_date", System.currentTimeMillis() - id * 1000));
        }
        TabHost tabs = openFeed();
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        until(() -> !shown().isEmpty() && shown().get(0).startsWith("Jazz Lovers: Saturday jam"));
        ((RecyclerView) feed.findViewById(R.id.recyclerFeed)).getChildAt(0).performClick();
        // The tap only records the started intent, so the publications activity is built from it
        // by hand.
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        PublicationsActivity pubs = Robolectric.buildActivity(PublicationsActivity.class, opened).setup().get();
        ViewPager pager = (ViewPager) pubs.findViewById(R.id.pubsPager);
        // count is the number of pages the activity received; contentPage is the feed page
        // reached, so with the default 0 the next page is 1.
        int count = pager.getAdapter().getCount(), next = opened.getIntExtra("contentPage", 0) + 1;
        List<Long> hot = new ArrayList<>();
        // Fetches hot's next page straight from the client to know which ids the pager should
        // append.
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).getPopularsHot(next, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    JSONArray items = new JSONObject(new String(body)).getJSONObject("_embedded").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) hot.add(items.getJSONObject(i).getLong("id"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        until(() -> !hot.isEmpty());

        // Moving to the last page makes the pager load more, and the wait needs the count to grow
        // beyond what the feed passed in.
        pager.setCurrentItem(count - 1);
        until(() -> pager.getAdapter().getCount() > count);
        pubs.onBackPressed();
        List<Long> paged = new ArrayList<>();
        // The saved list is read after back is pressed; the entries from index count on must be
        // exactly hot's next page, in order, and not my feed's.
        for (Publication p : Serializer.loadPublications(pubs).subList(count, count + hot.size())) paged.add(p.getId());
        assertEquals(hot, paged);
    }

    @Test
    public void theFeedTellsItsListExactlyWhichRowsChanged() {
        FeedAdapter adapter = new FeedAdapter(RuntimeEnvironment.getApplication(), true, 0);
        // told collects the adapter's change notifications as short strings, in the order the
        // adapter sends them.
        List<String> told = TestBackend.told(adapter);
        adapter.addItems(Arrays.<Item>asList(TestBackend.pub(1), TestBackend.pub(2)));
        adapter.addItems(new ArrayList<Publication>(Arrays.asList(TestBackend.pub(3), TestBackend.pub(4), TestBackend.pub(5))));
        adapter.removeFooter();
        adapter.addFooter();
        adapter.removeFooter();
        adapter.setItems(Arrays.<Item>asList(TestBackend.pub(6)));
        // Two items into an empty list give "+0x2", three more give "+2x3", and the footer is
        // added at 5 and removed from 5. The first removeFooter, with no footer present, sends
        // nothing, and setItems sends one whole-list change.
        assertEquals(Arrays.asList("+0x2", "+2x3", "+5x1", "-5x1", "all"), told);
        // After setItems with one publication and no footer, the adapter counts one row.
        assertEquals(1, adapter.getItemCount());
    }
}
