/*
 * Checks the app's HTTP client and JSON parsing against TestBackend under Robolectric. Each test
 * signs a user in by number, sends a request whose answer handler() writes into status and body,
 * waits with TestBackend.waitFor until the value it needs changes, then parses or asserts on it;
 * JUnit builds a fresh instance, and so fresh holders, for each test.
 */
package com.renlavio.android.mobile.bebar.http;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One-element arrays so the anonymous callbacks can write to them; -1 stands for no answer
     * yet, which no HTTP status can be, so the 403 test waits on this changing.
     */
    private final int[] status = {-1};
    /**
     * Only onSuccess fills this, so it stays null after a failure and tests that wait on it expect
     * a success.
     */
    private final String[] body = {null};

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private AsyncResponseHandler handler() {
        return new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                status[0] = statusCode;
                body[0] = new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                status[0] = statusCode;
            }
        };
    }

    @Test
    public void theTokenRefreshStoresTheSession() throws Exception {
        TestBackend.signIn(1);
        final boolean[] refreshed = {false};
        TokenManager.refresh(app, HttpClient.getInstance(app), new ITokenRefreshedListener() {
            @Override
            public void tokenRefreshed() {
                refreshed[0] = true;
            }
        });
        // The listener flag is the only sign that the refresh has finished; reading the
        // preferences before it could see values from before the refresh.
        TestBackend.waitFor(() -> refreshed[0]);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Defaults of -1 and empty strings make a missing key fail the comparison instead of
        // throwing.
        assertEquals(1, prefs.getLong("userId", -1));
        assertEquals("ana", prefs.getString("username", ""));
        assertEquals("Ana", prefs.getString("firstname", ""));
        assertEquals("Ruiz", prefs.getString("secondname", ""));
        assertEquals("sock-ana", prefs.getString("tokenSocket", ""));
    }

    @Test
    public void aPagedGroupListIsParsed() throws Exception {
        TestBackend.signIn(1);
        HttpClient.getInstance(app).getLatestGroups(1, handler());
        TestBackend.waitFor(() -> body[0] != null);
        assertTrue(JsonParser.getPagesTotal(body[0]) >= 1);
        final List<String> names = new ArrayList<>();
        JsonParser.parseGroups(body[0], new JsonParser.OnListParsedListener<Group>() {
            @Override
            public void onDataParsed(List<Group> data) {
                for (Group g : data) names.add(g.getName());
            }
        });
        // Waits on the collected names rather than assuming onDataParsed ran before parseGroups
        // returned.
        TestBackend.waitFor(() -> !names.isEmpty());
        assertTrue(names.contains("Jazz Lovers"));
    }

    @Test
    public void aPublicationsGroupKnowsItsOwner() throws Exception {
        TestBackend.signIn(1);
        HttpClient.getInstance(app).getPin(2, handler());
        TestBackend.waitFor(() -> body[0] != null);
        // The publication with id 2 is expected to belong to a group whose admin is user 1.
        assertEquals(1, JsonParser.parsePublication(body[0]).getBar().getAdminId());
    }

    @Test
    public void aPublicationWithABooleanViewCountStillParses() throws Exception {
        TestBackend.signIn(1);
        HttpClient.getInstance(app).getPin(2, handler());
        TestBackend.waitFor(() -> body[0] != null);
        // put swaps the backend's view_count for false, so the parser must take a boolean there:
        // views come out 0 and the id stays 2.
        Publication pub = JsonParser.parsePublication(new JSONObject(body[0]).put("view_count", false).toString());
        assertEquals(2, pub.getId());
        assertEquals(0, pub.getViews());
    }

    @Test
    public void anEmptyListOfRecentVisitsIsStillDelivered() throws Exception {
        final List<List<Group>> heard = new ArrayList<>();
        JsonParser.parseRecentGroups("{\"_embedded\": {\"items\": []}}", new JsonParser.OnListParsedListener<Group>() {
            @Override
            public void onDataParsed(List<Group> data) {
                heard.add(data);
            }
        });
        TestBackend.waitFor(() -> !heard.isEmpty());
        // The callback must fire even for an empty list, and the first list it delivered is empty.
        assertTrue(heard.get(0).isEmpty());
    }

    @Test
    public void aPrivateGroupOfOthersAnswers403() throws Exception {
        TestBackend.signIn(3);
        HttpClient.getInstance(app).getGroup(2, handler());
        // Waits on the status because onFailure leaves the body null; user 3 is expected to be
        // refused group 2.
        TestBackend.waitFor(() -> status[0] != -1);
        assertEquals(403, status[0]);
    }
}
