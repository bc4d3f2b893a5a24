/*
 * Wraps the call-log database with three operations: reading the call count stored for a contact,
 * flag and host, setting the status of phone-book entries by number, and appending a contacts_log
 * row. Each method calls the inherited openDatabase() before it touches the database. The two
 * writers close the inherited helper afterwards, while getCallCount closes only its cursor.
 */
package com.selsafen.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class CallLogStore extends DatabaseAccess {
    /**
     * Holds the SQL of the latest getCallCount call and is overwritten by each call.
     */
    public String query;
    final String tag;
    Context context;

    public CallLogStore(Context context) {
        super(context);
        tag = "CallLogHelper";
        this.context = context;
    }

    // Returns the stored call count of the last matching log row, or -1 when none matches.
    public final int getCallCount(String contact_id, String flag, String loggedHost) {
        query = "select * from contacts_log where contact_id=? and flag=? and loggedHost=?";
        Cursor cr = this.openDatabase().rawQuery(query, new String[]{contact_id, flag, loggedHost});
        int count = -1;
        // Every matching row is walked and count is overwritten, so the last row in cursor order
        // wins; rows with noOfTimes 2 then 5 give 5.
        if (cr.moveToFirst()) {
            do {
                try {
                    count = cr.getInt(cr.getColumnIndex("noOfTimes"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cr.moveToNext());
        }
        cr.close();
        return count;
    }

    public final void updateStatus(String sender, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matches phone_book rows whose phno equals sender; with no match nothing changes.
        this.openDatabase().updateRows("phone_book", values, "phno=?", new String[]{sender});
        helper.close();
    }

    public final void insertContactLog(String contact_id, String flag, String noOfTimes, String contactName, String loggedHost, String totalMin) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact_id);
        values.put("flag", flag);
        values.put("noOfTimes", noOfTimes);
        values.put("contactName", contactName);
        // The time column is stamped with the insert moment in epoch milliseconds rather than a
        // caller value.
        values.put("time", System.currentTimeMillis());
        values.put("loggedHost", loggedHost);
        values.put("totalMin", totalMin);
        this.openDatabase().insertRow("contacts_log", values);
        helper.close();
    }
}
