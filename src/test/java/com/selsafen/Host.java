/*
 * Plays the phone's part for the Robolectric tests. boot starts OperatorServer on loopback, points
 * the app's static opcode list at it and registers the contacts provider; launch and signIn then
 * walk through StartActivity. Robolectric only records started services and activities, so pump
 * drains those records: it creates or destroys services, reuses a screen for CLEAR_TOP and opens
 * new screens. waitFor and await repeat pump until a condition holds. The static lists activities,
 * external, services and stopped are shared by the helpers and the tests, and shutdown empties
 * them after each test.
 */
package com.selsafen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import standin.ContactsStandIn;
import standin.OperatorServer;

/**
 * The host's part, as a phone does it: the operator stand-in on loopback, the contacts provider,
 * started services created and started activities opened as Android would.
 */
public final class Host {
    public static final String OPCODE = "1234";
    public static final String USER = "1001";
    public static final String PASSWORD = "secret";

    public static OperatorServer operator;
    /**
     * Controllers kept in opening order. await relies on this order to return the newest screen,
     * and pump's CLEAR_TOP branch compares positions in it to find the screens above.
     */
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    // Intents for other apps' screens (contact picker, contact editor), as started.
    public static final List<Intent> external = new ArrayList<>();
    // Running services by class name, and the names of those stopped, in order.
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public static final List<String> stopped = new ArrayList<>();

    // Starts the operator stand-in with one opcode and one account, and registers the contacts.
    public static OperatorServer boot(boolean permissions) throws Exception {
        // The account 1001 answers a balance of "12.50", which DialerTest expects to see shown as
        // "$ 12.50".
        operator = new OperatorServer().opcode(AppConfig.opcodePrefix + OPCODE)
                .account(USER, PASSWORD, "12.50").refuse("5550111", 486, "Limit Exceed")
                .refuse("5550112", 403, "Contact Admin").refuse("5550113", 503, "Reset")
                .refuse("5550114", 486, "Busy Here").start();
        // Both entries name the same opcode port, so whichever entry the app uses reaches this
        // server. The list and busy are static and are set here before every sign-in.
        AppConfig.pendingList.clear();
        AppConfig.pendingList.add("127.0.0.1:" + operator.opcodePort());
        AppConfig.pendingList.add("127.0.0.1:" + operator.opcodePort());
        AppConfig.busy = false;
        ContactsStandIn.clear();
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        // Passing false leaves the permissions ungranted, so the sign-in's permission request can
        // be tested.
        if (permissions) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        }
        return operator;
    }

    // Opens the launcher screen, as the phone's launcher does.
    public static StartActivity launch() {
        // setup runs create, start and resume. pump then opens whatever the launch started, for
        // example MainActivity when auto-login is on.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        activities.add(start);
        pump();
        return start.get();
    }

    // Signs in through the sign-in screen and waits for the registration's "Ready".
    public static MainActivity signIn() {
        StartActivity start = launch();
        fill(start, OPCODE, USER, PASSWORD);
        start.submit(null);
        MainActivity main = await(MainActivity.class);
        waitFor(() -> "Ready".equals(status(main)));
        return main;
    }

    public static void fill(StartActivity start, String opcode, String user, String password) {
        ((android.widget.EditText) start.findViewById(app.dialer.saharavoicetelecom.R.id.opTxt)).setText(opcode);
        ((android.widget.EditText) start.findViewById(app.dialer.saharavoicetelecom.R.id.username)).setText(user);
        ((android.widget.EditText) start.findViewById(app.dialer.saharavoicetelecom.R.id.password)).setText(password);
    }

    public static String status(Activity activity) {
        android.widget.TextView view = activity.findViewById(app.dialer.saharavoicetelecom.R.id.statusMsg);
        // Returns null when the screen has no status view, so a comparison with "Ready" stays
        // false instead of throwing.
        return view == null ? null : view.getText().toString();
    }

    // Runs the main looper, creates started services and opens started activities.
    public static void pump() {
        // The looper is idled first so that work posted by the last action can start services or
        // activities before the queues are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        // A service is created once per class name and then gets a start command for every start,
        // with flags 0 and start id 1 each time.
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(type(name, Service.class), intent).create());
            }
            services.get(name).startCommand(0, 1);
        }
        // Stopped names are kept in order for tests to check. A controller is destroyed only if
        // pump created it.
        while ((intent = shadow.getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            // An intent with no component is meant for another app's screen, so it is only
            // recorded.
            if (intent.getComponent() == null) {
                external.add(intent);
                continue;
            }
            ActivityController<? extends Activity> top = find(intent);
            // With FLAG_ACTIVITY_CLEAR_TOP and a live instance, every live screen opened after it
            // is finished. The existing screen then receives the intent through newIntent with a
            // pause and a resume. Otherwise a new screen is built.
            if (top != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (ActivityController<? extends Activity> above : new ArrayList<>(activities)) {
                    if (activities.indexOf(above) > activities.indexOf(top) && !above.get().isFinishing()) {
                        above.get().finish();
                    }
                }
                top.newIntent(intent).pause().resume();
            } else {
                activities.add(open(intent));
            }
        }
        // The looper is idled again so callbacks posted by the new services and screens run before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<? extends Activity> open(Intent intent) {
        return Robolectric.buildActivity(type(intent.getComponent().getClassName(), Activity.class), intent).setup();
    }

    /**
     * A class name missing from the classpath fails the test with an AssertionError instead of a
     * checked exception.
     */
    static <T> Class<? extends T> type(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static ActivityController<? extends Activity> find(Intent intent) {
        // Returns the first live controller of the intent's class. Finishing screens are skipped,
        // so a closed screen is never reused.
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())
                    && !controller.get().isFinishing()) {
                return controller;
            }
        }
        return null;
    }

    // The newest open activity of that type, waited for.
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T await(Class<T> type) {
        // A one-element array because the lambda cannot assign a local. The loop overwrites it on
        // every live match, so the last match in opening order, the newest, is returned.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (ActivityController<? extends Activity> controller : activities) {
                if (type.isInstance(controller.get()) && !controller.get().isFinishing()) {
                    found[0] = controller.get();
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    public static void waitFor(BooleanSupplier condition) {
        // Each round pumps and then checks the condition. After 15 seconds a failed check fails
        // with "timed out"; otherwise the loop sleeps 20 ms, leaving the server's threads time to
        // answer.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // Stops what a test started: the app's SIP stack, the operator stand-in, the screens.
    public static void shutdown() {
        // The instance is null once its service has been destroyed, as SessionTest does itself.
        if (SipEngine.getInstance() != null) {
            SipEngine.getInstance().stopSession();
        }
        // Every service pump created is destroyed, then the shared lists are emptied so the next
        // test starts with none.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        stopped.clear();
        if (operator != null) {
            operator.stop();
            operator = null;
        }
        activities.clear();
        external.clear();
    }

    // Android parcels a broadcast's intent when sent; the host keeps the object, which SipEngine
    // sends again with another status, so it is copied as sent.
    @org.robolectric.annotation.Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SentIntents extends org.robolectric.shadows.ShadowContextImpl {
        @org.robolectric.annotation.Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // SessionTest's search of the recorded broadcasts for a given status depends on each
            // record being this copy.
            super.sendBroadcast(new Intent(intent));
        }
    }

    // Shows the activity's window, as the window manager does (the host adds it hidden), so a
    // Chronometer in it runs.
    public static void show(Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Pump runs the work that becoming visible posts.
        pump();
    }
}
