/*
 * Runs as a sticky Android service that owns the SIP stack and connects the SIP parts. The
 * constructor builds the stack on the device IP, or on loopback when no IP is found, with a random
 * port, and routes MESSAGE requests to an OpcodeMessageHandler and NOTIFY requests to a new
 * PresenceListener. startSession builds a SipConfig client and a register agent from the saved
 * settings, then creates the call handler and its watcher. The handlers report numeric status
 * codes to the UI through broadcastStatus, which needs onCreate to have run first because onCreate
 * creates statusIntent and publishes the instance for static access.
 */
package com.selsafen.sip;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.config.ConnectionConfig;
import com.selsafen.sip.media.CallMediaManager;
import com.selsafen.sip.state.EngineState;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.IncomingCallReceiver;
import com.selsafen.utils.NetworkUtils;

import java.util.Locale;

import org.zoolu.b.a.b;
import org.zoolu.b.c.h;
import org.zoolu.b.g.f;

public class SipEngine extends IntentService {
    public static String autoLoginKey = "user_autologin";
    /**
     * Static, so it outlives a session; each startSession replaces it.
     */
    public static SipConfig client = null;
    /**
     * Set in onCreate and cleared in onDestroy; getInstance returns null outside that span.
     */
    static SipEngine instance = null;
    String className = SipEngine.class
            .getName();
    ConnectionConfig settings = null;
    private f sipStack = null;
    org.zoolu.b.c.d callWatcher = null;
    Handler handler = null;
    Cursor cursor = null;
    OpcodeMessageHandler opcodeHandler = null;
    EngineState state = null;
    ResponseHolder responseHolder = null;
    public SipCallHandler sipListener = null;
    Intent statusIntent = null;
    NotificationManager notificationManager = null;
    Intent launchIntent = null;
    IncomingCallReceiver incomingCallReceiver = new IncomingCallReceiver();
    /**
     * Built with this service as its Context; the database is opened only when a store method
     * runs.
     */
    CallLogStore callLog = new CallLogStore(this);

    public SipEngine() {
        super("SIPSERVICE");
        handler = new Handler();
        String ipAddress;
        // A null or empty IP falls back to loopback, so the stack can still be built.
        if ((ipAddress = NetworkUtils.getLocalIpAddress()) == null ||
                ipAddress.equals("")) {
            ipAddress = "127.0.0.1";
        }
        try {
            // Sets the default locale for the whole process; any failure is ignored.
            Locale.setDefault(new Locale("en", "us"));
        } catch (Exception ex) {
        }
        sipStack = new f(ipAddress, NetworkUtils.randomPort());
        opcodeHandler = new OpcodeMessageHandler(this, sipStack);
        sipStack.a(new org.zoolu.b.g.c("MESSAGE"), opcodeHandler);
        sipStack.a(new org.zoolu.b.g.c("NOTIFY"), new PresenceListener());
    }

    public static SipEngine getInstance() {
        return instance;
    }

    public static f getSipStack() {
        // Throws NullPointerException when no instance exists, unlike getInstance.
        return instance.sipStack;
    }

    public static SipConfig getClient() {
        return client;
    }

    // Broadcasts a status code; terminal call states are followed by an idle status after five seconds.
    public final void broadcastStatus(int code) {
        // One intent is reused, so each call overwrites the previous status extra; it is null
        // until onCreate.
        statusIntent.putExtra("status", code);
        sendBroadcast(statusIntent);
        if (code == 2004 || code == 2003 || code == 2002 || code
                == 2007) {
            // One thread per terminal code: broadcastStatus(2007) sends 2007 now and 1000 about
            // five seconds later, and 1000 itself schedules nothing.
            new Thread() {
                @Override
                public final void run() {
                    try {
                        Thread.sleep(5000);
                        broadcastStatus(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }.start();
        }
    }

    public final void sendOpcode(String opcode) {
        // Passes null to the same overload that startSession gives the proxy host and port, before
        // the opcode is sent.
        sipStack.a((b) null);
        // The literal "opcode" is the message body.
        opcodeHandler.sendOpcode(opcode, "opcode");
    }

    public final void updateStatus(String from, String status) {
        callLog.updateStatus(from, status);
    }

    public final void startSession() {
        settings = AppConfig.loadConfig(getApplicationContext());
        if (settings.useOutboundProxy) {
            sipStack.a(new b(
                    settings.proxyHost, settings.proxyPort));
        }
        // The previous call watcher and register agent are dealt with first, so a repeated call
        // starts over from freshly loaded settings.
        if (callWatcher != null) {
            callWatcher.a();
            callWatcher = null;
        }
        if (client != null) {
            if (client.registerAgent != null) {
                client.registerAgent.b();
            }
        }
        // The proxy host and port go to the stack on every start, whether or not useOutboundProxy
        // is set.
        sipStack.a(new b(settings.proxyHost, settings.proxyPort));
        client = new SipConfig(this, sipStack);
        // The static flag is reset before the new agent starts, so it reflects only this session.
        SipConfig.registered = false;
        client.registerAgent = new h(client.provider, client.targetUrl, client.fromUrl, client.contactUrl, client.config
                .username, client.config.realm, client.config.password, client);
        client.registerAgent.u = client.config.opcode;
        client.registerAgent.a();
        // The handler loads the account itself at construction, so it sees the same saved settings
        // read above.
        sipListener = new SipCallHandler(this, sipStack);
        // Rebuilt with the new handler, replacing the watcher released at the start of this
        // method.
        callWatcher = new org.zoolu.b.c.d(sipStack, sipListener);
    }

    public final void stopSession() {
        if (sipStack != null) {
            sipStack.a();
        }
        try {
            stopForeground(true);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        notificationManager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
        statusIntent = new Intent(AppConfig.mainAction);
        // MainActivity sends this action on an incoming call; the receiver opens the call screen.
        IntentFilter incomingFilter = new IntentFilter("com.tutorialspoint.CUSTOM_INTENT");
        // From API 33 the receiver is registered as not exported, so other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(incomingCallReceiver, incomingFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(incomingCallReceiver, incomingFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(incomingCallReceiver);
        // The session (SIP stack and foreground state) ends with the service, which getInstance()
        // then no longer hands out.
        stopSession();
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because super is not called, intents are never queued to onHandleIntent; START_STICKY
        // asks the system to restart the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Audio and the foreground state are released when the task is removed, but the SIP
        // session is not stopped here.
        CallMediaManager.releaseAudio();
        stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }
}
