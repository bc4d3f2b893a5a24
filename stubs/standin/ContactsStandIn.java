// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: an in-memory list of contacts answering the three queries the app makes. The start and
// the tests register it, as a phone has one.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactsStandIn extends ContentProvider {
    static final String[] COLUMNS = {"_id", "display_name", "data1", "photo_uri", "has_phone_number"};
    static final List<String[]> contacts = new CopyOnWriteArrayList<String[]>();

    // Adds a contact with one number; returns its contact uri, as the contact picker gives it.
    public static Uri add(String name, String number, String photoUri) {
        String id = String.valueOf(contacts.size() + 1);
        contacts.add(new String[]{id, name, number, photoUri, "1"});
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
    }

    public static void clear() {
        contacts.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // phone_lookup/<number>: contacts with that number; contacts/<id>: that contact;
    // data/phones with "_id = ?": the phone row of that contact.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] contact : contacts) {
            boolean match;
            switch (path.get(0)) {
                case "phone_lookup":
                    // This matches only identical digit strings. The real provider also matches
                    // one number written with and without a country prefix.
                    match = digits(contact[2]).equals(digits(path.get(1)));
                    break;
                case "contacts":
                    // A contacts uri without an id gives no rows here, while the real provider
                    // lists every contact.
                    match = path.size() > 1 && contact[0].equals(path.get(1));
                    break;
                case "data":
                    // The selection text and sortOrder are ignored; only selectionArgs[0] is
                    // compared with the contact id.
                    match = selectionArgs != null && contact[0].equals(selectionArgs[0]);
                    break;
                default:
                    match = false;
            }
            if (match) {
                Object[] row = new Object[columns.length];
                for (int n = 0; n < columns.length; n++) {
                    int column = Arrays.asList(COLUMNS).indexOf(columns[n]);
                    row[n] = column < 0 ? null : contact[column];
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9+]", "");
    }

    @Override
    public String getType(Uri uri) {
        // The real provider returns a MIME type for each of these uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
