/*
 * Drives the account panel's settings, blocked-users and profile-editing screens while signed in
 * as user 1 on a fresh backend, then checks both what the screens show and what the server's store
 * holds. Every test starts from openPanel, which builds MyAccountActivity and waits until the user
 * name fetched from the server is shown, so later clicks act on a loaded panel. Screens are
 * chained with open, which clicks a view, asserts which activity that click started and builds it
 * from the captured intent. tearDown stops the backend and closes chat sockets so the next test
 * starts clean.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.fragment.SelectLocationDialog;
import com.renlavio.android.mobile.bebar.model.Push;
import com.renlavio.android.mobile.bebar.utils.NotificationsSettingsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J44 settings, J46 unblocking and J45 editing the profile, all from ana's account panel (MyAccountActivity). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Kept as a controller rather than an activity so a test can pause and resume the panel to
     * make it reload its data.
     */
    private ActivityController<MyAccountActivity> panel;

    @Before
    public void openPanel() throws Exception {
        TestBackend.signIn(1);
        panel = Robolectric.buildActivity(MyAccountActivity.class).setup();
        // The name arrives from an asynchronous request; waitFor keeps idling the main looper
        // until the answer has been applied to the view.
        TestBackend.waitFor(() -> "ana".equals(text(panel.get(), R.id.userNameTV)));
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks a view and opens the screen it started. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        // Robolectric records the started intent instead of launching it, and this call removes it
        // from the queue, so each open call checks exactly one click.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, giving a screen that is ready for clicks.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private SettingsProfileActivity openProfile() throws Exception {
        final SettingsProfileActivity profile = open(panel.get(), R.id.editProfileLayout, SettingsProfileActivity.class);
        // Both fields are filled from the server, so the test waits for the name and the city
        // before editing the form.
        TestBackend.waitFor(() -> "ana".equals(text(profile, R.id.etUsername)) && "Madrid".equals(text(profile, R.id.tvCity)));
        return profile;
    }

    @Test
    public void aSwitchTurnedOffStopsThatKindOfPush() {
        SettingsActivity settings = open(panel.get(), R.id.ivSettings, SettingsActivity.class);
        // isAllowed decides from the push's type string and the saved notification settings, so a
        // like and a comment can be told apart.
        Push like = new Push("somebody_likes_your_pin", 1, 2, "");
        assertTrue(NotificationsSettingsManager.isAllowed(like, settings));
        // A single click flips the likes switch off; the assertion above shows it starts on.
        settings.findViewById(R.id.swLikes).performClick();
        assertFalse(NotificationsSettingsManager.isAllowed(like, settings));
        // Only the switched kind is blocked; a comment push is still allowed.
        assertTrue(NotificationsSettingsManager.isAllowed(new Push("somebody_commented_your_pin", 1, 2, ""), settings));
    }

    @Test
    public void unblockingRemovesTheUserFromTheListAndTheServer() throws Exception {
        SettingsActivity settings = open(panel.get(), R.id.ivSettings, SettingsActivity.class);
        final BlockedUsersActivity blocked = open(settings, R.id.blockedUsersTV, BlockedUsersActivity.class);
        final ListView list = (ListView) blocked.findViewById(R.id.lvBlockedUsers);
        // User 1's seeded data holds exactly one blocked user, so the list settles at a count of
        // one.
        TestBackend.waitFor(() -> list.getCount() == 1);
        assertEquals("Blocked users: 1", text(blocked, R.id.tvUsersCount));
        // Builds row 0 straight from the adapter so its remove button can be clicked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("fede", ((TextView) row.findViewById(R.id.userNameTV)).getText().toString());
        row.findViewById(R.id.ivRemove).performClick();
        TestBackend.waitFor(() -> list.getCount() == 0);
        assertEquals("Blocked users: 0", text(blocked, R.id.tvUsersCount));
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.tvNoUsers).getVisibility());
        // The server side is checked too: no "ignores" row for user 1 may remain.
        assertTrue(TestBackend.server.store().where("ignores", "user", 1).isEmpty());
    }

    @Test
    public void aChangedNameAndCityAreSavedAndShowInThePanel() throws Exception {
        final SettingsProfileActivity profile = openProfile();
        ((EditText) profile.findViewById(R.id.etUsername)).setText("anita");
        profile.findViewById(R.id.tvCity).performClick();
        final ListView[] cities = new ListView[1];
        // The location dialog and its list show up later, so the lambda re-reads the fragment and
        // its view on each pass and stores the list in the one-element array, because a lambda
        // cannot assign a local variable.
        TestBackend.waitFor(() -> {
            SelectLocationDialog d = (SelectLocationDialog) profile.getSupportFragmentManager().findFragmentByTag("location");
            cities[0] = d == null || d.getView() == null ? null : (ListView) d.getView().findViewById(R.id.location_lv);
            return cities[0] != null && cities[0].getCount() > 2;
        });
        // Position 2 is "Getafe", which the store then saves as city 3.
        cities[0].performItemClick(cities[0], 2, cities[0].getItemIdAtPosition(2));
        assertEquals("Getafe", text(profile, R.id.tvCity));
        profile.findViewById(R.id.tvSave).performClick();
        // The profile screen finishes only after the save has been answered, so isFinishing marks
        // the end of the request.
        TestBackend.waitFor(profile::isFinishing);
        JSONObject ana = TestBackend.server.store().get("users", 1);
        assertEquals("anita", ana.getString("username"));
        assertEquals(3, ana.getLong("city"));
        // Pausing and resuming makes the panel fetch the user again and show the new name.
        panel.pause().resume();
        TestBackend.waitFor(() -> "anita".equals(text(panel.get(), R.id.userNameTV)));
    }

    @Test
    public void anEmailTheValidatorRefusesIsNotSaved() throws Exception {
        SettingsProfileActivity profile = openProfile();
        EditText email = (EditText) profile.findViewById(R.id.etEmail);
        email.setText("Ana@bebar");
        assertNotNull(email.getError());
        profile.findViewById(R.id.tvSave).performClick();
        // Nothing is awaited here, so settle idles the looper 25 times at 20 ms each to give any
        // request a chance to run before the unchanged email is checked.
        TestBackend.settle();
        assertFalse(profile.isFinishing());
        assertEquals("ana@bebar.test", TestBackend.server.store().get("users", 1).getString("email"));
    }
}
