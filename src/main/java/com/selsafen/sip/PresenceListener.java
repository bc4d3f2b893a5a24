/*
 * Handles SIP NOTIFY requests. Each one is answered with 200 OK, then the text from S() decides
 * whether the sender is marked online or offline in the phone book through SipEngine. The static
 * onlineUsers list gates offline updates: only a sender who was previously added as online is set
 * offline.
 */
package com.selsafen.sip;

import java.util.ArrayList;

import org.zoolu.b.g.f;
import org.zoolu.b.g.g;

public final class PresenceListener implements g {
    /**
     * Shared by all instances and never trimmed, so a sender reported online twice appears twice.
     */
    public static ArrayList onlineUsers = new ArrayList();
    public String sender;

    // Answers the NOTIFY and records the sender as online or offline.
    @Override
    public final void a(org.zoolu.b.g.f sipProvider,
                        org.zoolu.b.f.e message) {
        sipProvider.sendMessage(org.zoolu.b.f.f.a(message,
                200, "OK", message.r().a()));
        sender = message.q().a().b.a();
        if (message.S() != null) {
            if (message.S().a().toString().equals
                    ("presence")) {
                SipEngine.getInstance().broadcastStatus
                        (2014);
                if (SipEngine.getInstance() != null) {
                    SipEngine.getInstance().updateStatus
                            (sender, "online");
                }
                onlineUsers.add(sender);
            } else if (message.S().a().toString()
                    .equals("offline")) {
                if (onlineUsers.contains(sender)) {
                    SipEngine.getInstance().updateStatus
                            (sender, "offline");
                }
            }
        }
    }
}
