/*
 * Opens GroupActivity for different seeded groups and users and checks access rules, visit
 * counting, joining and leaving against the backend. open builds the screen from a "barId" extra.
 * opened additionally waits until the join button has a listener, which shows the group data has
 * loaded. followed checks the app-wide groups manager, which signIn replaces on each call.
 * tearDown destroys the screen before it stops the backend, so the chat connection is closed
 * first.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.model.Group;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22 opening a group, J23 joining and J25 leaving it, as ana (1) unless said otherwise. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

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

    private GroupActivity open(long barId) {
        screen = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", barId)).setup();
        return screen.get();
    }

    /** Opens the group and waits until its screen is built. */
    private GroupActivity opened(long barId) throws Exception {
        GroupActivity a = open(barId);
        TestBackend.waitFor(() -> a.findViewById(R.id.joinBtn).hasOnClickListeners());
        return a;
    }

    private static boolean followed(long barId) {
        // Compares by id, so a Group object held by the screen need not be the same instance the
        // manager keeps.
        for (Group g : BeBarApp.groupsManager.getFollowedGroups()) if (g.getId() == barId) return true;
        return false;
    }

    @Test
    public void visitingAPublicGroupCountsTheVisitAndJoinsItsChat() throws Exception {
        GroupActivity a = opened(3);
        // The admin and the chat's list of online members fill in from separate answers, so both
        // are awaited before any assertion.
        TestBackend.waitFor(() -> a.getAdmin() != null && a.chatManager != null
                && a.chatManager.getOnlineMembers().stream().anyMatch(m -> m.getUserId() == 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.joinLayout).getVisibility());
        // Reads the stored visit row for group 3 and user 1.
        assertEquals(3, TestBackend.server.store().first("visits", "bar", 3, "user", 1).getInt("visit_count"));
        assertEquals(3, a.getAdmin().getId());
        assertFalse(a.isOwner());
        assertFalse(a.isAdmin());
    }

    @Test
    public void refreshingThePublicationsOfABuiltGroupDoesNotCrash() throws Exception {
        GroupActivity a = opened(3);
        a.refreshPublications();
        assertFalse(a.isFinishing());
    }

    @Test
    public void aBannedMemberIsSentBack() throws Exception {
        // Signing in again replaces the backend and the session set up in setUp, making user 6 the
        // current user.
        TestBackend.signIn(6);
        GroupActivity a = open(1);
        TestBackend.waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.banned_in_group), ShadowToast.getTextOfLatestToast());
        // A refused user never gets a chat manager, so no socket is opened.
        assertNull(a.chatManager);
    }

    @Test
    public void aPrivateGroupOfOthersIsRefused() throws Exception {
        GroupActivity a = open(2);
        TestBackend.waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.private_group_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joiningAPublicGroupMakesAnaAMember() throws Exception {
        GroupActivity a = opened(3);
        a.findViewById(R.id.joinBtn).performClick();
        RecyclerView members = (RecyclerView) a.findViewById(R.id.recycler_members);
        // Joining updates both the followed groups and the member list, which grows to 5.
        TestBackend.waitFor(() -> followed(3) && members.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, a.findViewById(R.id.joinLayout).getVisibility());
        assertTrue(a.getBar().isFollowed());
        assertNotNull(TestBackend.server.store().member(3, 1));
    }

    @Test
    public void leavingAGroupRemovesTheMembership() throws Exception {
        GroupActivity a = opened(5);
        // The group is added to the manager by hand so that leaving has an entry to remove.
        BeBarApp.groupsManager.addGroup(a.getBar());
        a.findViewById(R.id.layoutLeaveGroup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(a::isFinishing);
        assertNull(TestBackend.server.store().member(5, 1));
        assertFalse(followed(5));
        // The screen returns the group it left in its result intent, already marked as not
        // followed.
        Group left = shadowOf(a).getResultIntent().getParcelableExtra("bar");
        assertEquals(5, left.getId());
        assertFalse(left.isFollowed());
    }
}
