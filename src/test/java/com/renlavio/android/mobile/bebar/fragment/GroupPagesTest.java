/*
 * Runs GroupActivity against TestBackend, signed in as user 1, and checks the group's feed and
 * members pages. The feed must page when scrolled to its end or when all its rows fit on screen.
 * The members list must show the creator line, filter by name and mark who is online, and the
 * notification checkboxes must save or roll back. Some tests drive the adapters directly to check
 * change notifications, rebinding and GIF playback. Views are measured and laid out by hand
 * because nothing draws them here, and most checks poll with TestBackend.waitFor because server
 * replies arrive asynchronously.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.adapter.PublicationsAdapter;
import com.renlavio.android.mobile.bebar.adapter.holders.PublicationHolder;
import com.renlavio.android.mobile.bebar.model.Item;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29 a group's feed, J30 its members list and J31 the member's notification switches, from the group screen as ana (1). */
@RunWith(RobolectricTestRunner.class)
public class GroupPagesTest {

    /**
     * Controller for the activity the current test opened; it stays null in tests that only build
     * adapters, which is why tearDown checks it.
     */
    private ActivityController<GroupActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestBackend.signIn(1);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        TestBackend.stop();
    }

    private GroupActivity open(long barId) throws Exception {
        // setup() takes the activity through create, start and resume; the group id is passed as
        // the long "barId" extra.
        screen = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", barId)).setup();
        GroupActivity a = screen.get();
        // Waits until the join button has its listener and the members fragment has a view, which
        // every caller relies on.
        TestBackend.waitFor(() -> a.findViewById(R.id.joinBtn).hasOnClickListeners() && members(a).getView() != null);
        return a;
    }

    private static GroupMembersFragment members(GroupActivity a) {
        // The members page is whichever fragment sits in fragment_container.
        return (GroupMembersFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Measures and lays out the view at 720 px wide and the given height; a RecyclerView only
     * creates child rows during layout, so without this getChildCount stays zero.
     */
    private static void layout(View v, int height) {
        v.measure(makeMeasureSpec(720, EXACTLY), makeMeasureSpec(height, EXACTLY));
        v.layout(0, 0, 720, height);
    }

    /** The member row with that name, or null. */
    private static View row(RecyclerView list, String name) {
        // A 3000 px tall layout leaves room for the member rows, so the name search is not limited
        // to a short first screen.
        layout(list, 3000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvUserName)).getText().toString())) return list.getChildAt(i);
        return null;
    }

    private static boolean online(RecyclerView list, String name) {
        View row = row(list, name);
        // A member counts as online only when its row exists and its dot is VISIBLE; a missing row
        // gives false.
        return row != null && row.findViewById(R.id.ivDotOnline).getVisibility() == View.VISIBLE;
    }

    /** Jazz Lovers' feed after its first page, with 12 more publications on the server. */
    private RecyclerView feedWithTwelveMorePins() throws Exception {
        // Creation dates step back one minute per id: pin 301 is 60,000 ms old and pin 312 is
        // 720,000 ms old, so 301 is the newest of the twelve.
        long now = System.currentTimeMillis();
        for (long id = 301; id <= 312; id++)
            TestBackend.server.store().table("pins").put(id, new JSONObject().put("id", id).put("message", 1).put("sender", 2)
                    .put("bar", 1).put("parent", 0).put("creation_date", now - id * 60000));
        GroupActivity a = open(1);
        TestBackend.waitFor(() -> a.getFeedFragment().getView() != null);
        RecyclerView feed = (RecyclerView) a.getFeedFragment().getView().findViewById(R.id.recycler_feed);
        PublicationsAdapter pubs = (PublicationsAdapter) feed.getAdapter();
        // The first page holds 10 items; the rest stay on the server until the feed asks for more.
        TestBackend.waitFor(() -> pubs.getItems().size() == 10);
        return feed;
    }

    @Test
    public void theFeedLoadsItsNextPageWhenScrolledToTheEnd() throws Exception {
        RecyclerView feed = feedWithTwelveMorePins();
        PublicationsAdapter pubs = (PublicationsAdapter) feed.getAdapter();
        // Lets pending work finish, so the assertion shows that no further page was fetched
        // without a scroll.
        TestBackend.settle();
        assertEquals(10, pubs.getItems().size());

        // Laying out, scrolling to the last loaded row (index 9) and laying out again brings the
        // feed's end into view, which triggers the next request.
        layout(feed, 400);
        feed.scrollToPosition(9);
        layout(feed, 400);
        // The next page adds 5 items for 15 in all: the first is the newest added pin, 301, and
        // the fifteenth is pin 3.
        TestBackend.waitFor(() -> pubs.getItems().size() == 15);
        assertEquals(301, pubs.getItems().get(0).getId());
        assertEquals(3, pubs.getItems().get(14).getId());
    }

    @Test
    public void theFeedLoadsItsNextPageWhenAllItsRowsFitOnScreen() throws Exception {
        RecyclerView feed = feedWithTwelveMorePins();
        PublicationsAdapter pubs = (PublicationsAdapter) feed.getAdapter();
        // At 30000 px all ten rows fit at once, so the next page must be requested with no scroll
        // at all.
        layout(feed, 30000);
        TestBackend.waitFor(() -> pubs.getItems().size() == 15);
    }

    @Test
    public void theMembersListShowsTheCreatorFiltersAndMarksWhoIsOnline() throws Exception {
        GroupActivity a = open(1);
        View v = members(a).getView();
        RecyclerView list = (RecyclerView) v.findViewById(R.id.recycler_members);
        // Group 1 has five members, and the admin must be known before the creator line is read.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 5 && a.getAdmin() != null);
        String created = ((TextView) v.findViewById(R.id.tvGroupCreateDate)).getText().toString();
        // The creator line must start with the created_by string, a space, the creator's name and
        // another space; the actual text is the failure message.
        assertTrue(created, created.startsWith(a.getString(R.string.created_by) + " ana "));
        // ana's own socket is in the group's list of online users, which the list applies after 3 s
        for (int i = 0; i < 100 && !online(list, "ana"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(online(list, "ana"));
        assertFalse(online(list, "carla"));

        ((EditText) v.findViewById(R.id.etSearchFriend)).setText("car");
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(row(list, "carla") != null);
    }

    @Test
    public void theNotificationSwitchesAreSavedForTheMember() throws Exception {
        GroupActivity a = open(5);
        View v = members(a).getView();
        CheckBox mute = (CheckBox) v.findViewById(R.id.cbMuteGroup);
        // Waiting for the mute box to be checked means the member's saved settings have loaded
        // before any click.
        TestBackend.waitFor(mute::isChecked);
        mute.performClick();
        v.findViewById(R.id.cbOwnerEnter).performClick();
        v.findViewById(R.id.cbDisableNotifications).performClick();
        // f is the server's stored record for group 5 and user 1; the checks read it once the
        // client's requests have updated it.
        JSONObject f = TestBackend.server.store().member(5, 1);
        // Waits until the mute box is disabled and notify_messages is false; the two assertions
        // that follow check that the other two clicks were saved as well.
        TestBackend.waitFor(() -> !mute.isEnabled() && !f.getBoolean("notify_messages"));
        assertFalse(f.getBoolean("silent_notifications"));
        assertTrue(f.getBoolean("notify_owner_enters"));
    }

    @Test
    public void aSwitchTheServerRefusesIsTurnedBack() throws Exception {
        GroupActivity a = open(5);
        CheckBox mute = (CheckBox) members(a).getView().findViewById(R.id.cbMuteGroup);
        TestBackend.waitFor(mute::isChecked);
        // Removing follower record 15 from the server makes the next save fail.
        TestBackend.server.store().table("followers").remove(15L);
        mute.performClick();
        // The box flips at once on click, before any reply arrives.
        assertFalse(mute.isChecked());
        // After the refusal the box returns to checked, and the group object still reports itself
        // muted.
        TestBackend.waitFor(mute::isChecked);
        assertTrue(a.getBar().isMuted());
    }

    @Test
    public void theGroupFeedTellsItsListExactlyWhichRowsChanged() {
        // Built without an activity; TestBackend.told logs each change notification the adapter
        // sends.
        PublicationsAdapter adapter = new PublicationsAdapter(RuntimeEnvironment.getApplication(), false, 0);
        List<String> told = TestBackend.told(adapter);
        adapter.setItems(Arrays.<Item>asList(TestBackend.pub(1)));
        adapter.addItems(new ArrayList<Publication>(Arrays.asList(TestBackend.pub(2), TestBackend.pub(3))));
        adapter.removeFooter();
        adapter.addFooter();
        adapter.removeFooter();
        // Expected log: setItems tells all, the two added items are one range of 2 at position 1,
        // the footer is one item at position 3 added and then removed, and the first removeFooter
        // with no footer tells nothing.
        assertEquals(Arrays.asList("all", "+1x2", "+3x1", "-3x1"), told);
        // Three publications and no footer remain.
        assertEquals(3, adapter.getItemCount());
    }

    /** The group's feed once it holds that many publications, settled and laid out tall. */
    private RecyclerView laidOutFeed(long barId, int rows) throws Exception {
        GroupActivity a = open(barId);
        TestBackend.waitFor(() -> a.getFeedFragment().getView() != null);
        RecyclerView feed = (RecyclerView) a.getFeedFragment().getView().findViewById(R.id.recycler_feed);
        // Waits for at least the given number of rows, then settles and lays out 3000 px tall so
        // those rows have bound holders.
        TestBackend.waitFor(() -> ((PublicationsAdapter) feed.getAdapter()).getItems().size() >= rows);
        TestBackend.settle();
        layout(feed, 3000);
        return feed;
    }

    @Test
    public void aRowReboundToAPublicationWithoutRepostsShowsNoRepostCount() throws Exception {
        RecyclerView feed = laidOutFeed(1, 2);
        PublicationsAdapter pubs = (PublicationsAdapter) feed.getAdapter();
        // Row 0 gets 3 reposts and row 1 none; binding both to one holder checks that the second
        // bind clears the text left by the first.
        pubs.getItems().get(0).setRepins(3);
        pubs.getItems().get(1).setRepins(0);
        PublicationHolder row = (PublicationHolder) feed.findViewHolderForAdapterPosition(0);
        pubs.onBindViewHolder(row, 0);
        assertEquals("3", row.tvReposts.getText().toString());
        pubs.onBindViewHolder(row, 1);
        assertEquals("", row.tvReposts.getText().toString());
    }

    @Test
    public void aGifInTheGroupFeedPlaysWhenItsBadgeIsTapped() throws Exception {
        // The test expects group 6's first publication to be a GIF.
        RecyclerView feed = laidOutFeed(6, 1);
        PublicationsAdapter pubs = (PublicationsAdapter) feed.getAdapter();
        PublicationHolder row = (PublicationHolder) feed.findViewHolderForAdapterPosition(0);
        row.ivType.performClick();
        // Tapping the type badge makes the adapter keep that row's thumbnail as gifHolder;
        // reference equality checks that it is the same view.
        assertTrue(pubs.gifHolder == row.ivThumb);
        pubs.stopGif();
        // After stopGif the type badge is shown again.
        assertEquals(View.VISIBLE, row.ivType.getVisibility());
    }

    @Test
    public void switchesTurnedBackAfterARefusalAreNotSentAgain() throws Exception {
        GroupActivity a = open(5);
        View v = members(a).getView();
        CheckBox mute = (CheckBox) v.findViewById(R.id.cbMuteGroup), owner = (CheckBox) v.findViewById(R.id.cbOwnerEnter),
                off = (CheckBox) v.findViewById(R.id.cbDisableNotifications);
        TestBackend.waitFor(mute::isChecked);
        // The removed record is kept as f so it can be put back later.
        JSONObject f = TestBackend.server.store().table("followers").remove(15L);
        mute.performClick();
        owner.performClick();
        off.performClick();
        // After all three refusals each switch is back to its earlier state: mute checked, the
        // other two unchecked.
        TestBackend.waitFor(() -> mute.isChecked() && !owner.isChecked() && !off.isChecked());
        TestBackend.settle();
        // once the server takes requests again, none of the three switches sends another one
        String[] keys = {"silent_notifications", "notify_messages", "notify_owner_enters"};
        // The three keys are cleared before the record goes back, so any request sent after this
        // would show up as a key reappearing.
        for (String k : keys) f.remove(k);
        TestBackend.server.store().table("followers").put(15L, f);
        TestBackend.settle();
        // None of the keys came back, so the switches that were turned back sent nothing more.
        for (String k : keys) assertFalse(k, f.has(k));
        assertTrue(mute.isChecked() && a.getBar().isMuted());
    }
}
