// Stand-in for the SIP library's call listener (obfuscated name org.zoolu.b.c.b): own code.
package org.zoolu.b.c;

import org.zoolu.b.f.e;

public interface b {
    /** Accepted: our INVITE got a 2xx (ACK sent), or the ACK of our 200 OK arrived; sdp is the remote SDP. */
    void a(a call, String sdp, e resp);

    /** A 1xx other than 180 that carries SDP. */
    void a(a call, e resp);

    /** 180 Ringing. */
    void b(a call, e resp);

    /** Refused with a 3xx-6xx final response; reason is its reason phrase. */
    void b(a call, String reason, e resp);

    /** The caller cancelled our incoming call. */
    void c(a call, e req);

    /** No final answer in time; resp may be null. */
    void d(a call, e resp);

    /** The remote side hung up with BYE. */
    void e(a call, e req);
}
