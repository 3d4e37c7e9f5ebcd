/*
 * Launches the home hub for user 1 through the StartApp helpers and checks it against
 * TestBackend's seeded data, using the RealTabs shadows for TabHost and its tab specs. The first
 * test reads the counters on the welcome page and the tab badge, then opens and closes the account
 * panel with real clicks. The second starts with no active network, expects a warning toast and an
 * empty grid, then restores the network and expects the groups to load. The until helper polls a
 * condition, and run(1000) is called after each panel tap, before the panel's state is read.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.fragment.HomeWelcomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.renlavio.android.mobile.bebar.StartApp.fragment;
import static com.renlavio.android.mobile.bebar.StartApp.launch;
import static com.renlavio.android.mobile.bebar.StartApp.run;
import static com.renlavio.android.mobile.bebar.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the home hub as the launcher opens it for a seeded user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test runs as user 1, and tearDown stops the backend that signIn sets up.
        TestBackend.signIn(1);
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    @Test
    public void opensOnMyGroupsWithCountersAndAccountPanel() throws Exception {
        HomeActivity home = (HomeActivity) launch();
        // The expected count is read from the store's unread notifications for user 1, so the
        // check follows the seed data rather than a fixed number.
        String unreadNotes = String.valueOf(TestBackend.server.store().where("notifications", "user", 1, "is_read", false).size());
        View welcome = fragment(home, HomeWelcomeFragment.class).getView();
        TextView notes = (TextView) welcome.findViewById(R.id.tvNotes);
        TabHost tabs = (TabHost) welcome.findViewById(R.id.homeTabHost);
        // Child 1 of the tab widget is the chats tab, and its badge view is looked up inside it.
        TextView chatsBadge = (TextView) tabs.getTabWidget().getChildAt(1).findViewById(R.id.tvBadge);
        // The counters arrive after launch, so the test waits until the notes count matches and
        // both views are shown before asserting anything else.
        until(() -> notes.isShown() && notes.getText().toString().equals(unreadNotes) && chatsBadge.isShown());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // Launching stores the signed-in id and username in the default preferences, and -1 or an
        // empty string would mean nothing was written.
        assertEquals(1, prefs.getLong("userId", -1));
        assertEquals("ana", prefs.getString("username", ""));
        // The pager opens on page 1, and that page corresponds to the tab tagged tab1.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.homePager)).getCurrentItem());
        assertEquals("tab1", tabs.getCurrentTabTag());
        // The badge counts chats with unread messages, which is 2, while the panel below counts
        // the messages themselves.
        assertEquals("2", chatsBadge.getText().toString());

        View panel = home.findViewById(R.id.fragment_container);
        assertFalse(home.isAccountOpened());
        welcome.findViewById(R.id.notes_button).performClick();
        run(1000);
        assertTrue(home.isAccountOpened());
        // A y of 0, with a tolerance of one pixel, means the panel has slid fully into view.
        assertEquals(0f, panel.getY(), 1f);
        assertEquals(unreadNotes, ((TextView) panel.findViewById(R.id.notificationsCountTV)).getText().toString());
        // the seeded private chats hold 3 unread messages in 2 chats
        assertEquals("3", ((TextView) panel.findViewById(R.id.messagesCountTV)).getText().toString());
        // exitBtn closes the panel, and isAccountOpened turns false once run(1000) has passed.
        panel.findViewById(R.id.exitBtn).performClick();
        run(1000);
        assertFalse(home.isAccountOpened());
    }

    @Test
    public void withoutNetworkSaysSoAndLoadsTheGroupsWhenItIsBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the original network can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline from the moment the home screen
        // starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = (HomeActivity) launch();
        // Waits both for the no-connection toast and for the grid view to exist, because the grid
        // is read right after.
        until(() -> app.getString(R.string.check_inet).equals(ShadowToast.getTextOfLatestToast())
                && home.findViewById(R.id.followRecycler) != null);
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.followRecycler);
        // Offline, no group rows should have been added.
        assertEquals(0, grid.getChildCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast is what tells the app the network is back. More than one
        // child is expected once the followed groups load.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> grid.getChildCount() > 1);
    }
}
