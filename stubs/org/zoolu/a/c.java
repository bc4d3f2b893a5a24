// Stand-in for the SIP library's SDP media descriptor (obfuscated name org.zoolu.a.c): own code, m=, c= and a= lines.
package org.zoolu.a;

import java.util.Vector;

public class c {
    public d a;
    public String b;
    public Vector<a> c;

    public c(d media, String connection, Vector<a> attributes) {
        a = media;
        b = connection;
        c = attributes != null ? attributes : new Vector<>();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("m=" + a + "\r\n");
        if (b != null) {
            text.append("c=").append(b).append("\r\n");
        }
        for (a attribute : c) {
            text.append("a=").append(attribute).append("\r\n");
        }
        return text.toString();
    }
}
