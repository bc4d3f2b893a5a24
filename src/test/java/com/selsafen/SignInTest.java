/*
 * Checks StartActivity's sign-in against OperatorServer: the opcode MESSAGE, the server settings
 * it stores and the REGISTER that MainActivity sends next. It also covers the refusals for empty
 * input, an unknown opcode, no network, no answer and missing permissions. The last test signs in,
 * shuts down and boots again to show that the stored fields return and that auto-login skips the
 * form. Each attempt is started with Host.launch, fill and submit, and waitFor polls for the
 * screen, toast or status it ends in.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.OperatorServer;

/**
 * Sign-in, the saved sign-in, and the registration that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void tearDown() {
        Host.shutdown();
    }

    // The opcode's server settings are stored, MainActivity opens and registers.
    @Test
    public void signInStoresServerSettingsAndRegisters() throws Exception {
        OperatorServer operator = Host.boot(true);
        StartActivity start = Host.launch();
        Host.fill(start, Host.OPCODE, Host.USER, Host.PASSWORD);
        start.findViewById(R.id.opButton).performClick();
        MainActivity main = Host.await(MainActivity.class);
        // StartActivity is finishing once MainActivity has opened.
        assertTrue(start.isFinishing());
        // The opcode request goes out as a SIP MESSAGE addressed to the prefixed opcode, 3101234,
        // on loopback.
        assertTrue(operator.opcodeRequests.get(0).startsWith("MESSAGE sip:3101234@127.0.0.1:"));
        // Each stored setting must match what the server answered: host, SIP port, outbound host,
        // balance URL and footer.
        assertEquals("127.0.0.1", Host.prefs().getString(AppConfig.hostKey, null));
        assertEquals(String.valueOf(operator.sipPort()), Host.prefs().getString(AppConfig.portPrefKey, null));
        assertEquals("127.0.0.1", Host.prefs().getString(AppConfig.outboundHostKey, null));
        assertEquals("http://127.0.0.1:" + operator.httpPort() + "/balance",
                Host.prefs().getString(AppConfig.balanceUrlKey, null));
        assertEquals(operator.footerText, Host.prefs().getString(AppConfig.footerTextKey, null));
        Host.waitFor(() -> "Ready".equals(Host.status(main)));
        // The last request is taken as the REGISTER. It carries the prefixed opcode in an opcode
        // header and user 1001 in Authorization.
        String register = operator.requests.get(operator.requests.size() - 1);
        assertEquals("3101234", OperatorServer.header(register, "opcode"));
        assertTrue(OperatorServer.header(register, "Authorization").contains("username=\"1001\""));
        assertEquals(R.drawable.online, shadowOf(((ImageView) main.findViewById(R.id.imageView1))
                .getDrawable()).getCreatedFromResId());
    }

    // A wrong password is refused with 403: "Forbidden" and the disconnect icon.
    @Test
    public void wrongPasswordShowsForbidden() throws Exception {
        Host.boot(true);
        StartActivity start = Host.launch();
        Host.fill(start, Host.OPCODE, Host.USER, "wrong");
        start.submit(null);
        MainActivity main = Host.await(MainActivity.class);
        // The server's 403 appears as "Forbidden" on MainActivity, which opens regardless.
        Host.waitFor(() -> "Forbidden".equals(Host.status(main)));
        assertEquals(R.drawable.disconnect, shadowOf(((ImageView) main.findViewById(R.id.imageView1))
                .getDrawable()).getCreatedFromResId());
    }

    // Sign-in refusals: empty credentials, an unknown opcode, no network.
    @Test
    public void signInErrorsAreShown() throws Exception {
        OperatorServer operator = Host.boot(true);
        StartActivity start = Host.launch();
        Host.fill(start, Host.OPCODE, "", Host.PASSWORD);
        start.submit(null);
        // Empty user: a dialog appears and no opcode request reaches the server.
        assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(operator.opcodeRequests.isEmpty());

        // This attempt sends the single opcode request counted at the end; the toast follows the
        // server's reply.
        Host.fill(start, "9999", Host.USER, Host.PASSWORD);
        start.submit(null);
        Host.waitFor(() -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager network = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the toast appears before any request is sent, so the count stays
        // at 1.
        shadowOf(network).setActiveNetworkInfo(null);
        Host.fill(start, Host.OPCODE, Host.USER, Host.PASSWORD);
        start.submit(null);
        assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(1, operator.opcodeRequests.size());
    }

    // No answer is sent once more, then "Connection Timeout!".
    @Test
    public void noAnswerResendsOnceThenTimesOut() throws Exception {
        OperatorServer operator = Host.boot(true);
        // The server answers nothing, so the app's resend and then its timeout run.
        operator.silent = true;
        StartActivity start = Host.launch();
        Host.fill(start, Host.OPCODE, Host.USER, Host.PASSWORD);
        start.submit(null);
        Host.waitFor(() -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
        // Distinct Call-IDs count separate MESSAGEs rather than repeats of one message, so two
        // means one send plus one resend.
        long messages = operator.opcodeRequests.stream().map(m -> OperatorServer.header(m, "Call-ID")).distinct().count();
        assertEquals(2, messages);
        assertFalse(start.isFinishing());
    }

    // Missing permissions are asked for with code 106; granting them goes on signing in.
    @Test
    public void grantingPermissionsGoesOnWithSignIn() throws Exception {
        Host.boot(false);
        StartActivity start = Host.launch();
        Host.fill(start, Host.OPCODE, Host.USER, Host.PASSWORD);
        start.submit(null);
        // Without the permissions, submit stops at the request with code 106, after already
        // storing the prefixed opcode.
        assertEquals(106, shadowOf(start).getLastRequestedPermission().requestCode);
        assertEquals(AppConfig.opcodePrefix + Host.OPCODE, Host.prefs().getString(AppConfig.opcodeKey, null));
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE};
        shadowOf(Host.app()).grantPermissions(asked);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED};
        // The result is delivered by hand after granting, as the system would do once the user
        // accepts; sign-in then continues until Ready.
        start.onRequestPermissionsResult(106, asked, granted);
        MainActivity main = Host.await(MainActivity.class);
        Host.waitFor(() -> "Ready".equals(Host.status(main)));
    }

    // The saved fields come back; with auto-login the next start opens MainActivity at once.
    @Test
    public void savedSignInFillsFieldsAndAutoLogsIn() throws Exception {
        Host.boot(true);
        Host.signIn();
        // Shutdown leaves the shared preferences alone, so the second launch sees the saved
        // sign-in.
        Host.shutdown();
        Host.boot(true);
        StartActivity again = Host.launch();
        assertEquals(Host.OPCODE, ((EditText) again.findViewById(R.id.opTxt)).getText().toString());
        assertEquals(Host.USER, ((EditText) again.findViewById(R.id.username)).getText().toString());
        EditText password = again.findViewById(R.id.password);
        assertEquals(Host.PASSWORD, password.getText().toString());
        ((CheckBox) again.findViewById(R.id.showpassword)).setChecked(true);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        ((CheckBox) again.findViewById(R.id.showpassword)).setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // Without auto-login the form stays open.
        assertFalse(again.isFinishing());
        ((CheckBox) again.findViewById(R.id.autologin)).setChecked(true);
        Host.shutdown();
        Host.boot(true);
        StartActivity third = Host.launch();
        assertTrue(third.isFinishing());
        Host.await(MainActivity.class);
    }
}
