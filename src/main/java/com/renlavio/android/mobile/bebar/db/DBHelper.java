/*
 * Creates and versions the app's local SQLite database of groups, broadcasts and bans through the
 * SQLiteOpenHelper lifecycle: a fresh install runs onCreate, and an existing file with an older
 * version runs onUpgrade.
 */
package com.renlavio.android.mobile.bebar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "beBar.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an existing database.
     */
    private static final int DB_VERSION = 2;

    private static final String create_table_Groups = "CREATE TABLE Groups ( "
            + "group_id              INTEGER, "
            + "group_name            TEXT, "
            + "is_silenced           INTEGER, "
            + "notes_num             INTEGER, "
            + "created_at            TEXT, "
            + "updated_at            TEXT, "
            + "PRIMARY KEY (group_id));";

    /**
     * One row per br_pin_id, linked to a group by group_id; the flag is stored as INTEGER because
     * SQLite has no boolean type.
     */
    private static final String create_table_Broadcasts = "CREATE TABLE Broadcasts ( "
            + "br_pin_id             INTEGER, "
            + "group_id              INTEGER, "
            + "is_hidden             INTEGER, "
            + "PRIMARY KEY (br_pin_id));";

    /**
     * At most one row per group, since group_id is the primary key.
     */
    private static final String create_table_Bans = "CREATE TABLE Bans ( "
            + "group_id              INTEGER, "
            + "start_date            INTEGER, "
            + "end_date              INTEGER, "
            + "bans_count              INTEGER, "
            + "PRIMARY KEY (group_id));";

    DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so all three tables exist on a fresh
        // install.
        db.execSQL(create_table_Groups);
        db.execSQL(create_table_Broadcasts);
        db.execSQL(create_table_Bans);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moving from 1 to 2 adds Broadcasts and Bans, so an upgraded device has the same tables
        // as a fresh install.
        if(oldVersion == 1 && newVersion == 2){
            db.execSQL(create_table_Broadcasts);
            db.execSQL(create_table_Bans);
        }else if(oldVersion == 1 && newVersion == 3){
            db.execSQL(create_table_Broadcasts);
            db.execSQL(create_table_Bans);
        }else if(oldVersion == 2 && newVersion == 3){
            db.execSQL(create_table_Bans);
        }
    }

}
