/*
 * Drives the signed-in dialer screen under Robolectric. Host boots OperatorServer and the contacts
 * provider and signs in before each test, and shuts everything down after it. Each test clicks
 * MainActivity's keypad, delete key, call history, contact buttons or balance view. It then checks
 * the field, the intents sent and what the servers recorded. A click that starts another screen or
 * background work needs Host.pump or Host.waitFor afterwards, because started activities and
 * services are opened only there.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.ui2.LetterTileHelper;
import com.selsafen.ui2.ListCallLogs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import standin.ContactsStandIn;

/**
 * The keypad, the call history, contacts and the balance on the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    @After
    public void tearDown() {
        Host.shutdown();
    }

    static EditText field(MainActivity main) {
        return main.findViewById(R.id.dailedNumber);
    }

    static String text(MainActivity main) {
        return field(main).getText().toString();
    }

    // Keys play their tone and go in at the cursor, 16 at most; long-press 0 gives "+".
    @Test
    public void keysGoInAtTheCursor() throws Exception {
        // Trace: one and two give "12" with the cursor at 2. Moving the cursor to 1 puts star and
        // then hash between the digits, giving "1*#2" with the cursor after hash at 3. Tones 0 and
        // 1 were played for one and two, so indexes 2 and 3 belong to star and hash.
        Host.boot(true);
        MainActivity main = Host.signIn();
        main.findViewById(R.id.num_one).performClick();
        main.findViewById(R.id.num_two).performClick();
        field(main).setSelection(1);
        main.findViewById(R.id.num_star).performClick();
        main.findViewById(R.id.num_hash).performClick();
        assertEquals("1*#2", text(main));
        assertEquals(3, field(main).getSelectionStart());
        assertEquals(ToneGenerator.TONE_DTMF_S, ShadowToneGenerator.getPlayedTones().get(2).type());
        assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(3).type());
        // The plus goes in at the cursor, 3, so "1*#+2".
        main.findViewById(R.id.num_zero).performLongClick();
        assertEquals("1*#+2", text(main));
        // Fifteen digits with the cursor at the end: the first nine makes sixteen characters and
        // the second is dropped at the 16-character cap.
        field(main).setText("123456789012345");
        field(main).setSelection(15);
        main.findViewById(R.id.num_nine).performClick();
        main.findViewById(R.id.num_nine).performClick();
        assertEquals("1234567890123459", text(main));
    }

    // Delete removes the char before the cursor, or the selection; nothing at the start;
    // a long press clears the field.
    @Test
    public void deleteRules() throws Exception {
        Host.boot(true);
        MainActivity main = Host.signIn();
        View delete = main.findViewById(R.id.backDelete);
        // Trace: cursor 3 in "12345" removes '3', leaving "1245" with the cursor at 2. The range 1
        // to 3 then removes "24", leaving "15".
        field(main).setText("12345");
        field(main).setSelection(3);
        delete.performClick();
        assertEquals("1245", text(main));
        assertEquals(2, field(main).getSelectionStart());
        field(main).setSelection(1, 3);
        delete.performClick();
        assertEquals("15", text(main));
        // At position 0 there is no character before the cursor, so the text must stay "15".
        field(main).setSelection(0);
        delete.performClick();
        assertEquals("15", text(main));
        delete.performLongClick();
        assertEquals("", text(main));
    }

    // The contacts stand-in, keeping the cursors it hands out.
    public static class RecordingContacts extends ContactsStandIn {
        /**
         * Static because Robolectric builds the provider instance itself, so the test cannot hold
         * it. Each cursor the app receives lands here, so the test can check afterwards that all
         * were closed.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            cursors.add(cursor);
            return cursor;
        }
    }

    // Logged calls are listed with name(count), number and tile; a tap dials that number.
    // Each row's contact lookup is closed; a tile helper picks a colour more than once.
    @Test
    public void callHistoryListsAndPicks() throws Exception {
        Host.boot(true);
        // The list is emptied because it is static and would keep cursors from earlier tests. The
        // recording provider is registered after boot's, for the same authority, so the app's
        // lookups are recorded.
        RecordingContacts.cursors.clear();
        Robolectric.setupContentProvider(RecordingContacts.class, "com.android.contacts");
        MainActivity main = Host.signIn();
        CallLogStore log = new CallLogStore(main);
        // Bob is logged after Ann yet listed first, so rows run newest first. Ann's third value,
        // 3, is expected as "Ann(3)", while Bob's 1 adds no count.
        log.insertContactLog("5550100", "1", "3", "Ann", "127.0.0.1", "00.00");
        log.insertContactLog("5550101", "2", "1", "Bob", "127.0.0.1", "0:0");
        main.onCallHistoryClick(null);
        ListCallLogs list = Host.await(ListCallLogs.class);
        ListView rows = list.getListView();
        // The ListView has children only after the shadow lays out the adapter's rows.
        shadowOf(rows).populateItems();
        View first = rows.getChildAt(0);
        assertEquals("Bob", ((TextView) first.findViewById(R.id.name)).getText().toString());
        View second = rows.getChildAt(1);
        assertEquals("Ann(3)", ((TextView) second.findViewById(R.id.name)).getText().toString());
        assertEquals("5550100", ((TextView) second.findViewById(R.id.number)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.call_date)).getText().length() > 0);
        assertTrue(((android.widget.ImageView) second.findViewById(R.id.logo)).getDrawable() != null);
        // A non-empty list proves the rows queried contacts, and all of them closed shows that
        // each lookup released its cursor.
        assertTrue(!RecordingContacts.cursors.isEmpty() && RecordingContacts.cursors.stream().allMatch(Cursor::isClosed));
        LetterTileHelper tiles = new LetterTileHelper(main);
        // Two picks for the same name must agree, so the colour depends on the name and not on how
        // often it is asked.
        assertEquals(tiles.pickColor("Ann"), tiles.pickColor("Ann"));
        // Row 1 is Ann's. The list finishes with a result, and that result is handed back to
        // MainActivity as an activity result, which puts 5550100 in the dial field.
        shadowOf(rows).performItemClick(1);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, ListCallLogs.class), Activity.RESULT_OK,
                shadowOf(list).getResultIntent());
        assertEquals("5550100", text(main));
    }

    // The picked contact's number goes in the field; add carries the field's number.
    @Test
    public void contactsPickAndAdd() throws Exception {
        Host.boot(true);
        MainActivity main = Host.signIn();
        // The stored number has a plus, spaces, brackets and a dash. The field is expected to keep
        // only the digits, "15550102000".
        android.net.Uri contact = ContactsStandIn.add("Ann", "+1 (555) 010-2000", null);
        main.onContactClick(null);
        Host.pump();
        // The picker intent has no component, so pump records it in Host.external instead of
        // opening it.
        Intent pick = Host.external.remove(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("15550102000", text(main));
        main.onContactadd(null);
        Host.pump();
        Intent add = Host.external.remove(0);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("15550102000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    // The balance for this account is shown on the dialer; a long answer stands as is.
    // Fetching it leaves the platform's certificate and host checks in place.
    @Test
    public void balanceIsShown() throws Exception {
        // The process-wide HTTPS defaults are captured first, so the final assertSame checks show
        // that the balance fetch left them in place.
        SSLSocketFactory certificates = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        // A second account whose balance answer is a long sentence. The signed-in user stays 1001,
        // whose balance is 12.50.
        Host.boot(true).account("1002", "pass", "Account suspended, call support");
        MainActivity main = Host.signIn();
        TextView balance = main.findViewById(R.id.balance);
        Host.waitFor(() -> "$ 12.50".equals(balance.getText().toString()));
        assertTrue(Host.operator.balanceKeys.get(0).contains("pin:'1001',password:'secret'"));
        // With the stored credentials switched to 1002, a direct fetchBalance must return that
        // account's text unchanged.
        Host.prefs().edit().putString(com.selsafen.ui2.AppConfig.userNamePrefKey, "1002")
                .putString(com.selsafen.ui2.AppConfig.passwordPrefKey, "pass").commit();
        assertEquals("Account suspended, call support", NetworkUtils.fetchBalance());
        assertSame(certificates, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
