// Stand-in for the SIP library's dialog (obfuscated name org.zoolu.b.d.c): own code, RFC 3261 dialog state of a call.
package org.zoolu.b.d;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;
import org.zoolu.b.h.h;

public class c {
    public final f stack;
    public final String callId;
    public final a local;
    public final String localTag;
    public final a remote;
    public volatile String remoteTag;
    public volatile b target;
    private long cseq;

    public c(f stack, String callId, a local, String localTag, a remote, String remoteTag, b target, long cseq) {
        this.stack = stack;
        this.callId = callId;
        this.local = local;
        this.localTag = localTag;
        this.remote = remote;
        this.remoteTag = remoteTag;
        this.target = target;
        this.cseq = cseq;
    }

    public synchronized long nextCSeq() {
        return ++cseq;
    }

    /** Sends an in-dialog request as a client transaction whose responses nobody needs. */
    public void a(e request) {
        new h(stack, request, null).a();
    }
}
