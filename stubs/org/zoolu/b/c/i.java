// Stand-in for the SIP library's register agent listener (obfuscated name org.zoolu.b.c.i): own code.
package org.zoolu.b.c;

public interface i {
    /** code: 200 registered, else the final response code, or 0 when no answer came in time. */
    void a(h agent, int code);
}
