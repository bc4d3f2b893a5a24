// Stand-in for the SIP library's incoming call listener (obfuscated name org.zoolu.b.c.e): own code.
package org.zoolu.b.c;

public interface e extends b {
    /** A new incoming call from caller (the From name address), not yet answered. */
    void a(f call, org.zoolu.b.a.a caller);
}
