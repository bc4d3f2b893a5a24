// Stand-in for the SIP library's SDP media field (obfuscated name org.zoolu.a.d): own code, an RFC 4566 "m=" value.
package org.zoolu.a;

import java.util.Arrays;
import java.util.Vector;

public class d {
    private final String type;
    private final int port;
    private final String transport;
    private final Vector<String> formats;

    public d(String type, int port, String transport, Vector<String> formats) {
        this.type = type;
        this.port = port;
        this.transport = transport;
        this.formats = formats != null ? formats : new Vector<>();
    }

    static d parse(String text) {
        String[] words = text.trim().split("\\s+");
        Vector<String> formats = new Vector<>(Arrays.asList(words).subList(3, words.length));
        return new d(words[0], Integer.parseInt(words[1].replaceFirst("/.*", "")), words[2], formats);
    }

    public String a() {
        return type;
    }

    public int b() {
        return port;
    }

    public Vector<String> c() {
        return formats;
    }

    public String transport() {
        return transport;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type + " " + port + " " + transport);
        for (String format : formats) {
            text.append(' ').append(format);
        }
        return text.toString();
    }
}
