// Stand-in for the SIP library's call (obfuscated name org.zoolu.b.c.f): own code, one INVITE session and its dialog.
package org.zoolu.b.c;

import java.util.concurrent.atomic.AtomicBoolean;
import org.zoolu.b.e.m;

public class f extends a {
    /** The call's dialog, set once the INVITE is sent or received. */
    public org.zoolu.b.d.c c;
    private final org.zoolu.b.g.f stack;
    private final org.zoolu.b.a.a from;
    private final String user;
    private final String realm;
    private final String passwd;
    private final b listener;
    private final AtomicBoolean awaitingAck = new AtomicBoolean();
    private volatile org.zoolu.b.f.e invite;
    private volatile boolean challenged;

    public f(org.zoolu.b.g.f stack, org.zoolu.b.a.a from, String user, String realm, String passwd, b listener) {
        this.stack = stack;
        this.from = from;
        this.user = user;
        this.realm = realm;
        this.passwd = passwd;
        this.listener = listener;
    }

    /** Places the call with this INVITE. */
    public void a(org.zoolu.b.f.e invite) {
        org.zoolu.b.e.a caller = invite.q();
        c = new org.zoolu.b.d.c(stack, invite.E().a(), caller.a(), caller.tag(), invite.r().a(), null,
                invite.requestUri(), invite.cseq());
        localSdp = invite.I();
        state.set(OUTGOING);
        stack.addDialog(c.callId, this::onRequest);
        send(invite);
    }

    /** Takes an incoming out-of-dialog INVITE (from the watcher). */
    void receive(org.zoolu.b.f.e request) {
        invite = request;
        org.zoolu.b.e.a caller = request.q();
        m contact = request.e("Contact");
        org.zoolu.b.a.a target = contact != null ? new org.zoolu.b.a.a(contact.e()) : caller.a();
        c = new org.zoolu.b.d.c(stack, request.E().a(), from, org.zoolu.b.f.f.token(), caller.a(), caller.tag(),
                target.b, 0);
        request.set(new m("To", request.e("To").e() + ";tag=" + c.localTag));
        remoteSdp = request.I();
        state.set(INCOMING);
        stack.addDialog(c.callId, this::onRequest);
    }

    /** Rings an incoming call: 180 Ringing. */
    public void c() {
        if (b(INCOMING)) {
            respond(invite, 180, "Ringing", contact(), null);
        }
    }

    /** Sets the local SDP; an incoming call not yet answered is answered 200 OK with it. */
    public void a(String sdp) {
        localSdp = sdp;
        if (state.compareAndSet(INCOMING, ACTIVE)) {
            awaitingAck.set(true);
            respond(invite, 200, "OK", contact(), sdp);
        }
    }

    /** Refuses an incoming call not yet answered: 603 Decline. */
    public void d() {
        if (state.compareAndSet(INCOMING, CLOSED)) {
            respond(invite, 603, "Decline", null, null);
            stack.removeDialog(c.callId);
        }
    }

    /** Hangs up: CANCEL before an answer to our INVITE, 603 to an unanswered incoming call, BYE after an answer. */
    public void e() {
        if (state.compareAndSet(OUTGOING, CLOSED)) {
            org.zoolu.b.f.e cancel = org.zoolu.b.f.f.request(stack, "CANCEL", invite.requestUri(), c.remote, null,
                    c.local, c.localTag, c.callId, invite.cseq());
            cancel.set(invite.e("Via"));
            new org.zoolu.b.h.h(stack, cancel, null).a();
            stack.removeDialog(c.callId);
        } else if (state.compareAndSet(ACTIVE, CLOSED)) {
            c.a(org.zoolu.b.f.b.a(c, "BYE"));
            stack.removeDialog(c.callId);
        } else {
            d();
        }
    }

    private void send(org.zoolu.b.f.e request) {
        invite = request;
        new org.zoolu.b.h.h(stack, request, new org.zoolu.b.h.i() {
            @Override
            public void a(org.zoolu.b.h.h t) {
                onTimeout();
            }

            @Override
            public void a(org.zoolu.b.h.h t, org.zoolu.b.f.e resp) {
                onProvisional(resp);
            }

            @Override
            public void b(org.zoolu.b.h.h t, org.zoolu.b.f.e resp) {
                onAnswer(resp);
            }

            @Override
            public void c(org.zoolu.b.h.h t, org.zoolu.b.f.e resp) {
                onFailure(resp);
            }
        }).a();
    }

    private void onTimeout() {
        if (state.compareAndSet(OUTGOING, CLOSED)) {
            stack.removeDialog(c.callId);
            listener.d(this, null);
        }
    }

    private void onProvisional(org.zoolu.b.f.e resp) {
        if (!b(OUTGOING)) {
            return;
        }
        if (resp.code() == 180) {
            listener.b(this, resp);
        } else if (resp.code() > 100 && resp.I() != null) {
            remoteSdp = resp.I();
            listener.a(this, resp);
        }
    }

    private void onAnswer(org.zoolu.b.f.e resp) {
        m contact = resp.e("Contact");
        c.remoteTag = resp.r().tag();
        if (contact != null) {
            c.target = new org.zoolu.b.a.a(contact.e()).b;
        }
        stack.sendMessage(org.zoolu.b.f.f.request(stack, "ACK", c.target, c.remote, c.remoteTag, c.local, c.localTag,
                c.callId, invite.cseq()));
        if (state.compareAndSet(OUTGOING, ACTIVE)) {
            remoteSdp = resp.I();
            listener.a(this, remoteSdp, resp);
        } else {
            c.a(org.zoolu.b.f.b.a(c, "BYE"));
        }
    }

    private void onFailure(org.zoolu.b.f.e resp) {
        int code = resp.code();
        if (code == 401 && !challenged && b(OUTGOING)) {
            challenged = true;
            send(h.authorize(stack, invite, resp, c.nextCSeq(), user, realm, passwd));
        } else if (state.compareAndSet(OUTGOING, CLOSED)) {
            stack.removeDialog(c.callId);
            listener.b(this, resp.reason(), resp);
        }
    }

    private void onRequest(org.zoolu.b.g.f provider, org.zoolu.b.f.e request) {
        switch (request.method()) {
            case "ACK" -> {
                if (awaitingAck.compareAndSet(true, false)) {
                    if (request.I() != null) {
                        remoteSdp = request.I();
                    }
                    listener.a(this, remoteSdp, request);
                }
            }
            case "BYE" -> {
                respond(request, 200, "OK", null, null);
                state.set(CLOSED);
                stack.removeDialog(c.callId);
                listener.e(this, request);
            }
            case "CANCEL" -> {
                respond(request, 200, "OK", null, null);
                if (state.compareAndSet(INCOMING, CLOSED)) {
                    respond(invite, 487, "Request Terminated", null, null);
                    stack.removeDialog(c.callId);
                    listener.c(this, request);
                }
            }
            case "INVITE" -> {
                if (request.I() != null) {
                    remoteSdp = request.I();
                }
                respond(request, 200, "OK", contact(), localSdp);
            }
            default -> respond(request, 200, "OK", null, null);
        }
    }

    private void respond(org.zoolu.b.f.e request, int code, String reason, org.zoolu.b.a.a contact, String sdp) {
        org.zoolu.b.f.e response = org.zoolu.b.f.f.a(request, code, reason, contact);
        if (sdp != null) {
            response.a("application/sdp", sdp);
        }
        stack.sendMessage(response);
    }

    private org.zoolu.b.a.a contact() {
        return new org.zoolu.b.a.a(stack.b(from.b.a()));
    }
}
