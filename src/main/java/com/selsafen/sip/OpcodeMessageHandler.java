/*
 * Sends OPCODE requests to an opcode server and routes their outcomes to the UI, and answers
 * incoming SIP MESSAGE requests with 200 OK. sendOpcode fills the shared server list if it is
 * empty, picks an entry, and sends a text/plain request from a fixed opcode address with obver and
 * os headers, registering this object as the callback. Callbacks report to the main screen when
 * AppConfig.busy is set and to the start screen otherwise. The sending flag ties sendOpcode to the
 * timeout callback: the first timeout after a fresh send triggers one resend, and the next timeout
 * is reported.
 */
package com.selsafen.sip;

import android.content.SharedPreferences;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.config.ConnectionConfig;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.OpcodeListener;
import com.selsafen.ui2.StartActivity;
import com.selsafen.utils.NetworkUtils;

import java.util.ArrayList;

import org.zoolu.b.a.b;
import org.zoolu.b.e.m;
import org.zoolu.b.g.f;
import org.zoolu.b.g.g;
import org.zoolu.b.h.h;
import org.zoolu.b.h.i;

public final class OpcodeMessageHandler implements g, i {
    public static String gcmAndUrlKey = "gcm_and_url";
    public static boolean routeToggle = false;
    CallLogStore callLog;
    String lastHost = null;
    /**
     * Flips on each sendOpcode call (false to true on a fresh send, true to false on the resend),
     * and callbacks b and c clear it.
     */
    boolean sending = false;
    SipEngine engine = null;
    private org.zoolu.b.a.a opcodeAddress = null;
    ConnectionConfig settings = null;
    /**
     * Holds request.E().a() from the latest MESSAGE. A body is processed only when this value does
     * not end with the new request's value, so a repeat from "x" right after "x" is skipped.
     */
    String lastSender = "";
    OpcodeListener startScreen = new StartActivity();
    OpcodeListener mainScreen = new MainActivity();
    SharedPreferences prefs = null;
    f sipStack;

    public OpcodeMessageHandler(SipEngine engine, org.zoolu.b.g.f stack) {
        this.engine = engine;
        sipStack = stack;
        opcodeAddress = new org.zoolu.b.a.a("opcode@voip.example");
    }

    // Sends the opcode as a SIP MESSAGE to a randomly chosen opcode server.
    public final void sendOpcode(String opcode, String body) {
        // The six defaults are added only when the shared list is empty, so entries placed there
        // elsewhere are used instead.
        if (AppConfig.pendingList.isEmpty()) {
            AppConfig.pendingList.add("203.0.113.10:3001");
            AppConfig.pendingList.add("203.0.113.11:3002");
            AppConfig.pendingList.add("203.0.113.12:3003");
            AppConfig.pendingList.add("203.0.113.13:3004");
            AppConfig.pendingList.add("203.0.113.14:3005");
            AppConfig.pendingList.add("203.0.113.15:3006");
        }
        ArrayList<String> serverAddresses = AppConfig.pendingList;
        String serverAddress = serverAddresses.get(NetworkUtils.randomInt(serverAddresses.size() - 1));
        // Both branches set lastHost the same way; only the flag differs, and the timeout callback
        // reads it to choose between resending and reporting.
        if (!sending) {
            lastHost = serverAddress;
            sending = true;
        } else {
            lastHost = serverAddress;
            sending = false;
        }

        org.zoolu.b.a.a destination = new org.zoolu.b.a.a(new b(opcode, lastHost));
        org.zoolu.b.f.e messageRequest = org.zoolu.b.f.f.a(sipStack, destination, opcodeAddress,
                "OPCODE", "text/plain",
                body);
        // obver is out0 here, while SipCallHandler sends 0 on its INVITEs.
        m obverHeader = new m("obver",
                "out0");
        m osHeader = new m("os",
                "android");
        messageRequest.a(obverHeader, false);
        messageRequest.a(osHeader, false);
        new h(sipStack, messageRequest,
                this).a();
    }

    @Override
    public final void a(org.zoolu.b.g.f sipProvider,
                        org.zoolu.b.f.e request) {
        // Requests whose p() text lacks MESSAGE get no reply and leave lastSender unchanged.
        if (request.p().indexOf("MESSAGE") != -1) {
            // The 200 OK goes out before the duplicate check, so a repeated message is still
            // acknowledged.
            sipProvider.sendMessage(org.zoolu.b.f.f.a(request,
                    200, "OK", request.r().a()));
            if (!lastSender.endsWith(request.E().a()) &&
                    request.I() != null) {
                String userReply = request.I();
                processResponse(userReply);
            }
            // Updated after every MESSAGE, including ones whose body was skipped.
            lastSender = request.E().a();
        }
    }

    /**
     * When an engine is set, builds a CallLogStore with the engine service as its Context.
     */
    private void processResponse(String userReply) {
        if (engine != null) {
            callLog = new CallLogStore(engine);
        }
    }

    // Request timed out: retry once, otherwise report the timeout to the active screen.
    @Override
    public final void a(h transaction) {
        // Exceptions from the resend or the screen callbacks are swallowed, so this callback never
        // throws to its caller.
        try {
            if (sending) {
                sendOpcode(AppConfig.opcodeToFetch,
                        "opcode");
            } else {
                if (AppConfig.busy) {
                    mainScreen.onConnectionTimeout();
                } else {
                    startScreen.onConnectionTimeout();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void a(h transaction,
                        org.zoolu.b.f.e resp) {
    }

    @Override
    public final void b(h transaction,
                        org.zoolu.b.f.e response) {
        transaction.b();
        // Once cleared, a later timeout is reported instead of resent.
        sending = false;
        try {
            if (AppConfig.busy) {
                mainScreen.onServerResponse(response);
            } else {
                startScreen.onServerResponse(response);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void c(h transaction,
                        org.zoolu.b.f.e resp) {
        try {
            // Cleared before notifying, so the invalid-opcode report happens even if the screen
            // callback throws.
            sending = false;
            if (AppConfig.busy) {
                mainScreen.onInvalidOpcode();
            } else {
                startScreen.onInvalidOpcode();
            }
        } catch (Exception ignored) {
        }
    }
}
