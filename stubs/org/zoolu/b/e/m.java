// Stand-in for the SIP library's header (obfuscated name org.zoolu.b.e.m): own code, one "Name: value" line.
package org.zoolu.b.e;

public class m {
    private final String name;
    private final String value;

    public m(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public String e() {
        return value;
    }

    public String a() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
