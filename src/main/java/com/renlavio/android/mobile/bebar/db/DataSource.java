package com.renlavio.android.mobile.bebar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renlavio.android.mobile.bebar.model.Broadcast;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.GroupLight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the local database: one Groups row per followed group (name, local mute flag, unread
 * count) and the hidden state of each group's broadcast pin. All instances of one application
 * share one DBHelper, so callers may create one wherever they need it.
 */
public class DataSource {

    /**
     * There is one helper per application context. It is rebuilt only when a call brings a
     * different one.
     */
    private static DBHelper helper;
    private static Context helperContext;

    private final SQLiteDatabase db;

    private DataSource(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Synchronized, so two threads cannot each create a helper and open the database twice.
     */
    public static synchronized DataSource newInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (helper == null || helperContext != appContext) {
            helperContext = appContext;
            helper = new DBHelper(appContext);
        }
        // SQLiteOpenHelper keeps its database open, so all instances share one connection and its
        // transactions.
        return new DataSource(helper.getWritableDatabase());
    }

    /**
     * Adds the row of a group just joined; an existing row keeps its mute flag and count.
     */
    public void createGroup(Group group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.getId());
        values.put("group_name", group.getName());
        // A new row starts unmuted, with no unread messages. CONFLICT_IGNORE leaves an existing
        // row untouched.
        values.put("is_silenced", 0);
        values.put("notes_num", 0);
        values.put("created_at", String.valueOf(System.currentTimeMillis()));
        db.insertWithOnConflict("Groups", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Makes the table hold exactly the given followed groups: new ones are added, names are
     * refreshed, rows of groups no longer followed are deleted.
     */
    public void syncGroups(List<Group> groups) {
        Set<Long> followed = new HashSet<>();
        // One transaction, so readers never see a half-synced table.
        db.beginTransaction();
        try {
            for (Group group : groups) {
                followed.add(group.getId());
                // The insert runs first so that the update below always finds a row. For an
                // existing row, only the update has an effect.
                createGroup(group);
                ContentValues values = new ContentValues();
                values.put("group_name", group.getName());
                values.put("updated_at", String.valueOf(System.currentTimeMillis()));
                db.update("Groups", values, "group_id = ?", args(group.getId()));
            }
            // This reads inside the transaction, so the rows just inserted are seen too.
            for (GroupLight local : getLocalGroupsAsList()) {
                // An empty groups list deletes every row.
                if (!followed.contains(local.getId())) {
                    db.delete("Groups", "group_id = ?", args(local.getId()));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A new mutable map of every row by group id.
     */
    public Map<Long, GroupLight> getLocalGroups() {
        Map<Long, GroupLight> groups = new HashMap<>();
        for (GroupLight group : getLocalGroupsAsList()) {
            groups.put(group.getId(), group);
        }
        return groups;
    }

    public List<GroupLight> getLocalGroupsAsList() {
        return queryGroups(null, null);
    }

    /**
     * Null when the group has no row.
     */
    public GroupLight getLocalGroup(long groupId) {
        List<GroupLight> groups = queryGroups("group_id = ?", args(groupId));
        return groups.isEmpty() ? null : groups.get(0);
    }

    public void setGroupSilenced(long groupId, boolean silenced) {
        ContentValues values = new ContentValues();
        values.put("is_silenced", silenced ? 1 : 0);
        db.update("Groups", values, "group_id = ?", args(groupId));
    }

    public void setGroupUnreadMessages(long groupId, int count) {
        ContentValues values = new ContentValues();
        values.put("notes_num", count);
        db.update("Groups", values, "group_id = ?", args(groupId));
    }

    /**
     * Stores the unread count of each group. A group without a row yet gets one without a name,
     * which syncGroups completes.
     */
    public void setGroupsUnreadMessages(Map<Long, Long> counts) {
        db.beginTransaction();
        try {
            for (Map.Entry<Long, Long> entry : counts.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("notes_num", entry.getValue());
                // A result of 0 rows updated means the group has no row yet, so one is inserted.
                // Its group_name stays null.
                if (db.update("Groups", values, "group_id = ?", args(entry.getKey())) == 0) {
                    values.put("group_id", entry.getKey());
                    values.put("is_silenced", 0);
                    db.insert("Groups", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int countGroupsWithUnread() {
        // This counts groups, not messages: three groups with 5 unread each give 3.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM Groups WHERE notes_num > ?", new String[]{"0"});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Saves the hidden state of the group's broadcast, keyed on the id of its pin.
     */
    public void updateBroadcast(Broadcast broadcast, Group group) {
        ContentValues values = new ContentValues();
        // A stored row for the same key is replaced, so the last saved hidden flag wins.
        values.put("br_pin_id", broadcast.getPin().getId());
        values.put("group_id", group.getId());
        values.put("is_hidden", broadcast.isHidden() ? 1 : 0);
        db.insertWithOnConflict("Broadcasts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * False for a pin that was never stored.
     */
    public boolean isBroadcastHidden(long groupId, long pinId) {
        Cursor c = db.query("Broadcasts", new String[]{"is_hidden"}, "group_id = ? AND br_pin_id = ?",
                args(groupId, pinId), null, null, null);
        try {
            // A missing row reads as not hidden.
            return c.moveToFirst() && c.getInt(0) != 0;
        } finally {
            c.close();
        }
    }

    private List<GroupLight> queryGroups(String selection, String[] selectionArgs) {
        List<GroupLight> groups = new ArrayList<>();
        Cursor c = db.query("Groups", new String[]{"group_id", "group_name", "is_silenced", "notes_num"},
                selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                // The getters use the projection's order: id, name, muted flag, count.
                groups.add(new GroupLight(c.getLong(0), c.getString(1), c.getInt(2) != 0, c.getInt(3)));
            }
        } finally {
            c.close();
        }
        return groups;
    }

    /**
     * Selection args must be strings: args(5, 12) gives {"5", "12"}.
     */
    private static String[] args(long... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }
}
