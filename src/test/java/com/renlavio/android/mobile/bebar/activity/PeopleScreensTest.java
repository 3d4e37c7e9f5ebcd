/*
 * Drives the profile, friends-list, avatar and notification screens as user 1 against TestBackend,
 * checking the UI and the backend store. The profile helper builds UserProfileActivity and waits
 * for its action label, which shows the friendship state has loaded. The rows helper builds every
 * list row straight from the adapter. Each test signs in first and stops the backend afterwards.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36-J39 and J42 as ana (1): profiles, friendship actions, avatar, friends list, notifications. */
@RunWith(RobolectricTestRunner.class)
public class PeopleScreensTest {

    /**
     * The backend store returned by signIn, used to check friendship, user and other rows after
     * each action.
     */
    private Store store;

    @Before
    public void signIn() throws Exception {
        store = TestBackend.signIn(1).store();
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private static Intent user(long id, String name, String avatar) {
        // The profile screen takes its user as a parcelable extra under the key user.
        return new Intent().putExtra("user", (Parcelable) new User(id, name, avatar));
    }

    private UserProfileActivity profile(Intent intent, final String action) throws Exception {
        final UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        // The label depends on the friendship state, so waiting for it ensures the profile
        // finished loading before anything is clicked.
        TestBackend.waitFor(() -> action.equals(text(p, R.id.tvAction)));
        return p;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A list's rows, as its adapter binds them. */
    private static List<View> rows(ListView lv) {
        List<View> res = new ArrayList<>();
        // getView with a null convertView binds a new row for each position, whether or not the
        // ListView has laid itself out.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) res.add(lv.getAdapter().getView(i, null, lv));
        return res;
    }

    @Test
    public void strangerProfileShowsNameAndSendsFriendRequest() throws Exception {
        // User 5 has no friendship with user 1, so the action offered is Add friend.
        UserProfileActivity p = profile(user(5, "eva", ""), "Add friend");
        assertEquals("eva", text(p, R.id.userNameTV));
        p.findViewById(R.id.tvAction).performClick();
        TestBackend.waitFor(() -> "Friend request sent".equals(text(p, R.id.tvAction)));
        // The request is stored as a row from user 1 to user 5 with accepted false.
        assertFalse(store.first("friendships", "user", 1, "friend", 5).getBoolean("accepted"));
    }

    @Test
    public void acceptingRequestMakesFriends() throws Exception {
        // User 4 has a pending request to user 1, so accepting sets accepted on the row from 4 to
        // 1 and unlocks private messages.
        UserProfileActivity p = profile(user(4, "dan", ""), "Accept friend request");
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvDecline).getVisibility());
        p.findViewById(R.id.tvAction).performClick();
        TestBackend.waitFor(() -> "Remove from friends".equals(text(p, R.id.tvAction)));
        assertTrue(store.first("friendships", "user", 4, "friend", 1).getBoolean("accepted"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvSendPrivateMessage).getVisibility());
    }

    @Test
    public void profileListsTheUsersPublicationsAndOpensTheOneTapped() throws Exception {
        UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, user(2, "ben", "")).setup().get();
        RecyclerView feed = (RecyclerView) p.findViewById(R.id.recyclerFeed);
        // User 2 has two publications, shown newest first as the expected string lists them.
        TestBackend.waitFor(() -> feed.getChildCount() == 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            shown.add(((TextView) feed.getChildAt(i).findViewById(R.id.tvGroupName)).getText() + ": " + ((TextView) feed.getChildAt(i).findViewById(R.id.tvText)).getText());
        assertEquals("[Tech Talk: Friday mood, Jazz Lovers: Saturday jam session, who's in?]", shown.toString());

        feed.getChildAt(1).performClick();
        // The tapped item's launch carries fromProfile. The publications pager is expected to open
        // on page 1, matching the tapped position.
        Intent opened = shadowOf(p).getNextStartedActivityForResult().intent;
        assertTrue(opened.getBooleanExtra("fromProfile", false));
        PublicationsActivity pub = Robolectric.buildActivity(PublicationsActivity.class, opened).setup().get();
        ViewPager pager = (ViewPager) pub.findViewById(R.id.pubsPager);
        TestBackend.waitFor(() -> {
            // instantiateItem returns the pager's fragment for the current page, and its view is
            // null until it has been created.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            return pager.getCurrentItem() == 1 && page != null && "Saturday jam session, who's in?".equals(((TextView) page.findViewById(R.id.tvDescription)).getText().toString());
        });
    }

