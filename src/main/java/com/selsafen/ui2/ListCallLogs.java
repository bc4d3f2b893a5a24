/*
 * onCreate reads every contacts_log row, newest first, into entries, closes the cursor and the
 * store's helper, then hands the list to CallLogAdapter. Because entries is built in display
 * order, a tapped position indexes it directly, and that entry's number goes back in the "result"
 * extra.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.ui2.calllog.CallLogAdapter;
import com.selsafen.ui2.model.CallLogEntry;

import java.util.ArrayList;

/**
 * The call history, newest first. A tap returns the entry's number to MainActivity.
 */
public final class ListCallLogs extends ListActivity {
    ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallLogStore store = new CallLogStore(this);
        Cursor cursor = store.openDatabase().rawQuery("select * from contacts_log order by time desc");
        while (cursor.moveToNext()) {
            CallLogEntry entry = new CallLogEntry();
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            entry.number = cursor.getString(cursor.getColumnIndex("contact_id"));
            entry.name = cursor.getString(cursor.getColumnIndex("contactName"));
            // noOfTimes is read as a string, so the list shows the stored count unchanged.
            entry.count = cursor.getString(cursor.getColumnIndex("noOfTimes"));
            // Only a flag of "2" counts as incoming; any other value, including null, is shown as
            // outgoing.
            entry.info = "2".equals(cursor.getString(cursor.getColumnIndex("flag"))) ? "Incoming" : "Outgoing";
            // time is epoch milliseconds. "hh:mm a" is a 12-hour format, so 14:05 shows as 02:05
            // PM.
            entry.date = DateFormat.format("dd MMM yyyy", time).toString();
            entry.time = DateFormat.format("hh:mm a", time).toString();
            entries.add(entry);
        }
        cursor.close();
        store.helper.close();
        setListAdapter(new CallLogAdapter(this, entries));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("result", entries.get(position).number));
        finish();
    }
}
