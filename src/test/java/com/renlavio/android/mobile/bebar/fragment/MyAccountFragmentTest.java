/*
 * Tests the account panel and logout for signed-in user 1 through Robolectric and the test
 * backend. openPanel builds MyAccountActivity and waits for the friends and notifications counts
 * to load, and text() and click() read labels and the activity each tap starts. Other tests check
 * that pausing and resuming keeps one push receiver, that a panel destroyed before its answers
 * arrive does not fail, and that logout clears preferences, files, chat, notifications and the
 * screen.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.FriendsActivity;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.MyAccountActivity;
import com.renlavio.android.mobile.bebar.activity.NotificationsActivity;
import com.renlavio.android.mobile.bebar.activity.SearchUsersActivity;
import com.renlavio.android.mobile.bebar.activity.SettingsActivity;
import com.renlavio.android.mobile.bebar.activity.SettingsProfileActivity;
import com.renlavio.android.mobile.bebar.activity.UserProfileActivity;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.localytics.android.Localytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J43 the account panel and J47 logging out, as ana (1). */
@RunWith(RobolectricTestRunner.class)
public class MyAccountFragmentTest {

    /**
     * Set only by the logout test; tearDown pauses, stops and destroys it when present.
     */
    private ActivityController<GroupActivity> group;
    private ActivityController<MyAccountActivity> panelController;
    private MyAccountActivity panel;

    @Before
    public void openPanel() throws Exception {
        TestBackend.signIn(1);
        panelController = Robolectric.buildActivity(MyAccountActivity.class).setup();
        panel = panelController.get();
        // The panel's counts arrive from the server; 2 friends and 3 notifications are the seeded
        // values for user 1.
        TestBackend.waitFor(() -> "2".equals(text(R.id.friendsCountTV)) && "3".equals(text(R.id.notificationsCountTV)));
    }

    @After
    public void tearDown() {
        if (group != null) group.pause().stop().destroy();
        TestBackend.stop();
    }

    private String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    /**
     * Taps a view and fails unless it started the expected activity; the started intent is
     * returned so its extras can be checked.
     */
    private Intent click(int id, Class<? extends Activity> opens) {
        panel.findViewById(id).performClick();
        Intent next = shadowOf(panel).getNextStartedActivity();
        assertEquals(opens.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void showsMeAndMyCountsAndLeadsToMyScreens() {
        assertEquals("ana", text(R.id.userNameTV));
        assertEquals("Jazz, bread and long walks", text(R.id.statusTV));
        assertEquals(1, ((User) click(R.id.myProfileTV, UserProfileActivity.class).getParcelableExtra("user")).getId());
        // The friends list is opened on user 1's accepted friendships.
        assertTrue(click(R.id.friendsLayout, FriendsActivity.class).getStringExtra("friendsUrl").endsWith("/users/1/friendships?accepted=1"));
        assertEquals("1", click(R.id.notificationsLayout, NotificationsActivity.class).getStringExtra("userId"));
        click(R.id.addFriendsLayout, SearchUsersActivity.class);
        click(R.id.ivSettings, SettingsActivity.class);
        click(R.id.editProfileLayout, SettingsProfileActivity.class);
    }

    @Test
    public void comingBackToThePanelKeepsOneReceiver() {
        // Two pause and resume rounds would leave extra receivers if each resume registered one
        // without the pause removing it.
        panelController.pause().resume();
        panelController.pause().resume();
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("push_received")).stream()
                .filter(r -> r.getClass().getName().endsWith("MyAccountFragment$NotificationsReceiver")).count();
        // Exactly one of the fragment's NotificationsReceiver must be registered for
        // "push_received".
        assertEquals(1, receivers);
    }

    @Test
    public void leavingThePanelBeforeItsAnswersArriveIsSafe() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
        // The avatar URL is removed so its return shows when the second panel's answer has
        // arrived.
        prefs.edit().remove("userAvatarUrl").commit();
        // A second panel is destroyed at once, while its requests are still in flight.
        Robolectric.buildActivity(MyAccountActivity.class).setup().pause().stop().destroy();
        TestBackend.waitFor(() -> prefs.contains("userAvatarUrl"));
        // The answer is processed after the panel is gone; settle lets pending work finish, and
        // the test passes if nothing throws.
        TestBackend.settle();
    }

    @Test
    public void loggingOutForgetsTheSessionClosesTheChatAndTheNotificationsAndTheScreens() throws Exception {
        // A group activity for group 1 is opened, and the wait is for its chat to connect and list
        // online members, so logout has a live chat to close.
        group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", 1L)).setup();
        TestBackend.waitFor(() -> group.get().chatManager != null && !group.get().chatManager.getOnlineMembers().isEmpty());
        NotificationManager notifications = (NotificationManager) panel.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag marks a private-message notification, which logout must cancel.
        notifications.notify("private_message_100", 0, new NotificationCompat.Builder(panel).setSmallIcon(R.drawable.ic_def_icon).build());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(panel);
        // what the home screen keeps of the user beside what the panel wrote
        prefs.edit().putLong("messages_num", 3).putLong("groups_num", 4).putLong("groups_update_time", 1)
                .putLong("chats_update_time", 1).putLong("chats_refresh_time", 1).apply();
        // Saving an empty publications list gives the files directory content, which logout must
        // leave empty.
        Serializer.savePublications(new ArrayList<Publication>(), panel);

        panel.findViewById(R.id.logoutBtn).performClick();
        // Every session and cache key, those the panel wrote and those set above, must be gone
        // after logout.
        for (String key : new String[]{"token", "tokenSocket", "userId", "username", "userSlug", "firstname", "secondname", "name", "userAvatarUrl",
                "notes_num", "notes_update_time", "messages_num", "groups_num", "groups_update_time", "chats_update_time", "chats_refresh_time"})
            assertFalse(key, prefs.contains(key));
        assertEquals(0, panel.getFilesDir().list().length);
        // Logout must record a "logged out:" event carrying user 1's username.
        assertTrue(Localytics.TAGGED.toString(), Localytics.TAGGED.stream().anyMatch(t -> t.startsWith("logged out:") && t.contains("USERNAME=ana")));
        // The group activity's chat must disconnect, and the panel must close.
        TestBackend.waitFor(() -> !group.get().chatManager.isConnected());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(panel.isFinishing());
    }
}
