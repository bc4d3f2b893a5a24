// Stand-in for the SIP library's client transaction listener (obfuscated name org.zoolu.b.h.i): own code.
package org.zoolu.b.h;

import org.zoolu.b.f.e;

public interface i {
    /** No final response in time. */
    void a(h t);

    /** A provisional (1xx) response. */
    void a(h t, e resp);

    /** A success (2xx) response. */
    void b(h t, e resp);

    /** Any other final (3xx-6xx) response. */
    void c(h t, e resp);
}
