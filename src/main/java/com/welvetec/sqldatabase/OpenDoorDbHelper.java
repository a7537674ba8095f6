/*
 * Creates and migrates the app's SQLite file, which holds pass logs, failure logs, door device
 * info, room location info, RF cards with their logs, and firmware version info. A fresh install
 * runs onCreate, which builds the final schema directly. An existing file stored at an older
 * version runs onUpgrade, which applies numbered steps in order until it reaches DATABASE_VERSION.
 * The two paths must produce the same tables and columns.
 */
package com.welvetec.sqldatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvetec.opendoor.Logger;

public final class OpenDoorDbHelper extends SQLiteOpenHelper {
    private static final String TAG_SQL = "QC202/OpenDoorHelper";

    private static final String DATABASE_NAME = "opendoor_qding.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion.
     */
    private static final int DATABASE_VERSION = 13;


    public OpenDoorDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Runs only when no database file exists yet, so none of the onUpgrade steps apply; every
     * column added by migrations must also appear here.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        Logger.log(TAG_SQL, " oncreate...version:" + DATABASE_VERSION);
        // Already includes passresultcode, which older files only gain through upgrade step 13.
        String sql = "create table if not exists userpasslog( " +
                "id INTEGER PRIMARY KEY,status TEXT,recordindex TEXT,appuserid TEXT," +
                "roomid TEXT,serverid TEXT,devicemac TEXT,createtime TEXT,passmethod TEXT," +
                "passresultcode INTEGER default 0 );";
        db.execSQL(sql);
        sql = "create table if not exists userpassfailurelog( " +
                "id INTEGER PRIMARY KEY,status TEXT,appuserid TEXT,phoneinfo TEXT," +
                "mac TEXT,type TEXT,timestamp TEXT,reason TEXT );";
        db.execSQL(sql);
        sql = "create table if not exists userbluetoothdeviceinfo( " +
                "id INTEGER PRIMARY KEY,roomid TEXT,mac TEXT,description TEXT," +
                "type TEXT,timer TEXT,wifirssi TEXT,bluetoothrssi TEXT,version TEXT," +
                "app_user_id TEXT default null,province TEXT default null,city TEXT default null," +
                "project TEXT default null );";
        db.execSQL(sql);
        sql = "create table if not exists  userroomlocationinfo( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "app_user_id TEXT default null,project_group_build_unit_id INTEGER default 0," +
                "password_num INTEGER default 0 );";//id作为行标
        db.execSQL(sql);
        // With ON CONFLICT REPLACE, inserting a row whose app_user_id, card_no, card_state and
        // card_timestamp all equal an existing row deletes that row and inserts the new one under
        // a fresh id.
        sql = "CREATE TABLE IF NOT EXISTS OpendoorRFCard (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "app_user_id TEXT DEFAULT NULL," +
                "card_no INTEGER DEFAULT 0," +
                "card_state INTEGER DEFAULT 0," +
                "card_timestamp INTEGER DEFAULT 0," +
                "UNIQUE(app_user_id, card_no,card_state,card_timestamp) ON CONFLICT REPLACE );";
        db.execSQL(sql);
        // is_upload defaults to 0 on insert. Duplicates on the five listed columns replace the
        // older row.
        sql = "CREATE TABLE IF NOT EXISTS OpendoorRFCardLog (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "app_user_id TEXT DEFAULT NULL,mac TEXT DEFAULT NULL," +
                "card_no INTEGER DEFAULT 0," +
                "card_state INTEGER DEFAULT 0," +
                "card_timestamp INTEGER DEFAULT 0," +
                "is_upload INTEGER DEFAULT 0," +
                "create_time INTEGER DEFAULT 0," +
                "UNIQUE(app_user_id,mac,card_no,card_state,card_timestamp) ON CONFLICT REPLACE );";
        db.execSQL(sql);
        // UNIQUE(project) keeps at most one row per project, and a new row for the same project
        // replaces the old one.
        sql = "CREATE TABLE IF NOT EXISTS FirmwareVersionInfo (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "project TEXT DEFAULT NULL ," +
                "file_uri TEXT DEFAULT NULL," +
                "version_code INTEGER DEFAULT 0," +
                "lowest_version_code INTEGER DEFAULT 0," +
                "version TEXT DEFAULT NULL," +
                "md5sum TEXT DEFAULT NULL," +
                "file_path TEXT DEFAULT NULL," +
                "file_size INTEGER DEFAULT 0, " +
                "UNIQUE(project) ON CONFLICT REPLACE );";
        db.execSQL(sql);
    }

    /**
     * Steps are chained: each block lowers the bar for the next by setting oldVersion, so a file
     * at version 7 runs every block from 8 to 13, and one at 10 runs only the blocks for 11, 12
     * and 13. No block creates userpasslog, userpassfailurelog or userbluetoothdeviceinfo, so
     * these tables must already exist in any file being upgraded.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log(TAG_SQL, "onUpgrade oldVersion = " + oldVersion + " newVersion == " + newVersion);
        String sql;
        if (oldVersion < 8) {
            sql = "create table if not exists  userroomlocationinfo( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "app_user_id TEXT default null," +
                    "project_group_build_unit_id INTEGER default 0,password_num INTEGER default 0 );";//id作为行标
            db.execSQL(sql);
            oldVersion = 8;
        }
        if (oldVersion < 9) {
            // ALTER TABLE ADD COLUMN fails if the column already exists, so this step depends on
            // the stored version to run exactly once.
            sql = " alter table userbluetoothdeviceinfo add column app_user_id text default null;";
            db.execSQL(sql);
            // Dropping and recreating discards any rows already in userroomlocationinfo, including
            // a table that step 8 created moments earlier.
            sql = "drop table if exists userroomlocationinfo";
            db.execSQL(sql);
            sql = "create table if not exists  userroomlocationinfo( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "app_user_id TEXT default null," +
                    "project_group_build_unit_id INTEGER default 0,password_num INTEGER default 0 );";//id作为行标
            db.execSQL(sql);
            oldVersion = 9;
        }
        if (oldVersion < 10) {
            sql = "CREATE TABLE IF NOT EXISTS OpendoorRFCard (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "app_user_id TEXT DEFAULT NULL," +
                    "card_no INTEGER DEFAULT 0," +
                    "card_state INTEGER DEFAULT 0," +
                    "card_timestamp INTEGER DEFAULT 0," +
                    "UNIQUE(app_user_id, card_no,card_state,card_timestamp) ON CONFLICT REPLACE );";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS OpendoorRFCardLog (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "app_user_id TEXT DEFAULT NULL,mac TEXT DEFAULT NULL," +
                    "card_no INTEGER DEFAULT 0," +
                    "card_state INTEGER DEFAULT 0," +
                    "card_timestamp INTEGER DEFAULT 0," +
                    "is_upload INTEGER DEFAULT 0," +
                    "create_time INTEGER DEFAULT 0," +
                    "UNIQUE(app_user_id,mac,card_no,card_state,card_timestamp) ON CONFLICT REPLACE );";
            db.execSQL(sql);
            oldVersion = 10;
        }
        if (oldVersion < 11) {
            // The three new columns default to null, so existing device rows read back with no
            // province, city or project.
            sql = " alter table userbluetoothdeviceinfo add column province text default null;";
            db.execSQL(sql);
            sql = " alter table userbluetoothdeviceinfo add column city text default null;";
            db.execSQL(sql);
            sql = " alter table userbluetoothdeviceinfo add column project text default null;";
            db.execSQL(sql);
            oldVersion = 11;
        }
        if (oldVersion < 12) {
            sql = "CREATE TABLE IF NOT EXISTS FirmwareVersionInfo (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "project TEXT DEFAULT NULL ," +
                    "file_uri TEXT DEFAULT NULL," +
                    "version_code INTEGER DEFAULT 0," +
                    "lowest_version_code INTEGER DEFAULT 0," +
                    "version TEXT DEFAULT NULL," +
                    "md5sum TEXT DEFAULT NULL," +
                    "file_path TEXT DEFAULT NULL," +
                    "file_size INTEGER DEFAULT 0, " +
                    "UNIQUE(project) ON CONFLICT REPLACE );";
            db.execSQL(sql);
            oldVersion = 12;
        }
        // Unlike the earlier steps, this one leaves oldVersion unchanged; no block follows that
        // reads it.
        if (oldVersion < 13) {
            sql = " alter table userpasslog add column passresultcode INTEGER default 0;";
            // Existing pass log rows get passresultcode 0 from the default.
            db.execSQL(sql);
        }
    }
}
