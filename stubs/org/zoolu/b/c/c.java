// Stand-in for the SIP library's call listener adapter (obfuscated name org.zoolu.b.c.c): own code, empty callbacks.
package org.zoolu.b.c;

import org.zoolu.b.f.e;

public class c implements b {
    @Override
    public void a(a call, String sdp, e resp) {
    }

    @Override
    public void a(a call, e resp) {
    }

    @Override
    public void b(a call, e resp) {
    }

    @Override
    public void b(a call, String reason, e resp) {
    }

    @Override
    public void c(a call, e req) {
    }

    @Override
    public void d(a call, e resp) {
    }

    @Override
    public void e(a call, e req) {
    }
}
