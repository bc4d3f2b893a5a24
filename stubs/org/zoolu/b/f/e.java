// Stand-in for the SIP library's message class (obfuscated name org.zoolu.b.f.e): own code, RFC 3261 text messages.
package org.zoolu.b.f;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.zoolu.b.e.m;

public class e {
    private static final Pattern BRANCH = Pattern.compile("(?i);\\s*branch\\s*=\\s*([^;,\\s]+)");
    private final String first;
    private final List<m> headers = new ArrayList<>();
    private String body;
    private InetSocketAddress remote;

    /** An empty message with that request or status line. */
    public e(String firstLine) {
        first = firstLine;
    }

    /** Parses message text; throws IllegalArgumentException if it is not SIP. */
    public static e parse(String text) {
        int cut = text.indexOf("\r\n\r\n");
        String[] lines = (cut < 0 ? text : text.substring(0, cut)).split("\r\n");
        String body = cut < 0 ? "" : text.substring(cut + 4);
        e msg = new e(lines[0].trim());
        if (!msg.first.startsWith("SIP/2.0 ") && !msg.first.endsWith(" SIP/2.0")) {
            throw new IllegalArgumentException("not a SIP message: " + msg.first);
        }
        int length = -1;
        // Each line is taken as one whole header. Folded continuation lines are not joined, and
        // compact names such as i for Call-ID or v for Via are not recognized, though RFC 3261
        // asks a parser to accept both.
        for (int k = 1; k < lines.length; k++) {
            int colon = lines[k].indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = lines[k].substring(0, colon).trim();
            String value = lines[k].substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else {
                msg.headers.add(new m(name, value));
            }
        }
        if (length >= 0 && length < body.length()) {
            body = body.substring(0, length);
        }
        msg.body = body.isEmpty() ? null : body;
        return msg;
    }

    /** The request line or status line. */
    public String p() {
        return first;
    }

    public boolean isRequest() {
        return !first.startsWith("SIP/2.0 ");
    }

    /** The request method; for a response, the method of its CSeq. */
    public String method() {
        return isRequest() ? word(first, 0) : word(e("CSeq").e(), 1);
    }

    /** The status code of a response, 0 for a request. */
    public int code() {
        return isRequest() ? 0 : Integer.parseInt(word(first, 1));
    }

    /** The reason phrase of a response, "" when it has none. */
    public String reason() {
        String[] parts = first.split(" ", 3);
        return parts.length > 2 ? parts[2] : "";
    }

    public org.zoolu.b.a.b requestUri() {
        return org.zoolu.b.a.b.parse(word(first, 1));
    }

    public long cseq() {
        return Long.parseLong(word(e("CSeq").e(), 0));
    }

    /** Top Via branch and CSeq method: what matches a response or a repeat to its transaction. */
    public String transactionKey() {
        m via = e("Via");
        Matcher branch = BRANCH.matcher(via != null ? via.e().split(",")[0] : "");
        // Without a branch, the key falls back to Call-ID, CSeq number and method. That is fewer
        // fields than RFC 3261 uses to match older messages, which also compares the Request-URI,
        // both tags and the top Via.
        return (branch.find() ? branch.group(1) : E().a() + " " + cseq()) + " " + method();
    }

    public org.zoolu.b.e.a q() {
        return nameAddress("From");
    }

    public org.zoolu.b.e.a r() {
        return nameAddress("To");
    }

    public m E() {
        return e("Call-ID");
    }

    public m S() {
        return e("Event");
    }

    public String I() {
        return body;
    }

    /** The first header of that name (case-insensitive), or null. */
    public m e(String name) {
        for (m header : headers) {
            if (header.name().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    /** All headers of that name, in order. */
    public List<m> all(String name) {
        List<m> found = new ArrayList<>();
        for (m header : headers) {
            if (header.name().equalsIgnoreCase(name)) {
                found.add(header);
            }
        }
        return found;
    }

    public void a(m header, boolean top) {
        headers.add(top ? 0 : headers.size(), header);
    }

    /** Replaces the first header of the same name, or appends it. */
    public void set(m header) {
        m old = e(header.name());
        if (old == null) {
            headers.add(header);
        } else {
            headers.set(headers.indexOf(old), header);
        }
    }

    public void a(String contentType, String body) {
        this.body = body;
        set(new m("Content-Type", contentType));
    }

    /** Where a received message came from; for a response built here, where it goes. */
    public InetSocketAddress remote() {
        return remote;
    }

    public void setRemote(InetSocketAddress address) {
        remote = address;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(first).append("\r\n");
        for (m header : headers) {
            text.append(header).append("\r\n");
        }
        int length = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
        text.append("Content-Length: ").append(length).append("\r\n\r\n");
        return body == null ? text.toString() : text.append(body).toString();
    }

    private org.zoolu.b.e.a nameAddress(String name) {
        m header = e(name);
        return header == null ? null : new org.zoolu.b.e.a(header.e());
    }

    private static String word(String text, int index) {
        return text.trim().split("\\s+")[index];
    }
}
