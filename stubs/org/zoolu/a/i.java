// Stand-in for the SIP library's session description (obfuscated name org.zoolu.a.i): own code, RFC 4566 SDP text.
package org.zoolu.a;

import java.util.Vector;

public class i {
    public String b;
    public String c;
    public String d;
    public String e;
    public Vector<c> g = new Vector<>();

    public i(String owner, String address) {
        this(owner + " 0 0 IN IP4 " + address, "-", "IN IP4 " + address, "0 0");
    }

    /** Parses SDP text, tolerating LF-only, blank and unknown lines. */
    public i(String text) {
        c media = null;
        for (String line : text.split("\r?\n|\r")) {
            line = line.trim();
            if (line.length() < 2 || line.charAt(1) != '=') {
                continue;
            }
            String value = line.substring(2).trim();
            switch (line.charAt(0)) {
                case 'o' -> b = value;
                case 's' -> c = value;
                case 't' -> e = value;
                case 'm' -> {
                    media = new c(org.zoolu.a.d.parse(value), null, null);
                    g.add(media);
                }
                case 'c' -> {
                    if (media == null) {
                        d = value;
                    } else {
                        media.b = value;
                    }
                }
                case 'a' -> {
                    // Attribute lines that come before the first m= line are dropped in this stub,
                    // while the library's session description keeps them as session-level
                    // attributes.
                    if (media != null) {
                        media.c.add(a.parse(value));
                    }
                }
                default -> { }
            }
        }
    }

    public i(String b, String c, String d, String e) {
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    public void a(c md) {
        g.add(md);
    }

    public void a(Vector<c> mds) {
        g.addAll(mds);
    }

    public c a(String mediaType) {
        for (c md : g) {
            if (md.a.a().equals(mediaType)) {
                return md;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("v=0\r\n");
        String[][] fields = {{"o", b}, {"s", c}, {"c", d}, {"t", e}};
        for (String[] field : fields) {
            if (field[1] != null) {
                text.append(field[0]).append('=').append(field[1]).append("\r\n");
            }
        }
        for (c md : g) {
            text.append(md);
        }
        return text.toString();
    }
}
