/*
 * Checks the "My groups" grid on the home screen for signed-in user 1 through Robolectric and the
 * test backend. setUp launches the home activity and waits until the grid shows the four followed
 * groups. tiles() maps each group name to its view holder, and the tests read badges, mute icons
 * and clicks from those holders. Other tests build a MyGroupsAdapter by hand to check a recent
 * group, a null entry and the notification sent for an added group.
 */
package com.renlavio.android.mobile.bebar.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.adapter.MyGroupsAdapter;
import com.renlavio.android.mobile.bebar.adapter.holders.MyGroupHolder;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.model.Group;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Store;

import static com.renlavio.android.mobile.bebar.StartApp.launch;
import static com.renlavio.android.mobile.bebar.StartApp.run;
import static com.renlavio.android.mobile.bebar.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 and J3: the "My groups" grid of the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class HomeWelcomeFragmentTest {

    private HomeActivity home;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        TestBackend.signIn(1);
        home = (HomeActivity) launch();
        // The grid is looked up only after it exists, because the home screen fills it in after
        // launch.
        until(() -> home.findViewById(R.id.followRecycler) != null);
        grid = (RecyclerView) home.findViewById(R.id.followRecycler);
        // All later checks assume the four followed groups are bound.
        until(() -> tiles().size() == 4);
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    /** The group tiles by name, in grid order. */
    private Map<String, MyGroupHolder> tiles() {
        // A LinkedHashMap keeps grid order; names are trimmed, and a repeated name would keep only
        // the last holder.
        Map<String, MyGroupHolder> tiles = new LinkedHashMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only MyGroupHolder rows count, so other row types in the grid are ignored.
            RecyclerView.ViewHolder h = grid.getChildViewHolder(grid.getChildAt(i));
            if (h instanceof MyGroupHolder) tiles.put(((MyGroupHolder) h).tvGroupName.getText().toString().trim(), (MyGroupHolder) h);
        }
        return tiles;
    }

    @Test
    public void showsMyGroupsWithUnreadBadgesAndOpensOne() throws Exception {
        assertEquals(new HashSet<>(Arrays.asList("Jazz Lovers", "Film Club", "Street Photo", "Tech Talk")), tiles().keySet());
        // Group 6 has two notes in the local database, and that number is the badge text checked
        // below.
        assertEquals(2, DataSource.newInstance(home).getLocalGroup(6).getNotesNum());
        MyGroupHolder tech = tiles().get("Tech Talk");
        assertTrue(tech.tvBadge.isShown());
        assertEquals("2", tech.tvBadge.getText().toString());
        // A group without notes shows no badge.
        assertFalse(tiles().get("Jazz Lovers").tvBadge.isShown());

        tech.itemRoot.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), started.getComponent().getClassName());
        // The parcelable "bar" extra carries group 6, the Tech Talk tile.
        assertEquals(6, ((Group) started.getParcelableExtra("bar")).getId());
    }

    @Test
    public void longClickUnmutesAGroupAndARefusedChangeIsUndone() throws Exception {
        Store store = TestBackend.server.store();
        // Street Photo (group 5) starts muted, so the long click unmutes it.
        assertTrue(tiles().get("Street Photo").ivMute.isShown());
        tiles().get("Street Photo").itemRoot.performLongClick();
        // The wait is on the server row for group 5 and user 1; run(300) then lets the tile redraw
        // without its mute icon.
        until(() -> !store.first("followers", "bar", 5, "user", 1).optBoolean("silent_notifications"));
        run(300);
        assertFalse(tiles().get("Street Photo").ivMute.isShown());

        // removed from the group meanwhile: the server refuses and the tile is unmuted again
        store.table("followers").values().remove(store.first("followers", "bar", 6, "user", 1));
        MyGroupHolder tech = tiles().get("Tech Talk");
        tech.itemRoot.performLongClick();
        // The group object is read from the adapter at the holder's position so its state can be
        // followed after the tap.
        Group group = ((MyGroupsAdapter) grid.getAdapter()).getItem(tech.getAdapterPosition());
        // Right after the long click the group is already muted, before any server answer arrives.
        assertTrue(group.isMuted());
        // The server has no follower row for group 6 any more, so the change is refused and the
        // group is unmuted again.
        until(() -> !group.isMuted());
        run(300);
        assertFalse(tiles().get("Tech Talk").ivMute.isShown());
    }

    @Test
    public void aRecentGroupOrAMissingEntryDoesNotCrashTheGrid() throws Exception {
        MyGroupsAdapter adapter = new MyGroupsAdapter(home, grid);
        Group recent = new Group(9, "Night Owls", "", "Music", false);
        recent.setRecent(true);
        // A recent group must bind its name like a followed one.
        adapter.setItems(new ArrayList<>(Arrays.asList(recent)));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(grid, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Night Owls", ((MyGroupHolder) holder).tvGroupName.getText().toString().trim());

        // A null entry must still get TYPE_FOLLOWED as its view type rather than throw.
        adapter.setItems(new ArrayList<>(Arrays.asList((Group) null)));
        assertEquals(MyGroupsAdapter.TYPE_FOLLOWED, adapter.getItemViewType(0));
    }

    @Test
    public void anAddedGroupIsAnnouncedAsInserted() throws Exception {
        MyGroupsAdapter adapter = new MyGroupsAdapter(home, grid);
        adapter.setItems(new ArrayList<>(Arrays.asList(new Group(9, "Night Owls", "", "Music", true))));
        final List<String> told = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                told.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("inserted " + start + "+" + count);
            }
        });
        adapter.addItem(new Group(10, "Book Club", "", "Books", true));
        // The second group is announced as one insertion at position 1, with no change notice for
        // the other rows.
        assertEquals(Arrays.asList("inserted 1+1"), told);
        // Two groups give a count of 3, so the adapter holds one row besides the groups.
        assertEquals(3, adapter.getItemCount());
    }
}