    @Test
    public void croppedImageBecomesAvatar() throws Exception {
        final UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class,
                user(1, "ana", TestBackend.server.root() + "/media/a-ana.png")).setup().get();
        // The stored userId equal to 1 marks the profile as the user's own, which the avatar
        // upload needs.
        TestBackend.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(p).getLong("userId", -1) == 1);
        File cropped = new File(p.getCacheDir(), "Group_cropped.png");
        // A few PNG header bytes are enough for the upload; the result is delivered with request
        // code 33033 and the file path under the key cropped.
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        p.onActivityResult(33033, Activity.RESULT_OK, new Intent().putExtra("cropped", cropped.getPath()));
        // The upload counts as done once the stored avatar differs from the seeded file name. The
        // new URL should lie under /media/ and be copied into preferences and the profile's user.
        TestBackend.waitFor(() -> !store.get("users", 1).getString("avatar").equals("a-ana.png"));
        String avatar = store.get("users", 1).getString("avatar");
        assertTrue(avatar.startsWith(TestBackend.server.root() + "/media/f"));
        TestBackend.waitFor(() -> avatar.equals(PreferenceManager.getDefaultSharedPreferences(p).getString("userAvatarUrl", "")));
        assertEquals(avatar, p.getProfileUser().getAvatar());
    }

    @Test
    public void friendsListShowsFriendsAndDropsOneRemovedOnTheProfile() throws Exception {
        final FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, new Intent()
                .putExtra("friendsUrl", TestBackend.server.root() + "/api/users/1/friendships?accepted=1")).setup().get();
        final ListView lv = (ListView) friends.findViewById(R.id.lvFriends);
        TestBackend.waitFor(() -> lv.getAdapter().getCount() == 2);
        // settle lets the rows' activity status load before it is checked.
        TestBackend.settle();
        List<String> names = new ArrayList<>();
        for (View row : rows(lv)) {
            names.add(((TextView) row.findViewById(R.id.userNameTV)).getText().toString());
            assertEquals("online", ((TextView) row.findViewById(R.id.tvActivity)).getText().toString());
        }
        assertEquals("[ben, gia]", names.toString());

        rows(lv).get(0).performClick();
        TestBackend.waitFor(() -> shadowOf(friends).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(friends).getNextStartedActivityForResult();
        // Tapping a friend opens the profile with request code 18081, and that launch is fed back
        // to the list after the profile closes.
        assertEquals(18081, next.requestCode);
        UserProfileActivity p = profile(next.intent, "Remove from friends");
        assertEquals("ben", text(p, R.id.userNameTV));
        p.findViewById(R.id.tvAction).performClick();
        TestBackend.waitFor(() -> "Add friend".equals(text(p, R.id.tvAction)));
        // Removing the friend deletes the row from user 2 to user 1.
        assertEquals(null, store.first("friendships", "user", 2, "friend", 1));
        p.finish();
        // The profile's result makes the list drop the removed friend, leaving one row.
        shadowOf(friends).receiveResult(next.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void notificationsShowTheirTextsAndOpenTheirGroup() throws Exception {
        // The user id is passed as the string 1, not as a number.
        NotificationsActivity notes = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent().putExtra("userId", "1")).setup().get();
        final ListView lv = (ListView) notes.findViewById(R.id.lvNotifications);
        TestBackend.waitFor(() -> lv.getAdapter().getCount() == 5);
        List<String> texts = new ArrayList<>();
        View groupRow = null;
        for (View row : rows(lv)) {
            String text = ((TextView) row.findViewById(R.id.notificationTV)).getText().toString();
            texts.add(text);
            // The group-creation notification is picked by its text, so the tap below opens its
            // group.
            if (text.contains("created a new group")) groupRow = row;
        }
        assertTrue(texts.toString(), texts.contains("dan sent you a friend request"));
        assertTrue(texts.toString(), texts.contains("gia is now your friend"));
        assertTrue(texts.toString(), texts.contains("Your friend gia created a new group"));

        groupRow.performClick();
        ShadowActivity.IntentForResult next = shadowOf(notes).getNextStartedActivityForResult();
        assertEquals(GroupActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(55055, next.requestCode);
        // The tap launches GroupActivity with request code 55055 and group 7 passed as a
        // parcelable bar extra.
        assertEquals(7, ((Group) next.intent.getParcelableExtra("bar")).getId());
    }
}
