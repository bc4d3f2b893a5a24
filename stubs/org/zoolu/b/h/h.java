// Stand-in for the SIP library's client transaction (obfuscated name org.zoolu.b.h.h): own code, RFC 3261 over UDP.
// Retransmits from T1 = 500 ms doubling up to 4 s and gives up after 4 s without a final response: deliberately
// shorter than RFC 3261's 32 s so the app's "no answer" path runs in seconds. An INVITE stops retransmitting once a
// provisional response arrives and then waits for its final response with no timeout.
package org.zoolu.b.h;

import java.util.concurrent.ScheduledFuture;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;

public class h {
    private static final long T1 = 500;
    private static final long T2 = 4000;
    private static final long TIMEOUT = 4000;
    private final f stack;
    private final e request;
    private final i listener;
    private final String key;
    private final boolean invite;
    private boolean provisional;
    private boolean done;
    private ScheduledFuture<?> retransmission;
    private ScheduledFuture<?> timeout;

    /** listener may be null when nobody needs the outcome. */
    public h(f stack, e request, i listener) {
        this.stack = stack;
        this.request = request;
        this.listener = listener;
        key = request.transactionKey();
        invite = request.method().equals("INVITE");
    }

    /** Sends the request and starts the timers. */
    public void a() {
        stack.addTransaction(key, this);
        stack.sendMessage(request);
        synchronized (this) {
            retransmission = stack.schedule(() -> retransmit(T1), T1);
            timeout = stack.schedule(this::expire, TIMEOUT);
        }
    }

    /** Terminates the transaction: no more retransmissions or callbacks. */
    public void b() {
        synchronized (this) {
            done = true;
            cancel(retransmission);
            cancel(timeout);
        }
        stack.removeTransaction(key);
    }

    /** A response matched to this transaction by the stack. */
    public void receive(e response) {
        int code = response.code();
        synchronized (this) {
            if (done) {
                return;
            }
            if (code >= 200) {
                done = true;
                cancel(retransmission);
                cancel(timeout);
            } else if (invite) {
                provisional = true;
                cancel(timeout);
            }
        }
        // A non-INVITE transaction ends at once on a final response, without RFC 3261's Timer K
        // wait. Later copies of that response find no transaction, and the stack drops them.
        if (code >= 200) {
            stack.removeTransaction(key);
        }
        // An INVITE transaction also ends on 2xx, so a retransmitted 2xx reaches no listener and
        // is never ACKed again, while RFC 3261 hands such retransmissions to the core.
        if (invite && code >= 300) {
            stack.sendMessage(ack(response));
        }
        if (listener == null) {
            return;
        }
        if (code < 200) {
            listener.a(this, response);
        } else if (code < 300) {
            listener.b(this, response);
        } else {
            listener.c(this, response);
        }
    }

    private void retransmit(long interval) {
        synchronized (this) {
            if (done || invite && provisional) {
                return;
            }
        }
        stack.sendMessage(request);
        long next = Math.min(2 * interval, T2);
        synchronized (this) {
            retransmission = stack.schedule(() -> retransmit(next), next);
        }
    }

    private void expire() {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            cancel(retransmission);
        }
        stack.removeTransaction(key);
        if (listener != null) {
            listener.a(this);
        }
    }

    /** The ACK of a non-2xx final response to an INVITE: same branch and CSeq number, the response's To. */
    private e ack(e response) {
        e ack = new e("ACK " + request.p().split(" ")[1] + " SIP/2.0");
        ack.a(request.e("Via"), false);
        ack.a(new m("Max-Forwards", "70"), false);
        ack.a(request.e("From"), false);
        ack.a(response.e("To"), false);
        ack.a(request.E(), false);
        ack.a(new m("CSeq", request.cseq() + " ACK"), false);
        return ack;
    }

    private static void cancel(ScheduledFuture<?> timer) {
        if (timer != null) {
            timer.cancel(false);
        }
    }
}
