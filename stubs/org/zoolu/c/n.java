// Stand-in for the SIP library's word parser (obfuscated name org.zoolu.c.n): own code, whitespace-separated words.
package org.zoolu.c;

public class n {
    private final String text;
    private int pos;

    public n(String s) {
        text = s;
    }

    /** Skips one word and returns this parser. */
    public n v() {
        w();
        return this;
    }

    /** Returns the next word, or "" when none is left. */
    public String w() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }
}
