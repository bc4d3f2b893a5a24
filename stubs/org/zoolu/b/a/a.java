// Stand-in for the SIP library's name address (obfuscated name org.zoolu.b.a.a): own code, "Name" <sip:url>.
package org.zoolu.b.a;

public class a {
    public String a;
    public b b;

    /** Parses user@host[:port], sip:user@host[:port] or "Name" <sip:...>; header parameters (tag) are dropped. */
    public a(String text) {
        String s = text.trim();
        int lt = s.indexOf('<');
        if (lt < 0) {
            b = org.zoolu.b.a.b.parse(s.replaceFirst(";.*", ""));
            return;
        }
        int gt = s.indexOf('>', lt);
        String name = s.substring(0, lt).trim().replaceAll("^\"|\"$", "");
        a = name.isEmpty() ? null : name;
        b = org.zoolu.b.a.b.parse(s.substring(lt + 1, gt < 0 ? s.length() : gt));
    }

    public a(b url) {
        b = url;
    }

    @Override
    public String toString() {
        return (a != null ? "\"" + a + "\" " : "") + "<" + b + ">";
    }
}
