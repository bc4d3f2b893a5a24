/*
 * Keeps one SQLiteDatabase handle obtained from a nested open helper for calllogs.db at schema
 * version 6, and offers thin insert, update, delete and raw-query wrappers over it. openDatabase()
 * must run before any wrapper, because they all use the database field, which stays null until
 * then; it returns this so calls can chain. The helper creates five tables on first open, and on
 * an upgrade it drops them all and recreates them, so stored rows are lost.
 */
package com.selsafen.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAccess {
    /**
     * Null until openDatabase() first runs; each later call replaces it with whatever
     * getWritableDatabase returns.
     */
    private SQLiteDatabase database;
    private final Context context;
    /**
     * Public so subclasses such as CallLogStore can close it after writing.
     */
    public final CallLogOpenHelper helper;

    public DatabaseAccess(Context context) {
        this.context = context;
        this.helper = new CallLogOpenHelper(this.context);
    }

    public final int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.database.update(table, values, whereClause, whereArgs);
    }

    public final Cursor rawQuery(String sql) {
        return this.database.rawQuery(sql, null);
    }

    public final Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.database.rawQuery(sql, selectionArgs);
    }

    public final DatabaseAccess openDatabase() {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    public final void insertRow(String table, ContentValues values) {
        this.database.insert(table, null, values);
    }

    public final int deleteRows(String table, String whereClause) {
        // No arguments are bound, so whereClause must carry its values inline; a null whereClause
        // deletes every row of the table.
        return this.database.delete(table, whereClause, null);
    }

    public final class CallLogOpenHelper extends SQLiteOpenHelper {

        CallLogOpenHelper(Context context) {
            // A file whose stored version is lower than 6 goes through onUpgrade on its next open.
            super(context, "calllogs.db", null, 6);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("create table contacts_log (_id integer primary key autoincrement,contact_id text, flag integer, noOfTimes integer, contactName text, time long, loggedHost text, totalMin text);");
            db.execSQL("create table phone_book (_id integer primary key autoincrement,fname text, phno integer, status text);");
            db.execSQL("create table im_messages (_id integer primary key autoincrement,from_no text, to_no text, type text, msg text, status text);");
            // delivery_status has no declared type, so SQLite stores whatever value it is given
            // unchanged.
            db.execSQL("create table sms_history(_id integer primary key autoincrement, from_no text, to_no text, msg text, delivery_status, time long)");
            db.execSQL("create table opcode(_id integer primary key autoincrement, opcode text,userName text, serverSent text, time long)");
        }

        // Drops every table and recreates the schema.
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS contacts_log");
            db.execSQL("DROP TABLE IF EXISTS phone_book");
            db.execSQL("DROP TABLE IF EXISTS im_messages");
            db.execSQL("DROP TABLE IF EXISTS sms_history");
            db.execSQL("DROP TABLE IF EXISTS opcode");
            // Rebuilding after the drops leaves the same empty schema that a fresh install gets.
            onCreate(db);
        }
    }
}
