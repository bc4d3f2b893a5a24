// Stand-in for the SIP library's request listener (obfuscated name org.zoolu.b.g.g): own code.
package org.zoolu.b.g;

import org.zoolu.b.f.e;

public interface g {
    /** An incoming request. */
    void a(f provider, e request);
}
