/*
 * Publishes pins through CreatePinActivity as user 1, opened either from a group's chat or from a
 * hand-built intent, and checks what the backend stored. pickFirst runs a search and taps the
 * first result. post writes the text, sends it and reads back the newest top-level pin of the
 * given group. resource follows that pin's message to its attachment. The intent's "type" extra
 * picks what kind of content the screen searches for and posts.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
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

import java.util.List;

import cz.msebera.android.httpclient.Header;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 publishing and J11 repinning through CreatePinActivity, as ana (owner of Jazz Lovers, 1; member of Tech Talk, 6). */
@RunWith(RobolectricTestRunner.class)
public class CreatePinTest {

    private ActivityController<GroupActivity> group;

    @Before
    public void setUp() throws Exception {
        TestBackend.signIn(1);
    }

    @After
    public void tearDown() {
        // The group screen is torn down before the backend stops, so its chat connection closes
        // first.
        if (group != null) group.pause().stop().destroy();
        TestBackend.stop();
    }

    private static CreatePinActivity open(Intent intent) {
        return Robolectric.buildActivity(CreatePinActivity.class, intent).setup().get();
    }

    /** Searches, waits for the results and taps the first. */
    private static void pickFirst(CreatePinActivity a, String query) throws Exception {
        ((EditText) a.findViewById(R.id.etSearch)).setText(query);
        a.findViewById(R.id.ibSearch).performClick();
        RecyclerView results = (RecyclerView) a.findViewById(R.id.rvResults);
        // Results arrive after the click and rows exist only after a layout, so measuring and
        // laying out are repeated on every poll.
        TestBackend.waitFor(() -> {
            results.measure(0, 0);
            results.layout(0, 0, 720, 1280);
            return results.getChildCount() > 0;
        });
        results.getChildAt(0).performClick();
    }

    /** Writes the text, posts and returns the newest pin of the group on the stand-in. */
    private static JSONObject post(CreatePinActivity a, String text, long bar) throws Exception {
        ((EditText) a.findViewById(R.id.etText)).setText(text);
        a.findViewById(R.id.sendButton).performClick();
        // The screen finishes once the server has accepted the pin, so the store can be read right
        // after.
        TestBackend.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<JSONObject> pins = TestBackend.server.store().where("pins", "bar", bar, "parent", 0);
        // Takes the last matching top-level pin as the one just posted; the message-text check
        // below confirms it.
        JSONObject pin = pins.get(pins.size() - 1);
        assertEquals(text, TestBackend.server.store().get("messages", pin.getLong("message")).getString("text"));
        return pin;
    }

    private static JSONObject resource(JSONObject pin) {
        // optLong gives 0 when the field is absent instead of throwing.
        long message = pin.optLong("message");
        return TestBackend.server.store().get("resources", TestBackend.server.store().get("messages", message).optLong("attachment"));
    }

    @Test
    public void anImageFromSearchPostedFromTheGroupChatLandsInTheGroupAndItsChat() throws Exception {
        group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", 1L)).setup();
        GroupActivity g = group.get();
        // Both the chat connection and the image button's listener have to be ready before the
        // click can start the pin screen.
        TestBackend.waitFor(() -> g.chatManager != null && g.chatManager.isConnected() && g.findViewById(R.id.ivGoogle).hasOnClickListeners());
        g.findViewById(R.id.ivGoogle).performClick();
        // The group chat starts the pin screen for a result, and the type extra it passes is
        // checked here.
        Intent started = shadowOf(g).getNextStartedActivityForResult().intent;
        assertEquals(9, started.getIntExtra("type", -1));

        CreatePinActivity a = open(started);
        pickFirst(a, "sunset");
        JSONObject pin = post(a, "Evening sky", 1);
        assertTrue(resource(pin).getString("url").contains("/media/f"));

        ListAdapter chat = ((StickyListHeadersListView) g.findViewById(R.id.list)).getAdapter();
        // The posted pin also reaches the open group chat, whose adapter grows to one message.
        TestBackend.waitFor(() -> chat.getCount() == 1);
        assertEquals("Evening sky", ((ChatMessage) chat.getItem(0)).getText());
    }

    @Test
    public void repinningPostsThePublicationsResourceIntoTheChosenGroup() throws Exception {
        final Publication[] original = {null};
        // The pin is fetched through the app's own HttpClient; its handler runs through the main
        // looper, which waitFor keeps idling.
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).getPin(5, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                original[0] = JsonParser.parsePublication(new String(responseBody));
            }
        });
        TestBackend.waitFor(() -> original[0] != null);
        // The cast selects the Parcelable overload of putExtra.
        CreatePinActivity a = open(new Intent().putExtra("type", 4).putExtra("pin", (Parcelable) original[0]));
        ListView groups = (ListView) a.findViewById(R.id.lvGroups);
        // Waits until the list of the user's groups has loaded from the server.
        TestBackend.waitFor(() -> groups.getAdapter().getCount() > 1);
        // Clicks the row of group 6 to make it the target of the repin.
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            if (((Group) groups.getAdapter().getItem(i)).getId() == 6)
                groups.getAdapter().getView(i, null, groups).performClick();

        JSONObject pin = post(a, "Rainy street", 6);
        // The new message's attachment must be resource 6.
        assertEquals(6, TestBackend.server.store().get("messages", pin.getLong("message")).getLong("attachment"));
    }

    @Test
    public void aVideoAGifFromSearchAndATypedLinkBecomeTheirPins() throws Exception {
        // Built locally as group 1, so no request is needed to open the screen for it.
        Parcelable jazz = new Group(1, "Jazz Lovers", "", true, 5);
        CreatePinActivity a = open(new Intent().putExtra("bar", jazz).putExtra("type", 2));
        pickFirst(a, "trio");
        JSONObject video = resource(post(a, "Autumn Leaves", 1));
        assertEquals("video", video.getString("type"));
        assertEquals("https://www.youtube.com/embed/jazzTrio02", video.getString("url_iframe"));

        a = open(new Intent().putExtra("bar", jazz).putExtra("type", 3));
        ((EditText) a.findViewById(R.id.etSearch)).setText("https://recipes.example/sourdough");
        JSONObject link = resource(post(a, "Try this", 1));
        assertEquals("link", link.getString("type"));
        assertEquals("Sourdough in 10 steps", link.getString("title"));

        a = open(new Intent().putExtra("bar", jazz).putExtra("type", 8));
        pickFirst(a, "party");
        assertTrue(resource(post(a, "Friday!", 1)).getString("url").endsWith("/media/party.gif"));
    }
}
