package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void tearDown() {
        Host.shutdown();
    }

    // Job 1 and 3: the opcode's server settings are stored, MainActivity opens and registers.
    @Test
    public void signInStoresServerSettingsAndRegisters() throws Exception {
        OperatorServer operator = Host.boot(true);
        StartActivity start = Host.launch();
        Host.fill(start, Host.OPCODE, Host.USER, Host.PASSWORD);
        start.findViewById(app.dialer.saharavoicetelecom.R.id.opButton).performClick();
        MainActivity main = Host.await(MainActivity.class);
        assertTrue(start.isFinishing());
        assertEquals("127.0.0.1", Host.prefs().getString(AppConfig.hostKey, null));
        assertEquals(String.valueOf(operator.sipPort()), Host.prefs().getString(AppConfig.outboundPortKey, null));
        Host.waitFor(() -> "Ready".equals(Host.status(main)));
        System.out.println(operator.requests);
    }
}
