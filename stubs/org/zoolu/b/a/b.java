// Stand-in for the SIP library's SIP URL (obfuscated name org.zoolu.b.a.b): own code, sip:user@host:port.
package org.zoolu.b.a;

public class b {
    private final String user;
    private final String host;
    private final int port;

    /** hostPort is "host" or "host:port". */
    public b(String user, String hostPort) {
        this(user, hostPort.replaceFirst(":.*", ""),
                hostPort.contains(":") ? Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1)) : -1);
    }

    public b(String user, String host, int port) {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    public b(String host, int port) {
        this(null, host, port);
    }

    /** Parses "sip:user@host:port" (scheme optional); URL parameters and headers are dropped. */
    public static b parse(String text) {
        String rest = text.trim().replaceFirst("(?i)^sips?:", "").replaceFirst("[;?].*", "");
        int at = rest.lastIndexOf('@');
        return new b(at < 0 ? null : rest.substring(0, at), rest.substring(at + 1));
    }

    public String a() {
        return user;
    }

    public String host() {
        return host;
    }

    /** The port, or -1 when the URL has none. */
    public int port() {
        return port;
    }

    @Override
    public String toString() {
        return "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "");
    }
}
