// Stand-in for the SIP library's method id (obfuscated name org.zoolu.b.g.c): own code, equal by method name.
package org.zoolu.b.g;

public class c {
    private final String method;

    public c(String method) {
        this.method = method;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof c && ((c) other).method.equals(method);
    }

    @Override
    public int hashCode() {
        return method.hashCode();
    }
}
