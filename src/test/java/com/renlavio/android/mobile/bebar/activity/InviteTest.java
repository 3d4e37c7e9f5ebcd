/*
 * Tests the invitation flows as user 1 against TestBackend. The group helper fetches a group
 * through HttpClient and blocks until it is parsed; started takes the next for-result launch,
 * checks request code 55057 and builds the screen; longLink reads where a short link redirects.
 * The tests cover sharing the group link as text, the in-app option for a private group with a
 * hashed invitation link, and keeping picked friends and the link text across pause and resume.
 * They also cover sending to 14 friends and reusing one InvitationsHelper. Every test signs in
 * first and stops the backend afterwards.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.fragment.GroupMembersFragment;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.InvitationsHelper;
import com.renlavio.android.mobile.bebar.utils.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 inviting people to a group and J21 sending in-app invitations, as ana (1). */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Set only by the sharing test. tearDown pauses, stops and destroys it when it is set, before
     * the backend stops.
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

    private static Group group(long id) throws Exception {
        final Group[] g = new Group[1];
        // The callback fills g[0] on success only, so a failed request makes the wait below time
        // out instead of returning null.
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).getGroup(id, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                g[0] = JsonParser.parseGroup(new String(responseBody));
            }
        });
        TestBackend.waitFor(() -> g[0] != null);
        return g[0];
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        // Both invite screens are expected to be launched with this same request code.
        assertEquals(55057, next.requestCode);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Where a short link of the stand-in leads. */
    private static String longLink(String shortLink) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shortLink).openConnection();
        // Redirects are off so that the Location header of the first response is returned.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    @Test
    public void sharesTheShortLinkAsTextFromTheMembersScreen() throws Exception {
        // Registers a text/plain ACTION_SEND target with the package manager, so the invite screen
        // can find it and the test can check the share intent is aimed at that activity.
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        whatsapp.activityInfo.applicationInfo = new ApplicationInfo();
        whatsapp.activityInfo.applicationInfo.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);

        screen = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", 1L)).setup();
        GroupActivity group = screen.get();
        // The add-members row needs the owner state and the members fragment's view, so the test
        // waits for both.
        TestBackend.waitFor(() -> group.isOwner() && ((GroupMembersFragment) group.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getView() != null);
        group.findViewById(R.id.layoutAddMembers).performClick();
        InviteActivity invite = started(group, InviteActivity.class);
        // The share icon gets its listener only once the invite screen is ready, so clicking
        // earlier would do nothing.
        TestBackend.waitFor(() -> invite.findViewById(R.id.ivWa).hasOnClickListeners());
        invite.findViewById(R.id.ivWa).performClick();

        Intent shared = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.whatsapp.ContactPicker", shared.getComponent().getClassName());
        // The shared text has two lines: the owner's invitation sentence with the group name, then
        // the short link, which must lead to the plain URL of group 1.
        String[] text = shared.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals(invite.getString(R.string.invitation_text_admin, "Jazz Lovers"), text[0]);
        assertEquals(TestBackend.server.root() + "/groups/1", longLink(text[1]));
        // The tick marks the option already used.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.tick_Wa).getVisibility());
    }

    @Test
    public void theBeBarOptionOfAPrivateGroupCarriesAnInvitationLink() throws Exception {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class,
                new Intent().putExtra("group", (Parcelable) group(4))).setup().get();
        TestBackend.waitFor(() -> invite.findViewById(R.id.ivBb).hasOnClickListeners());
        invite.findViewById(R.id.ivBb).performClick();
        TestBackend.waitFor(() -> shadowOf(invite).peekNextStartedActivityForResult() != null);
        // peek reads the launch without removing it, so started can still take and check it on the
        // next line.
        Intent send = shadowOf(invite).peekNextStartedActivityForResult().intent;
        SendInvitationActivity sendScreen = started(invite, SendInvitationActivity.class);

        String link = longLink(send.getStringExtra("shareLink"));
        // For a private group the link carries a hash and ends with the utm_source parameter.
        assertTrue(link, link.startsWith(TestBackend.server.root() + "/groups/4?hash="));
        assertTrue(link, link.endsWith("&utm_source=bebar"));
        // Extracts the hash query value, then checks that the server stored an invitation with
        // that hash for bar 4 and sender 1.
        String hash = link.replaceAll(".*hash=([^&]*).*", "$1");
        assertNotNull(TestBackend.server.store().first("invitations", "hash", hash, "bar", 4, "sender", 1));
        // The message box should end with the short link, not the long one.
        TestBackend.waitFor(() -> ((EditText) sendScreen.findViewById(R.id.etText)).getText().toString()
                .endsWith(send.getStringExtra("shareLink")));
    }

    /** Opens the beBar invitation screen of group 1 and waits for its friends and its link. */
    private ActivityController<SendInvitationActivity> sendScreen() throws Exception {
        ActivityController<SendInvitationActivity> c = Robolectric.buildActivity(SendInvitationActivity.class,
                new Intent().putExtra("group", (Parcelable) group(1))).setup();
        ListView friends = (ListView) c.get().findViewById(R.id.lvFriends);
        EditText text = (EditText) c.get().findViewById(R.id.etText);
        // Ready means both seeded friends are listed and the text already contains a short link,
        // which has /l/ in its path.
        TestBackend.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2 && text.getText().toString().contains("/l/"));
        return c;
    }

    @Test
    public void aPickedFriendStaysPickedWhenTheScreenResumes() throws Exception {
        ActivityController<SendInvitationActivity> c = sendScreen();
        SendInvitationActivity send = c.get();
        ListView friends = (ListView) send.findViewById(R.id.lvFriends);
        EditText text = (EditText) send.findViewById(R.id.etText);
        // Tapping row 0 picks that friend and tvDone confirms the pick; the text is then
        // overwritten so the resume can be seen to restore it.
        friends.getAdapter().getView(0, null, friends).performClick();
        send.findViewById(R.id.tvDone).performClick();
        text.setText("Come");
        c.pause().resume();
        // A changed text proves the resume ran. No empty-friends toast after Send then proves the
        // pick survived it.
        TestBackend.waitFor(() -> !text.getText().toString().equals("Come"));
        send.findViewById(R.id.sendBtn).performClick();
        assertNotEquals(send.getString(R.string.empty_friends_invite), ShadowToast.getTextOfLatestToast());
        TestBackend.waitFor(send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
    }

    @Test
    public void theLinkIsInTheTextAgainWhenTheScreenResumes() throws Exception {
        ActivityController<SendInvitationActivity> c = sendScreen();
        EditText text = (EditText) c.get().findViewById(R.id.etText);
        text.setText("Come");
        c.pause().resume();
        TestBackend.waitFor(() -> !text.getText().toString().equals("Come") && text.getText().toString().contains("/l/"));
    }

    @Test
    public void sendsTheInvitationToEveryChosenFriendInChunks() throws Exception {
        // Adds users 201 to 212 as accepted friends of user 1, giving 14 friends together with the
        // 2 seeded ones.
        for (long id = 201; id <= 212; id++) {
            TestBackend.server.store().table("users").put(id, new JSONObject().put("id", id).put("username", "friend" + id).put("avatar", ""));
            TestBackend.server.store().table("friendships").put(id, new JSONObject().put("id", id).put("user", id).put("friend", 1).put("accepted", true));
        }
        SendInvitationActivity send = Robolectric.buildActivity(SendInvitationActivity.class,
                new Intent().putExtra("group", (Parcelable) group(1))).setup().get();
        ListView friends = (ListView) send.findViewById(R.id.lvFriends);
        EditText text = (EditText) send.findViewById(R.id.etText);
        TestBackend.waitFor(() -> friends.getAdapter().getCount() == 14 && text.getText().toString().contains("/l/"));
        assertEquals(View.VISIBLE, send.findViewById(R.id.friendsBlock).getVisibility());
        // Each row is built fresh through the adapter and clicked, picking all 14.
        for (int i = 0; i < 14; i++) friends.getAdapter().getView(i, null, friends).performClick();
        send.findViewById(R.id.tvDone).performClick();
        send.findViewById(R.id.sendBtn).performClick();

        TestBackend.waitFor(send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // Every picked friend should get one message with the final text, 14 in all.
        assertEquals(14, TestBackend.server.store().where("messages", "text", text.getText().toString()).size());
    }

    @Test
    public void oneHelperSendsTwiceAndToNobody() throws Exception {
        // One helper is reused for three sends, and its listener counts completions.
        InvitationsHelper helper = new InvitationsHelper(RuntimeEnvironment.getApplication());
        final int[] sent = {0};
        helper.addSentListener(() -> sent[0]++);
        helper.sendInvitations(Collections.singletonList(new User(2, "ben", "")), "Come along");
        TestBackend.waitFor(() -> sent[0] == 1);
        helper.sendInvitations(Collections.singletonList(new User(2, "ben", "")), "Come again");
        TestBackend.waitFor(() -> sent[0] == 2);
        // Exactly one Come again message shows that the second send went only to its own
        // recipient, once.
        assertEquals(1, TestBackend.server.store().where("messages", "text", "Come again").size());
        // An empty recipient list should still report completion, raising the count to 3.
        helper.sendInvitations(Collections.<User>emptyList(), "Nobody");
        TestBackend.waitFor(() -> sent[0] == 3);
    }
}
