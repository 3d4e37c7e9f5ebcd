/*
 * Robolectric tests that drive PublicationsActivity against TestBackend, checking what the screen
 * shows and what ends up in the backend's tables and on the group's socket. signIn starts a
 * session and waits until the signed-in user's id is stored in preferences. open relies on that
 * id, then goes through GroupActivity: it taps the first feed row and rebuilds
 * PublicationsActivity from the intent the group screen started for result. The pager helpers
 * (page, text, shown, tap, fragment) all act on whichever page is current, so a test that swipes
 * must wait or settle before reading. ben() adds a second socket client whose recorded events let
 * tests confirm broadcasts, and tearDown disconnects those clients before stopping the backend.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.adapter.CommentsAdapter;
import com.renlavio.android.mobile.bebar.chat.SocketConst;
import com.renlavio.android.mobile.bebar.fragment.GroupFeedFragment;
import com.renlavio.android.mobile.bebar.fragment.PublicationFragment;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.Comment;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import standin.Store;

import static com.renlavio.android.mobile.bebar.StartApp.run;
import static com.renlavio.android.mobile.bebar.StartApp.until;
import static com.renlavio.android.mobile.bebar.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8-J10, J13-J17: a publication opened from its group's feed (group 1, Jazz Lovers, owned by ana), its menu and its sender's profile. */
@RunWith(RobolectricTestRunner.class)
public class PublicationsActivityTest {

