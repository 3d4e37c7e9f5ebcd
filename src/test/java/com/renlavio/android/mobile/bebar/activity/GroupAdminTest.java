/*
 * Runs the group-owner flows for bar 1 under Robolectric against TestBackend, signed in as user 1.
 * Before each test, openGroup builds GroupActivity and waits until its members fragment shows five
 * members. Each test then drives one screen the group screen opens for a result. The helper
 * started takes that launch off Robolectric's queue, checks its class and request code and builds
 * the screen, while returnResult feeds the finished screen's result back into the group screen.
 * The tests check the UI, the shared Member objects and the backend store, and tearDown stops the
 * backend after every test.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.adapter.BannedUsersAdapter;
import com.renlavio.android.mobile.bebar.fragment.GroupMembersFragment;
import com.renlavio.android.mobile.bebar.model.Member;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34 editing a group and J33 unbanning members, both from the group screen of Jazz Lovers (1), owned by ana. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {

    /**
     * Built once per test in openGroup, and the only activity that returnResult delivers results
     * to.
     */
    private GroupActivity group;
    /**
     * Reassigned on every poll in openGroup, so it ends up holding the fragment that was attached
     * when the wait succeeded.
     */
    private GroupMembersFragment members;

    @Before
    public void openGroup() throws Exception {
        // Signs in before the activity is built, so the screen is created already signed in as
        // user 1.
        TestBackend.signIn(1);
        group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("barId", 1L)).setup().get();
        // Polls until three things hold: the fragment is attached, its view exists and all five
        // members have loaded. The tests find views and members through this fragment, so they
        // would fail if either were missing.
        TestBackend.waitFor(() -> {
            members = (GroupMembersFragment) group.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return members != null && members.getView() != null && members.getMembers().size() == 5;
        });
    }

    @After
    public void tearDown() {
        // Runs after every test, including failing ones, so the backend started by signIn does not
        // carry over.
        TestBackend.stop();
    }

    /** Opens the screen the group screen asked for with the given request code. */
    private <T extends Activity> T started(Class<T> type, int requestCode) {
        // getNextStartedActivityForResult removes the launch from Robolectric's queue, so a second
        // call returns the next launch, not this one.
        ShadowActivity.IntentForResult next = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Hands the closed screen's result back to the group screen. */
    private void returnResult(Activity screen) {
        // Fails here if the screen never finished or finished without RESULT_OK, rather than later
        // on a stale label.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The request intent names the closed screen's class, so Robolectric can match it to the
        // pending launch and call the group screen's onActivityResult with that launch's request
        // code.
        shadowOf(group).receiveResult(new Intent(screen, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private EditGroupActivity openEdit() throws Exception {
        // The edit icon lives in the members fragment's view, and tapping it should start
        // EditGroupActivity with request code 444.
        members.getView().findViewById(R.id.ivEditGroup).performClick();
        final EditGroupActivity edit = started(EditGroupActivity.class, 444);
        // The category label changes to Music, the seeded category of bar 1, only once the edit
        // screen has loaded the group, so edits made before then could be overwritten.
        TestBackend.waitFor(() -> "Music".equals(((TextView) edit.findViewById(R.id.tvChooseCatgory)).getText().toString()));
        return edit;
    }

    @Test
    public void renamingAndRecategorisingShowsOnTheGroupScreenAndServer() throws Exception {
        final EditGroupActivity edit = openEdit();
        ((EditText) edit.findViewById(R.id.etGroupName)).setText("Jazz Cellar");
        // Opens the category picker; settle lets its list load before a row is looked up.
        edit.findViewById(R.id.tvChooseCatgory).performClick();
        TestBackend.settle();
        RecyclerView cats = (RecyclerView) edit.findViewById(R.id.catRecycler);
        // The row at adapter position 2 is expected to read Movies, which is stored on the server
        // as category id 3.
        cats.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.root).performClick();
        // tvOk closes the picker and writes the chosen name into the label, which the next line
        // checks.
        edit.findViewById(R.id.tvOk).performClick();
        assertEquals("Movies", ((TextView) edit.findViewById(R.id.tvChooseCatgory)).getText().toString());
        // tvDone saves the group; the screen finishes only after the save, so the test waits on
        // isFinishing.
        edit.findViewById(R.id.tvDone).performClick();
        TestBackend.waitFor(edit::isFinishing);
        returnResult(edit);

        // All three checks depend on returnResult having run: the fragment label, the activity's
        // Bar object and the stored JSON row.
        assertEquals("Jazz Cellar", ((TextView) members.getView().findViewById(R.id.tvBarName)).getText().toString());
        assertEquals("Movies", group.getBar().getCategory());
        JSONObject bar = TestBackend.server.store().get("bars", 1);
        assertEquals("Jazz Cellar", bar.getString("name"));
        // The server keeps the category as its numeric id, while the screens show its name.
        assertEquals(3, bar.getLong("category"));
    }

    @Test
    public void unbanningAMemberLetsThemBackInTheListAndOnTheServer() throws Exception {
        Member fede = null;
        // User 6 is seeded as banned in bar 1, so this finds the same Member object the fragment
        // displays.
        for (Member m : members.getMembers()) if (m.getUserId() == 6) fede = m;
        assertTrue(fede.isBanned());
        // Opening the banned list should start BannedUsersActivity with request code 55045.
        members.getView().findViewById(R.id.layoutBannedMembers).performClick();
        BannedUsersActivity banned = started(BannedUsersActivity.class, 55045);
        final ListView list = (ListView) banned.findViewById(R.id.lvBanned);
        // Waits until the adapter holds the single banned user. populateItems then lays out the
        // ListView so that getChildAt(0) returns a real row.
        TestBackend.waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        // The remove icon unbans the member, and the wait that follows checks that the row left
        // the adapter.
        list.getChildAt(0).findViewById(R.id.ivRemove).performClick();
        TestBackend.waitFor(() -> list.getAdapter().getCount() == 0);
        // Going back finishes the screen, and returnResult requires it to have set RESULT_OK.
        banned.onBackPressed();
        returnResult(banned);

        // fede is reassigned inside the loop, so it is not effectively final, and a final copy is
        // needed for the lambda.
        final Member unbanned = fede;
        // The flag is cleared on the very Member instance held by the fragment's list, which shows
        // that the result reached the group screen.
        TestBackend.waitFor(() -> !unbanned.isBanned());
        assertFalse(TestBackend.server.store().banned(TestBackend.server.store().member(1, 6)));
    }

    @Test
    public void aNameTheValidatorRefusesIsNotSaved() throws Exception {
        EditGroupActivity edit = openEdit();
        EditText name = (EditText) edit.findViewById(R.id.etGroupName);
        // Two characters are expected to set the short-name error at once on the field, before any
        // tap on Done.
        name.setText("Jz");
        assertEquals(edit.getString(R.string.short_group_name), name.getError().toString());
        edit.findViewById(R.id.tvDone).performClick();
        // settle lets any request started by Done complete, so an unchanged stored name proves
        // nothing was saved.
        TestBackend.settle();
        assertFalse(edit.isFinishing());
        assertEquals("Jazz Lovers", TestBackend.server.store().get("bars", 1).getString("name"));
    }

    @Test
    public void twoQuickUnbansRemoveAndRecordTheTwoMembersTapped() throws Exception {
        // The adapter is built directly for bar 1 and fed two members, so row views can be held
        // across changes to the list.
        final BannedUsersAdapter adapter = new BannedUsersAdapter(group, 1);
        List<Member> two = new ArrayList<>();
        for (Member m : members.getMembers()) if (m.getUserId() == 5 || m.getUserId() == 6) two.add(m);
        adapter.addItems(two);
        FrameLayout parent = new FrameLayout(group);
        // Both rows are inflated before any removal, so the second row's remove listener was bound
        // while that member sat at position 1.
        View first = adapter.getView(0, null, parent), second = adapter.getView(1, null, parent);
        first.findViewById(R.id.ivRemove).performClick();
        TestBackend.waitFor(() -> adapter.getCount() == 1);
        // After the first removal only one item remains, so a listener that looked its member up
        // by the old position would pick the wrong one or none.
        second.findViewById(R.id.ivRemove).performClick(); // tapped before its row was drawn again
        TestBackend.waitFor(() -> adapter.getCount() == 0);
        // getUnbanned should hold both tapped members' ids in tap order, which proves the second
        // tap acted on its own member.
        assertArrayEquals(new long[]{two.get(0).getId(), two.get(1).getId()}, adapter.getUnbanned());
    }
}
