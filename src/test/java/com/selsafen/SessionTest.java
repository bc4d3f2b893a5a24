/*
 * Exercises the signed-in session: the options menu's settings, sign-out and privacy policy, the
 * exit confirmed after Back, and the SIP requests OperatorServer sends to the app. Each test signs
 * in through Host and acts on MainActivity or on a screen it opens. It then waits with
 * Host.waitFor for the result in the preferences, the phone_book table, the recorded broadcasts or
 * the server's request and response logs. The helpers build menus, read the last REGISTER and read
 * or seed phone_book rows.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.privacy_policy;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.OperatorServer;

/**
 * The menu, reconnect, exit, presence and incoming messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @After
    public void tearDown() {
        Host.shutdown();
    }

    static RoboMenu menu(MainActivity main) {
        // A fresh RoboMenu filled by the activity's own onCreateOptionsMenu, so the item ids and
        // visibility are the ones the app sets.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    static String lastRegister(OperatorServer operator) {
        // Keeps the last REGISTER by always taking the second of each pair. Returns an empty
        // string before any REGISTER arrives, so contains checks are false instead of failing.
        return operator.requests.stream().filter(r -> r.startsWith("REGISTER")).reduce((a, b) -> b).orElse("");
    }

    static String phoneBookStatus(CallLogStore store, String number) {
        // Reads the first matching row. Callers seed the number with phoneBook first, so the row
        // exists.
        Cursor cursor = store.openDatabase().rawQuery("select status from phone_book where phno=?", new String[]{number});
        cursor.moveToFirst();
        String status = cursor.getString(0);
        cursor.close();
        return status;
    }

    static CallLogStore phoneBook(MainActivity main, String number) {
        CallLogStore store = new CallLogStore(main);
        // Only the name and number are written; the status column is left for the app to set on
        // presence or exit.
        ContentValues row = new ContentValues();
        row.put("fname", "Ann");
        row.put("phno", number);
        store.openDatabase().insertRow("phone_book", row);
        return store;
    }

    // Settings shows (the manifest's settings is true); what it stores the next session uses.
    @Test
    public void settingsAreUsedByTheNextSession() throws Exception {
        // A second account, 1003 with "other", for the settings screen to switch to.
        OperatorServer operator = Host.boot(true).account("1003", "other", "1.00");
        MainActivity main = Host.signIn();
        RoboMenu menu = menu(main);
        assertTrue(menu.getItem(0).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        SettingsPreferenceActivity settings = Host.await(SettingsPreferenceActivity.class);
        ((EditTextPreference) settings.findPreference(AppConfig.userNamePrefKey)).setText("1003");
        ((EditTextPreference) settings.findPreference(AppConfig.passwordPrefKey)).setText("other");
        // Starting the session again makes it read the values just stored. The wait accepts any
        // later REGISTER with username 1003, and the status must then return to Ready.
        SipEngine.getInstance().startSession();
        Host.waitFor(() -> lastRegister(operator).contains("username=\"1003\""));
        Host.waitFor(() -> "Ready".equals(Host.status(main)));
    }

    // Sign out resets the server settings and, on yes, stops the session for sign-in.
    @Test
    public void signOutReturnsToSignIn() throws Exception {
        Host.boot(true);
        MainActivity main = Host.signIn();
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_signout));
        // The host setting is already empty before the dialog is answered.
        assertEquals("", Host.prefs().getString(AppConfig.hostKey, null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Yes finishes MainActivity and stops SipEngine first. pump turns that stop into the
        // record in Host.stopped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertTrue(main.isFinishing());
        assertEquals(SipEngine.class.getName(),
                Host.stopped.get(0));
        Host.await(StartActivity.class);
    }

    // Privacy policy loads its page, hides the progress bar when done; Up closes it.
    @Test
    public void privacyPolicyLoadsAndUpCloses() throws Exception {
        Host.boot(true);
        MainActivity main = Host.signIn();
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_menu_policy));
        privacy_policy policy = Host.await(privacy_policy.class);
        assertTrue((policy.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        WebView page = policy.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("PRIVACYPOLICY"));
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, policy.findViewById(R.id.progressBar).getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The bar is checked after the looper runs one second ahead, which allows for a hide
        // posted with a delay after onPageFinished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, policy.findViewById(R.id.progressBar).getVisibility());
        policy.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(policy.isFinishing());
    }

    // Back, confirmed: phone_book goes offline, the session and service stop, the app ends.
    @Test
    public void exitStopsEverything() throws Exception {
        Host.boot(true);
        MainActivity main = Host.signIn();
        CallLogStore store = phoneBook(main, "5550100");
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exit ends by killing the process. ShadowProcess records the kill instead of performing
        // it, and the wait polls for that record.
        Host.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(main.isFinishing());
        assertEquals("offline", phoneBookStatus(store, "5550100"));
        assertEquals(SipEngine.class.getName(),
                Host.stopped.get(0));
    }

    // Presence NOTIFYs are answered and write phone_book; a MESSAGE is answered.
    // Once the system destroys the service, its SIP stack answers no more.
    @Test
    public void presenceAndMessagesAreAnswered() throws Exception {
        OperatorServer operator = Host.boot(true);
        MainActivity main = Host.signIn();
        CallLogStore store = phoneBook(main, "5550100");
        operator.notifyPresence("5550100", "presence");
        Host.waitFor(() -> "online".equals(phoneBookStatus(store, "5550100")));
        // Broadcasts are recorded as copies, so the status looked for here is the one sent with
        // this update.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra("status", -1) == 2014));
        operator.notifyPresence("5550100", "offline");
        Host.waitFor(() -> "offline".equals(phoneBookStatus(store, "5550100")));
        // Two 200 answers to NOTIFY are expected, one for each presence sent.
        Host.waitFor(() -> operator.responses.stream()
                .filter(r -> r.startsWith("SIP/2.0 200") && r.contains(" NOTIFY")).count() == 2);
        operator.message("5550100", "hello");
        Host.waitFor(() -> operator.responses.stream()
                .anyMatch(r -> r.startsWith("SIP/2.0 200") && r.contains(" MESSAGE")));
        assertFalse(main.isFinishing());
        // Removing the service from Host.services and destroying it does what the system would.
        // After this, shutdown has nothing of it left to destroy.
        Host.services.remove(SipEngine.class.getName()).destroy();
        assertNull(SipEngine.getInstance());
        int answered = operator.responses.size();
        operator.message("5550100", "hello");
        // A second with no new response shows that the destroyed stack no longer answers.
        Thread.sleep(1000);
        assertEquals(answered, operator.responses.size());
    }
}