    /**
     * Tables of the backend session opened by signIn; tests seed rows with table(...).put and
     * check results with first, where, get and ignores.
     */
    private Store store;
    private PublicationsActivity pubs;
    /**
     * Every raw client made by ben() is kept here so tearDown can disconnect it.
     */
    private final List<Socket> peers = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Clients are disconnected before the backend stops.
        for (Socket s : peers) s.disconnect();
        TestBackend.stop();
    }

    /** Signs the user in and keeps their data as the home screen does. */
    private void signIn(long user) throws Exception {
        // Keeps the session's store so the tests can seed and inspect the same tables the app's
        // requests reach.
        store = TestBackend.signIn(user).store();
        // The refresh callback is empty, so completion is detected by polling the stored user id
        // on the next line instead.
        TokenManager.refresh(RuntimeEnvironment.getApplication(), HttpClient.getInstance(RuntimeEnvironment.getApplication()), () -> { });
        // getLong falls back to -1 until the refresh has written "userId", so the loop ends only
        // once the signed-in user's id is stored.
        TestBackend.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("userId", -1) == user);
    }

    /** Opens group 1's feed and, once a publication and not the loading row heads it, taps its first publication (or that row's view with the given id). */
    private void open(int tapped) throws Exception {
        // Read back from preferences so the wait below can expect admin rights exactly when the
        // signed-in user is 1.
        long user = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("userId", -1);
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", 1L)).setup().get();
        // Each part must hold: the feed fragment's view exists, isAdmin matches the user, and the
        // first row contains R.id.ivComments. That view is what tells a publication row apart from
        // the loading row.
        TestBackend.waitFor(() -> feed(group) != null && group.isAdmin() == (user == 1)
                && feed(group).getChildCount() > 0 && feed(group).getChildAt(0).findViewById(R.id.ivComments) != null);
        View row = feed(group).getChildAt(0);
        (tapped == 0 ? row : row.findViewById(tapped)).performClick();
        ShadowActivity.IntentForResult next = shadowOf(group).getNextStartedActivityForResult();
        // 333 is the request code the group screen used; asserting it proves the tap started the
        // publications screen for a result.
        assertEquals(333, next.requestCode);
        // Clears the group's record of started activities once the intent has been taken.
        shadowOf(group).clearNextStartedActivities();
        // Built from the same intent, so PublicationsActivity receives exactly the extras
        // GroupActivity put in it.
        pubs = Robolectric.buildActivity(PublicationsActivity.class, next.intent).setup().get();
        TestBackend.waitFor(() -> page() != null);
        // Lets pending backend replies land before the test reads the first page.
        TestBackend.settle();
    }

    /**
     * Returns null until a GroupFeedFragment has a view, which keeps the caller's waitFor polling.
     */
    private static RecyclerView feed(GroupActivity group) {
        List<Fragment> all = group.getSupportFragmentManager().getFragments();
        // getFragments may return null, which is treated as an empty list.
        for (Fragment f : all == null ? new ArrayList<Fragment>() : all)
            if (f instanceof GroupFeedFragment && f.getView() != null) return (RecyclerView) f.getView().findViewById(R.id.recycler_feed);
        return null;
    }

    private ViewPager pager() {
        return (ViewPager) pubs.findViewById(R.id.pubsPager);
    }

    /** The view of the page on screen. */
    private View page() {
        // Asks the pager's adapter for the item at the current position and returns that
        // fragment's view. The helpers below depend on this being the page on screen.
        return ((Fragment) pager().getAdapter().instantiateItem(pager(), pager().getCurrentItem())).getView();
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    /**
     * Expects the view to exist on the current page; a missing id fails with a
     * NullPointerException, not a false result.
     */
    private boolean shown(int id) {
        return page().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        page().findViewById(id).performClick();
    }

    /** A raw socket client that joins group 1 as ben and records what it hears. */
    private Map<String, List<String>> ben() throws Exception {
        // Concurrent map and copy-on-write lists because socket listeners write from the socket's
        // thread while the test thread reads.
        Map<String, List<String>> heard = new ConcurrentHashMap<>();
        IO.Options o = new IO.Options();
        // Websocket only, and forceNew so this client opens its own connection.
        o.transports = new String[]{"websocket"};
        o.forceNew = true;
        Socket s = IO.socket(SocketConst.HOST_SOCKET + ":" + SocketConst.PORT_CHAT, o);
        // Listeners are registered before connect so no early event is lost; each event name
        // collects String.valueOf of its first argument in arrival order.
        for (String e : new String[]{"list_users_1", "user_in", "recieve_pinboards_reply_1", "delete_pinboard_1"})
            s.on(e, args -> heard.computeIfAbsent(e, k -> new CopyOnWriteArrayList<>()).add(String.valueOf(args[0])));
        // The join as user 2 (ben) in group 1 with socket token "sock-ben"; it is emitted on every
        // connect event.
        JSONObject join = new JSONObject().put("token", "sock-ben").put("iduser", 2).put("idbar", 1).put("mesa", 2);
        s.on(Socket.EVENT_CONNECT, args -> s.emit("add_user", join));
        peers.add(s);
        s.connect();
        // ana's publication page has joined the group's socket too
        TestBackend.waitFor(() -> heard.toString().contains("\"iduser\":1"));
        return heard;
    }

    /** Adds that many newer publications by carla to Jazz Lovers, ids from 100, one a minute. */
    private void addPins(int count) throws Exception {
        // Pins are keyed by id; every added one has parent 0, message 4, sender 3 and bar 1.
        Map<Long, JSONObject> pins = store.table("pins");
        // Creation time is (100 + count - id) minutes ago. With count 10, id 100 is 10 minutes old
        // and id 109 is 1 minute old, so a higher id is newer.
        for (long id = 100; id < 100 + count; id++)
            pins.put(id, new JSONObject().put("id", id).put("message", 4).put("sender", 3).put("bar", 1).put("parent", 0)
                    .put("creation_date", System.currentTimeMillis() - (100 + count - id) * 60000));
    }

    @Test
    public void swipingGoesThroughTheGroupsPublicationsAndLoadsTheNextPage() throws Exception {
        signIn(1);
        // Ten newer pins by carla come first in the feed, so the first loaded page is all of them.
        addPins(10);
        open(0);
        assertEquals(10, pager().getAdapter().getCount());
        assertEquals("Sunrise at the pass", text(R.id.tvDescription));
        assertEquals("carla", text(R.id.tvUsername));
        // Reaching item 7 of 10 makes the activity fetch the next page; the count reaching 13
        // shows it added three publications.
        pager().setCurrentItem(7);
        TestBackend.waitFor(() -> pager().getAdapter().getCount() == 13);
        // Item 10 is the first of the second page, here ben's publication.
        pager().setCurrentItem(10);
        // The followers line fills in after the page is shown, so its arrival marks the page as
        // loaded.
        TestBackend.waitFor(() -> !text(R.id.tvFollowers).isEmpty());
        assertEquals("Saturday jam session, who's in?", text(R.id.tvDescription));
        assertEquals("ben", text(R.id.tvUsername));
        assertEquals("Jazz Lovers", text(R.id.tvGroupName));
        assertEquals("5 followers", text(R.id.tvFollowers));
        assertEquals("40 views", text(R.id.tvViews));
    }

    @Test
    public void swipingPastTheThresholdAgainWhileAPageLoadsSkipsNoPage() throws Exception {
        signIn(1);
        // With 27 added pins the publications are spread over pages of 10, 10 and 10.
        addPins(27);
        open(0);
        assertEquals(10, pager().getAdapter().getCount());
        // Two swipes past the threshold before the first load answers must still add one page: the
        // count goes 10 to 20, not straight to 30.
        pager().setCurrentItem(7);
        pager().setCurrentItem(8);
        TestBackend.waitFor(() -> pager().getAdapter().getCount() == 20);
        // Item 17 of 20 triggers the third page, which brings the count to 30.
        pager().setCurrentItem(17);
        TestBackend.waitFor(() -> pager().getAdapter().getCount() == 30);
    }

    @Test
    public void aGroupUnfollowedFromAChildScreenIsSentBack() throws Exception {
        signIn(1);
        open(0);
        // Acts as a child screen returning RESULT_OK for request code 55055 with group 1 in the
        // "bar" extra; going back must then list that group once in "bars_to_update".
        pubs.onActivityResult(55055, Activity.RESULT_OK, new Intent().putExtra("bar", (Parcelable) new Group(1, "Jazz Lovers", "", "Music", false)));
        pubs.onBackPressed();
        List<Group> toUpdate = shadowOf(pubs).getResultIntent().getParcelableArrayListExtra("bars_to_update");
        assertEquals(1, toUpdate.size());
        assertEquals(1, toUpdate.get(0).getId());
    }

    @Test
    public void closingAPublicationOpenedByIdThatCouldNotBeFetched() throws Exception {
        signIn(1);
        // Opened by pin id, not from a feed, with an id the test expects the backend not to find.
        PublicationsActivity byId = Robolectric.buildActivity(PublicationsActivity.class, new Intent().putExtra("pinId", 9999L)).setup().get();
        // The progress view being GONE is the sign that the fetch has finished.
        TestBackend.waitFor(() -> byId.findViewById(R.id.progressPublications).getVisibility() == View.GONE);
        byId.onBackPressed();
        assertTrue(byId.isFinishing());
        // The -1 default proves "curItem" was put in the result, and its value is 0.
        assertEquals(0, shadowOf(byId).getResultIntent().getIntExtra("curItem", -1));
    }

    private int likeIcon() {
        // The resource id the ImageView's drawable was created from tells which like icon is
        // shown.
        return shadowOf(((ImageView) page().findViewById(R.id.ivLikes)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAndUnlikeFollowTheServer() throws Exception {
        signIn(1);
        open(0);
        // Pin 1 starts at 2 likes, ana's among them, so the first tap removes her like.
        assertEquals("2", text(R.id.tvLikes));
        assertEquals(R.drawable.ic_likes_on, likeIcon());
        tap(R.id.ivLikes);
        TestBackend.waitFor(() -> text(R.id.tvLikes).equals("1") && likeIcon() == R.drawable.ic_likes_off);
        // The like row for user 1 and pin 1 is gone from the store, not only from the screen.
        assertNull(store.first("likes", "user", 1, "pin", 1));
        tap(R.id.ivLikes);
        TestBackend.waitFor(() -> text(R.id.tvLikes).equals("2") && likeIcon() == R.drawable.ic_likes_on);
        assertNotNull(store.first("likes", "user", 1, "pin", 1));
    }

    @Test
    public void commentsShowAndAPostedCommentReachesTheServerAndTheGroup() throws Exception {
        signIn(1);
        // Opening through R.id.ivComments makes the page show its comments section.
        open(R.id.ivComments);
        // Ben joins before the post so the reply broadcast can be checked.
        Map<String, List<String>> ben = ben();
        RecyclerView list = (RecyclerView) page().findViewById(R.id.comments);
        until(() -> shown(R.id.commentsLayout) && !texts(list, false).isEmpty());
        // The list texts come in pairs of name and comment; ", … ago" parts are removed so the
        // check does not depend on the clock.
        assertEquals("[carla, Count me in!, ana, See you there]", texts(list, false).toString().replaceAll(", [^,]* ago", ""));
        ((EditText) page().findViewById(R.id.etComment)).setText("Me too");
        tap(R.id.sendCommentBtn);
        // Done once the comment counter reads 3 and ben has heard the reply event.
        TestBackend.waitFor(() -> text(R.id.tvComments).equals("3") && ben.containsKey("recieve_pinboards_reply_1"));
        assertEquals("", text(R.id.etComment));
        assertEquals(3, list.getAdapter().getItemCount());
        // Ana already has the reply "See you there" on pin 1, so her new one is the second match.
        JSONObject reply = store.where("pins", "parent", 1, "sender", 1).get(1);
        assertEquals("Me too", store.get("messages", reply.getLong("message")).getString("text"));
        assertEquals("Me too", new JSONObject(ben.get("recieve_pinboards_reply_1").get(0)).getString("comment"));
    }

    private PublicationFragment fragment() {
        // The same lookup as page(), kept as the fragment so tests can call its methods.
        return (PublicationFragment) pager().getAdapter().instantiateItem(pager(), pager().getCurrentItem());
    }

    @Test
    public void theCommentsLoadTheirNextPageAndCountEveryComment() throws Exception {
        signIn(1);
        long now = System.currentTimeMillis();
        // Seeds ten replies to pin 1 by user 2, ids 200 to 209, created 100 down to 91 minutes ago
        // (300 - id). Together with the two existing ones that makes 12.
        for (long id = 200; id < 210; id++) {
            store.table("messages").put(id, new JSONObject().put("id", id).put("text", "Reply " + id).put("attachment", 0));
            store.table("pins").put(id, new JSONObject().put("id", id).put("message", id).put("sender", 2).put("bar", 1)
                    .put("parent", 1).put("creation_date", now - (300 - id) * 60000));
        }
        open(R.id.ivComments);
        run(1000);
        RecyclerView list = (RecyclerView) page().findViewById(R.id.comments);
        // The first comments page holds 10 of the 12.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 10);
        // An exact 720 by 30000 size gives the RecyclerView a layout, so a scroll can reach its
        // scroll listener.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 30000);
        list.smoothScrollBy(0, 10);
        // The scroll loads the remaining two.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 12);
        // The counter shows every comment, 12, not just those loaded at first.
        assertEquals("12", text(R.id.tvComments));
        assertTrue(shown(R.id.comments));
    }

    @Test
    public void aReplyNoticeReloadsTheComments() throws Exception {
        signIn(1);
        open(R.id.ivComments);
        run(1000);
        TestBackend.waitFor(() -> ((RecyclerView) page().findViewById(R.id.comments)).getAdapter().getItemCount() == 2);
        // Adds a reply to pin 1 straight into the store, then calls pinReplyCreated as a live
        // reply notice would; the list must reload from 2 to 3.
        store.table("messages").put(200L, new JSONObject().put("id", 200).put("text", "Me too").put("attachment", 0));
        store.table("pins").put(200L, new JSONObject().put("id", 200).put("message", 200).put("sender", 2).put("bar", 1)
                .put("parent", 1).put("creation_date", System.currentTimeMillis()));
        fragment().pinReplyCreated();
        TestBackend.waitFor(() -> ((RecyclerView) page().findViewById(R.id.comments)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aNonFollowerTappingSendOnAVideoIsToldToJoin() throws Exception {
        // Signs in as user 4, who the test expects not to follow group 1.
        signIn(4);
        store.get("messages", 1).put("attachment", 3);
        open(0);
        // the zoom image of a video has no drawable
        ((ImageView) page().findViewById(R.id.image)).setImageDrawable(null);
        tap(R.id.sendCommentBtn);
        assertEquals(pubs.getString(R.string.not_follower_comment), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the publication's menu. */
    private void menu() {
        tap(R.id.ivPinMenu);
        // Fails right away if the menu layout did not become visible.
        assertTrue(shown(R.id.pinMenuLayout));
    }

    @Test
    public void sharingSendsTheTextWithTheShortLinkToAnotherApp() throws Exception {
        signIn(1);
        open(0);
        // Registers an app that answers ACTION_SEND with text/plain, so the share chooser has a
        // target.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.Share";
        shadowOf(pubs.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        menu();
        tap(R.id.tvSharePublication);
        // The share starts only after an asynchronous step, so the test waits for the started
        // intent.
        TestBackend.waitFor(() -> shadowOf(pubs).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(pubs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.chat", send.getPackage());
        // Reads the code of the short link row the backend made for pin 1's group URL, then
        // rebuilds the expected text: description, " \n ", then root + "/l/" + code.
        String code = store.first("short_links", "link", TestBackend.server.root() + "/groups/1?pinId=1").getString("code");
        assertEquals("Saturday jam session, who's in? \n " + TestBackend.server.root() + "/l/" + code, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportingAPublicationTwiceIsRefusedTheSecondTime() throws Exception {
        signIn(1);
        open(0);
        menu();
        assertTrue(shown(R.id.tvReportPublication));
        tap(R.id.tvReportPublication);
        // The first report shows R.string.reported_post and stores one row.
        TestBackend.waitFor(() -> pubs.getString(R.string.reported_post).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(store.first("pin_reports", "user", 1, "pin", 1));
        tap(R.id.tvReportPublication);
        TestBackend.waitFor(() -> pubs.getString(R.string.pin_already_reported).equals(ShadowToast.getTextOfLatestToast()));
        // The second tap shows R.string.pin_already_reported and adds no row, so the count stays
        // 1.
        assertEquals(1, store.where("pin_reports", "pin", 1).size());
    }

    @Test
    public void theGroupsAdminDeletesAPublicationForEveryone() throws Exception {
        signIn(1);
        open(0);
        // Ben joins first so the delete broadcast reaches a second client.
        Map<String, List<String>> ben = ben();
        menu();
        assertTrue(shown(R.id.tvDeletePin));
        tap(R.id.tvDeletePin);
        // Done once the pager has two publications and ben has heard "delete_pinboard_1".
        TestBackend.waitFor(() -> pager().getAdapter().getCount() == 2 && ben.containsKey("delete_pinboard_1"));
        assertNull(store.get("pins", 1));
        // The broadcast carries the id of the deleted pin, 1.
        assertEquals(1, new JSONObject(ben.get("delete_pinboard_1").get(0)).getLong("id"));
        // After the delete the current page is the next publication.
        assertEquals("Our last concert", text(R.id.tvDescription));
    }

    @Test
    public void aMemberDeletesOnlyTheirOwnPublication() throws Exception {
        // As ben (user 2), a member but not the owner, the delete entry is offered only on his own
        // publication.
        signIn(2);
        open(0);
        pager().setCurrentItem(1);
        // Settles after each swipe so the menu is bound to the new page.
        TestBackend.settle();
        menu();
        assertFalse(shown(R.id.tvDeletePin));
        pager().setCurrentItem(0);
        TestBackend.settle();
        menu();
        assertTrue(shown(R.id.tvDeletePin));
        tap(R.id.tvDeletePin);
        TestBackend.waitFor(() -> pager().getAdapter().getCount() == 2);
        assertNull(store.get("pins", 1));
    }

    @Test
    public void blockingTheSender() throws Exception {
        signIn(1);
        open(0);
        menu();
        tap(R.id.tvBlockUser);
        TestBackend.waitFor(() -> pubs.getString(R.string.blocked_user).equals(ShadowToast.getTextOfLatestToast()));
        // Checks that the store now records user 1 ignoring user 2.
        assertTrue(store.ignores(1, 2));
    }

    @Test
    public void reportingTheSenderFromTheirProfile() throws Exception {
        signIn(1);
        open(0);
        tap(R.id.tvUsername);
        // The profile screen is built from the intent the username tap started.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(pubs).getNextStartedActivity()).setup().get();
        // The more button appears once the profile has loaded.
        TestBackend.waitFor(() -> profile.findViewById(R.id.ibMore).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.ibMore).performClick();
        profile.findViewById(R.id.tvReportUser).performClick();
        // The latest dialog is the report dialog opened by R.id.tvReportUser.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etReason)).setText("spam");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> !dialog.isShowing());
        // The reason typed into the dialog is stored on the report row for user 2.
        assertEquals("spam", store.first("user_reports", "user", 1, "reported", 2).getString("reason"));
    }

    @Test
    public void aBatchOfCommentsIsToldAsAllItsNewRows() {
        CommentsAdapter adapter = new CommentsAdapter(RuntimeEnvironment.getApplication());
        adapter.addItem(new Comment(1, 1, "ana", "", "First", 0));
        // Only notices after the first item are recorded.
        List<String> told = TestBackend.told(adapter);
        adapter.addItems(Arrays.asList(new Comment(2, 2, "ben", "", "Second", 0), new Comment(3, 1, "ana", "", "Third", 0)));
        // Adding two comments after the existing one must produce exactly one notice that covers
        // both new rows.
        assertEquals(Arrays.asList("+1x2"), told);
    }
}
