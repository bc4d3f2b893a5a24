// Stand-in for the SIP library's SDP attribute (obfuscated name org.zoolu.a.a): own code, an RFC 4566 "a=" value.
package org.zoolu.a;

public class a {
    private final String name;
    private final String value;

    public a(String name, String value) {
        this.name = name;
        this.value = value;
    }

    static a parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new a(text, null) : new a(text.substring(0, colon), text.substring(colon + 1));
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? name : name + ":" + value;
    }
}
