// Stand-in for the SIP library's call base type (obfuscated name org.zoolu.b.c.a): own code, call state and SDP.
package org.zoolu.b.c;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class a {
    static final int IDLE = 0;
    static final int OUTGOING = 1;
    static final int INCOMING = 2;
    static final int ACTIVE = 6;
    static final int CLOSED = 9;
    final AtomicInteger state = new AtomicInteger(IDLE);
    volatile String localSdp;
    volatile String remoteSdp;

    /** The local SDP. */
    public String a() {
        return localSdp;
    }

    /** The remote SDP. */
    public String b() {
        return remoteSdp;
    }

    /** True when the call is in that state: 0 idle, 1 outgoing unanswered, 2 incoming ringing, 6 active, 9 closed. */
    public boolean b(int s) {
        return state.get() == s;
    }
}
