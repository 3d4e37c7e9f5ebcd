/*
 * Exercises the local database through DataSource on the Robolectric application context. It
 * covers unread counts across a group sync, hiding a broadcast for one pin, and the schema upgrade
 * from version 1. Each test gets a fresh DataSource from the field initializer. The upgrade test
 * reopens the same database file directly to rewind its version.
 */
package com.renlavio.android.mobile.bebar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renlavio.android.mobile.bebar.model.Broadcast;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    private final DataSource db = DataSource.newInstance(RuntimeEnvironment.getApplication());

    @Test
    public void unreadCountsSurviveASyncAndLeftGroupsGo() {
        Map<Long, Long> counts = new HashMap<>();
        counts.put(1L, 3L);
        counts.put(2L, 0L);
        counts.put(3L, 5L);
        // Counts are stored for three groups before the sync so the test can see which ones the
        // sync keeps; group 2 holds zero and so does not count as unread.
        db.setGroupsUnreadMessages(counts);
        db.syncGroups(Arrays.asList(new Group(1, "Jazz", "", "music"), new Group(2, "Hikes", "", "sports")));
        // Only group 1 is left with a nonzero count: group 3 is missing from the synced list and
        // is dropped, and group 2 holds zero.
        assertEquals(1, db.countGroupsWithUnread());
        assertEquals("Jazz", db.getLocalGroup(1).getName());
        assertEquals(3, db.getLocalGroup(1).getNotesNum());
        assertNull(db.getLocalGroup(3));
        // Clearing the one remaining nonzero count brings the total to zero.
        db.setGroupUnreadMessages(1, 0);
        assertEquals(0, db.countGroupsWithUnread());
    }

    @Test
    public void aHiddenBroadcastStaysHiddenForItsPinOnly() {
        Group group = new Group(7, "Jazz", "", "music");
        Publication pin = new Publication(70, 0, 0, 0, 0, 0, null, null, group);
        // Checked before any broadcast is stored, so a pin is not hidden by default.
        assertFalse(db.isBroadcastHidden(7, 70));
        Broadcast broadcast = new Broadcast(1, "to all", pin);
        broadcast.setHidden(true);
        db.updateBroadcast(broadcast, group);
        assertTrue(db.isBroadcastHidden(7, 70));
        // Same group but publication 71, so hiding is keyed by the pin and not by the group alone.
        assertFalse(db.isBroadcastHidden(7, 71));
        // Syncing an empty list leaves no local groups at all.
        db.syncGroups(Collections.<Group>emptyList());
        assertTrue(db.getLocalGroups().isEmpty());
    }

    @Test
    public void aDatabaseUpgradedFromVersion1HasTheBansTable() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("beBar.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping both tables and setting version 1 makes DBHelper's next open run its upgrade
        // path; the two queries below throw if either table was not recreated.
        old.execSQL("DROP TABLE Bans");
        old.execSQL("DROP TABLE Broadcasts");
        old.setVersion(1);
        old.close();
        SQLiteDatabase upgraded = new DBHelper(context).getWritableDatabase();
        upgraded.query("Bans", null, null, null, null, null, null).close();
        upgraded.query("Broadcasts", null, null, null, null, null, null).close();
        upgraded.close();
    }
}
