/*
 * Checks that an invitation link brings a user into a private group. User 2 signs in, fetches
 * group 2 and builds a short dynamic link for it. The test resolves that short link to its deep
 * link by reading the redirect header. It then switches the stored token to user 1 and opens
 * HomeActivity with the deep link as an ACTION_VIEW intent. Home should start GroupActivity, and
 * building that screen should make user 1 follow group 2 in the app and be a member of it on the
 * server.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.utils.DynamicLinkManager;
import com.renlavio.android.mobile.bebar.utils.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

import cz.msebera.android.httpclient.Header;

import static com.renlavio.android.mobile.bebar.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: ben (2) shares an invitation link to his private group Secret Bakers (2); ana (1) opens the app with it and joins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class InvitationLinkTest {

    // The one-element arrays let the asynchronous callbacks hand results back to the test, which
    // waits until the link slot is filled.
    private final Context app = RuntimeEnvironment.getApplication();
    private final Group[] group = new Group[1];
    private final String[] shortLink = new String[1];

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    @Test
    public void openingTheAppWithAnInvitationLinkJoinsThePrivateGroup() throws Exception {
        TestBackend.signIn(2);
        HttpClient.getInstance(app).getGroup("", 2, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                group[0] = JsonParser.parseGroup(new String(responseBody));
                // The link is built only after the group has loaded. If either step fails,
                // shortLink[0] stays null and the wait below never succeeds.
                DynamicLinkManager.buildDynamicLink(group[0], new DynamicLinkManager.OnDynamicLinkShortenListener() {
                    public void onLinkShortenStarted() { }
                    public void onLinkShortened(String link) { shortLink[0] = link; }
                    public void onLinkShortenFailed(String longLink) { }
                }, app);
            }
        });
        until(() -> shortLink[0] != null);
        // the link service leads from the short link to the deep link the app is opened with
        HttpURLConnection c = (HttpURLConnection) new URL(shortLink[0]).openConnection();
        // With redirects off, the connection stops at the first response, whose Location header
        // holds the deep link rather than the page it leads to.
        c.setInstanceFollowRedirects(false);
        String deepLink = c.getHeaderField("Location");

        // Replacing the stored token signs the next screens in as user 1, although the link was
        // created as user 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", TestBackend.server.token(1)).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink), app, HomeActivity.class)).setup().get();
        // Home handles the deep link asynchronously, so the test waits for the launch before
        // taking it off the queue.
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        // Only building GroupActivity from home's intent leads to the join, which the following
        // wait observes through groupsManager.
        Robolectric.buildActivity(GroupActivity.class, open).setup();
        until(() -> BeBarApp.groupsManager.getFollowedGroups().stream().anyMatch(g -> g.getId() == 2));
        // member takes the group id first, so this checks that group 2 now has user 1 as a member.
        assertTrue(TestBackend.server.store().member(2, 1) != null);
    }
}
