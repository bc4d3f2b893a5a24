// Stand-in for the SIP library's From/To header (obfuscated name org.zoolu.b.e.a): own code, name address plus tag.
package org.zoolu.b.e;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a {
    private static final Pattern TAG = Pattern.compile("(?i);\\s*tag\\s*=\\s*([^;\\s]+)");
    private final org.zoolu.b.a.a address;
    private final String tag;

    public a(String value) {
        address = new org.zoolu.b.a.a(value);
        Matcher matcher = TAG.matcher(value.substring(value.lastIndexOf('>') + 1));
        tag = matcher.find() ? matcher.group(1) : null;
    }

    public org.zoolu.b.a.a a() {
        return address;
    }

    /** The tag parameter, or null. */
    public String tag() {
        return tag;
    }
}
