/*
 * Stand-in for the VoIP operator's servers the Android SIP dialer talks to: the opcode service,
 * the SIP registrar / proxy / call peer (with an RTP echo) and the balance web service.
 * Own code, for tests only; every socket is on 127.0.0.1 and every packet is answered to its
 * source (never to a Contact, Via or SDP address), so no traffic leaves loopback.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OperatorServer {
    public String realm = "127.0.0.1", headerText = "Welcome", footerText = "Thank you for calling";
    public volatile boolean silent;                                  // opcode service answers nothing
    public final List<String> opcodeRequests = new CopyOnWriteArrayList<>(), requests = new CopyOnWriteArrayList<>(),
            responses = new CopyOnWriteArrayList<>(), dtmf = new CopyOnWriteArrayList<>(), balanceKeys = new CopyOnWriteArrayList<>();
    public final AtomicInteger rtpPackets = new AtomicInteger();

    private static final String CRLF = "\r\n", HOST = "127.0.0.1";
    private final Set<String> opcodes = ConcurrentHashMap.newKeySet(), nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();     // user -> {password, balance}
    private final Map<String, String> refusals = new ConcurrentHashMap<>();       // number -> "code reason"
    private final Map<String, String> invites = new HashMap<>(), finals = new HashMap<>(); // "callId/cseq" -> INVITE, final answer
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket opSocket, sipSocket, rtpSocket;
    private HttpServer http;
    private InetSocketAddress app;                                   // source of the latest REGISTER
    private String appUser;                                          // user in that REGISTER's To
    private Call call;                                               // current call, either direction

    private static final class Call {                                // from/to/uri as the stand-in writes them
        String callId, uri, from, to, me, branch, key;
        int cseq;                                                    // last CSeq number of the stand-in's side
        boolean ours, established;                                   // ours: placed by ring()
    }

    public OperatorServer opcode(String opcode) { opcodes.add(opcode); return this; }
    public OperatorServer account(String user, String password, String balance) { accounts.put(user, new String[] {password, balance}); return this; }
    public OperatorServer refuse(String number, int code, String reason) { refusals.put(number, code + " " + reason); return this; }

    public synchronized OperatorServer start() throws IOException {
        if (http != null) return this;
        Opener<DatagramSocket> udp = () -> new DatagramSocket(new InetSocketAddress(HOST, 0));
        opSocket = bind(udp, DatagramSocket::getLocalPort, DatagramSocket::close);
        sipSocket = bind(udp, DatagramSocket::getLocalPort, DatagramSocket::close);
        rtpSocket = bind(udp, DatagramSocket::getLocalPort, DatagramSocket::close);
        http = bind(() -> HttpServer.create(new InetSocketAddress(HOST, 0), 0), h -> h.getAddress().getPort(), h -> h.stop(0));
        http.createContext("/balance", this::balance);
        Thread starter = new Thread(http::start);                    // daemon starter: the HTTP dispatcher inherits it
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
        loop(opSocket, p -> onOpcode(text(p), p.getSocketAddress()));
        loop(sipSocket, p -> onSip(text(p), (InetSocketAddress) p.getSocketAddress()));
        loop(rtpSocket, p -> {
            rtpPackets.incrementAndGet();
            rtpSocket.send(new DatagramPacket(p.getData(), p.getOffset(), p.getLength(), p.getSocketAddress()));
        });
        return this;
    }

    public int opcodePort() { return opSocket.getLocalPort(); }
    public int sipPort() { return sipSocket.getLocalPort(); }
    public int rtpPort() { return rtpSocket.getLocalPort(); }
    public int httpPort() { return http.getAddress().getPort(); }

    public synchronized void stop() {
        for (DatagramSocket s : new DatagramSocket[] {opSocket, sipSocket, rtpSocket}) if (s != null) s.close();
        if (http != null) http.stop(0);
    }

    // ---- requests the stand-in sends to the app (to the source of its latest REGISTER) ----

    public synchronized void ring(String fromNumber) {
        Call c = call = outgoing(fromNumber);
        toApp(request("INVITE", c, 1, c.branch, null, "application/sdp", sdp(0, 8, 101)));
    }

    public synchronized void hangUp() {
        Call c = call;
        if (c == null) throw new IllegalStateException("no current call");
        toApp(request("BYE", c, ++c.cseq, branch(), null, null, null));
        call = null;
    }

    public synchronized void cancel() {
        Call c = call;
        if (c == null || !c.ours || c.established) throw new IllegalStateException("no ringing call placed by ring()");
        toApp(request("CANCEL", c, c.cseq, c.branch, null, null, null));
    }

    public synchronized void notifyPresence(String fromNumber, String event) {
        toApp(request("NOTIFY", outgoing(fromNumber), 1, branch(), "Event: " + event + CRLF + "Subscription-State: active" + CRLF, null, null));
    }

    public synchronized void message(String fromNumber, String text) {
        toApp(request("MESSAGE", outgoing(fromNumber), 1, branch(), null, "text/plain", text));
    }

    private Call outgoing(String fromNumber) {
        Call c = new Call();
        c.ours = true; c.me = fromNumber; c.cseq = 1; c.branch = branch(); c.callId = hex(12) + "@" + HOST;
        c.uri = "sip:" + appUser + "@" + app().getAddress().getHostAddress() + ":" + app.getPort();
        c.from = "<sip:" + fromNumber + "@" + realm + ">;tag=" + hex(4);
        c.to = "<sip:" + appUser + "@" + realm + ">";
        return c;
    }

    // ---- opcode service ----

    private void onOpcode(String req, SocketAddress src) {
        if (req.isBlank() || req.startsWith("SIP/")) return;
        opcodeRequests.add(req);
        if (silent) return;
        String sip = HOST + ":" + sipPort(), extra = "out: " + sip + CRLF + "si: " + sip + CRLF + "bal: http://" + HOST + ":" + httpPort()
                + "/balance" + CRLF + "hd: " + headerText + CRLF + "ft: " + footerText + CRLF;
        boolean known = opcodes.contains(user(requestUri(req)));
        send(opSocket, known ? response(req, 200, "OK", null, extra, null) : response(req, 404, "Not Found", null, null, null), src);
    }

    // ---- registrar / proxy / call peer ----

    private synchronized void onSip(String msg, InetSocketAddress src) {
        if (msg.isBlank()) return;                                   // CRLF keep-alive
        if (msg.startsWith("SIP/")) { onResponse(msg); return; }
        requests.add(msg);
        String key = header(msg, "Call-ID") + "/" + cseqNumber(msg);
        switch (firstLine(msg).split(" ")[0]) {
            case "REGISTER" -> register(msg, src);
            case "INVITE" -> invite(msg, src, key);
            case "ACK" -> { }
            case "INFO" -> { dtmf.add(body(msg)); reply(msg, src, 200, "OK"); }
            case "BYE" -> {
                // Every BYE gets 200 OK, even one whose Call-ID matches no call, where RFC 3261
                // answers 481.
                if (call != null && call.callId.equals(header(msg, "Call-ID"))) call = null;
                reply(msg, src, 200, "OK");
            }
            case "CANCEL" -> {
                // Every CANCEL gets 200 OK, also one that matches no INVITE, where RFC 3261
                // answers 481.
                reply(msg, src, 200, "OK");
                if (invites.containsKey(key) && !finals.containsKey(key)) {
                    finals.put(key, response(invites.get(key), 487, "Request Terminated", null, null, null));
                    send(sipSocket, finals.get(key), src);
                    if (call != null && key.equals(call.key)) call = null;
                }
            }
        }
    }

    private void register(String req, InetSocketAddress src) {
        app = src;
        appUser = user(uriOf(String.valueOf(header(req, "To"))));
        String auth = header(req, "Authorization");
        Map<String, String> p = params(auth == null ? "" : auth);
        if (!nonces.contains(p.getOrDefault("nonce", ""))) {        // no (or a foreign) Authorization: challenge
            String nonce = hex(16);
            nonces.add(nonce);
            send(sipSocket, response(req, 401, "Unauthorized", null,
                    "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", algorithm=MD5" + CRLF, null), src);
            return;
        }
        String user = p.getOrDefault("username", ""), expires = Objects.requireNonNullElse(header(req, "Expires"), "3600");
        String[] acc = accounts.get(user);
        // The expected response is the RFC 2617 digest without qop, MD5(HA1:nonce:HA2). A client
        // that answers with qop=auth, which adds nc and cnonce, fails this check and gets 403.
        if (acc == null || !md5(md5(user + ":" + realm + ":" + acc[0]) + ":" + p.get("nonce") + ":" + md5("REGISTER:" + p.get("uri")))
                .equalsIgnoreCase(p.get("response"))) { reply(req, src, 403, "Forbidden"); return; }
        // The 200 echoes only this request's Contact, and no binding is stored. A registrar under
        // RFC 3261 lists every current binding of the address-of-record in that response.
        String contact = header(req, "Contact"), extra = "Expires: " + expires + CRLF;
        if (contact != null) extra += "Contact: " + contact + (contact.contains("expires=") ? "" : ";expires=" + expires) + CRLF;
        send(sipSocket, response(req, 200, "OK", null, extra, null), src);
    }

    private void invite(String req, InetSocketAddress src, String key) {
        if (finals.containsKey(key)) { send(sipSocket, finals.get(key), src); return; }   // retransmission
        invites.put(key, req);
        String number = user(requestUri(req)), refusal = refusals.get(number);
        if (refusal != null) {
            String[] r = refusal.split(" ", 2);
            finals.put(key, response(req, Integer.parseInt(r[0]), r[1], null, null, null));
            send(sipSocket, finals.get(key), src);
            return;
        }
        Call c = new Call();
        String tag = hex(4), contact = "Contact: <sip:" + number + "@" + HOST + ":" + sipPort() + ">" + CRLF;
        c.callId = header(req, "Call-ID"); c.key = key; c.me = number; c.established = true;
        c.from = header(req, "To") + (header(req, "To").contains(";tag=") ? "" : ";tag=" + tag);   // re-INVITE keeps its tag
        c.to = header(req, "From");
        c.uri = uriOf(Objects.requireNonNullElse(header(req, "Contact"), c.to));
        String m = body(req).lines().filter(l -> l.startsWith("m=audio")).findFirst().orElse("");
        String offered = " " + m.replaceFirst("^m=audio\\s+\\S+\\s+\\S+", "").trim() + " ";
        // PCMU, payload 0, is chosen also when the offer lists neither 0 nor 8. RFC 3264 allows an
        // answer only formats that were offered.
        finals.put(key, response(req, 200, "OK", tag, contact, sdp(offered.contains(" 0 ") || !offered.contains(" 8 ") ? 0 : 8, 101)));
        call = c;
        send(sipSocket, response(req, 100, "Trying", null, null, null), src);
        send(sipSocket, response(req, 180, "Ringing", tag, contact, null), src);
        send(sipSocket, finals.get(key), src);
    }

    private void onResponse(String res) {                            // the app answering the stand-in's requests
        responses.add(res);
        Call c = call;
        if (c == null || !c.ours || !c.callId.equals(header(res, "Call-ID")) || !String.valueOf(header(res, "CSeq")).endsWith("INVITE")) return;
        int code = Integer.parseInt(firstLine(res).split(" ")[1]);
        // No ACK is sent for a 3xx-6xx answer to the INVITE, although RFC 3261 has the client
        // transaction ACK every non-2xx final response.
        if (code >= 300) call = null;
        if (code < 200 || code >= 300) return;
        c.to = header(res, "To");
        c.uri = uriOf(Objects.requireNonNullElse(header(res, "Contact"), c.uri));
        c.established = true;
        toApp(request("ACK", c, Integer.parseInt(cseqNumber(res)), branch(), null, null, null));
    }

    // ---- balance web service ----

    private void balance(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] out = {};
            String form = new String(ex.getRequestBody().readAllBytes(), UTF_8), key = "";
            int k = form.indexOf("key=");
            try {
                key = new String(Base64.getMimeDecoder().decode(k < 0 ? "" : form.substring(k + 4).split("&")[0].replaceAll("\\s", "")), UTF_8);
                balanceKeys.add(key);
            } catch (IllegalArgumentException notBase64) { /* refused below */ }
            String[] acc = accounts.get(field(key, "pin"));
            int code = acc != null && acc[0].equals(field(key, "password")) ? 200 : 403;
            if (code == 200) out = Base64.getEncoder().encode(acc[1].getBytes(UTF_8));
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        }
    }

    // ---- building messages ----

    private String response(String req, int code, String reason, String tag, String extra, String sdp) {
        StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + CRLF);
        // Vias are copied unchanged: no received parameter is added and an empty rport gets no
        // value, though RFC 3261 and RFC 3581 ask a server to fill them in.
        for (String via : headers(req, "Via")) line(b, "Via", via);
        String to = header(req, "To");
        if (to != null && code > 100 && !to.toLowerCase().contains(";tag=")) to += ";tag=" + (tag != null ? tag : hex(4));
        for (String name : new String[] {"From", "To", "Call-ID", "CSeq"}) line(b, name, name.equals("To") ? to : header(req, name));
        return finish(b.append(extra == null ? "" : extra), sdp == null ? null : "application/sdp", sdp);
    }

    private String request(String method, Call c, int cseq, String branch, String extra, String type, String body) {
        StringBuilder b = new StringBuilder(method + " " + c.uri + " SIP/2.0" + CRLF);
        line(line(b, "Via", "SIP/2.0/UDP " + HOST + ":" + sipPort() + ";branch=" + branch + ";rport"), "Max-Forwards", "70");
        line(line(line(b, "From", c.from), "To", c.to), "Call-ID", c.callId);
        line(line(b, "CSeq", cseq + " " + method), "Contact", "<sip:" + c.me + "@" + HOST + ":" + sipPort() + ">");
        return finish(b.append(extra == null ? "" : extra), type, body);
    }

    private String sdp(int... payloads) {
        StringBuilder b = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtpPort() + " RTP/AVP");
        for (int pt : payloads) b.append(' ').append(pt);
        for (int pt : payloads) b.append("\r\na=rtpmap:").append(pt).append(pt == 0 ? " PCMU/8000" : pt == 8 ? " PCMA/8000" : " telephone-event/8000");
        return b + "\r\na=fmtp:101 0-15\r\na=sendrecv\r\n";
    }

    private static String finish(StringBuilder b, String type, String body) {
        String text = body == null ? "" : body;
        return line(line(b, "Content-Type", type), "Content-Length", "" + text.getBytes(UTF_8).length).append(CRLF).append(text).toString();
    }

    private static StringBuilder line(StringBuilder b, String name, String value) {
        return value == null ? b : b.append(name).append(": ").append(value).append(CRLF);
    }

    // ---- parsing ----

    public static String header(String message, String name) { return headers(message, name).stream().findFirst().orElse(null); }

    private static List<String> headers(String message, String name) {
        List<String> out = new ArrayList<>();
        String[] lines = message.split("\r?\n");
        for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) out.add(lines[i].substring(colon + 1).trim());
        }
        return out;
    }

    private static String body(String message) {
        int i = message.indexOf("\r\n\r\n");
        byte[] b = (i >= 0 ? message.substring(i + 4) : "").getBytes(UTF_8);
        String length = header(message, "Content-Length");
        int n = length != null && length.matches("\\d+") ? Math.min(Integer.parseInt(length), b.length) : b.length;
        return new String(b, 0, n, UTF_8);
    }

    private static String firstLine(String message) { return message.split("\r?\n", 2)[0]; }
    private static String requestUri(String message) { String[] p = firstLine(message).split(" "); return p.length > 1 ? p[1] : ""; }
    private static String cseqNumber(String message) { return String.valueOf(header(message, "CSeq")).trim().split("\\s+")[0]; }

    private static String uriOf(String value) {                     // "Name" <sip:u@h>;tag=x -> sip:u@h
        int lt = value.indexOf('<'), gt = value.indexOf('>');
        return lt >= 0 && gt > lt ? value.substring(lt + 1, gt) : value.split(";")[0].trim();
    }

    private static String user(String uri) {
        String s = uri.replaceFirst("^sips?:", "");
        return s.contains("@") ? s.substring(0, s.indexOf('@')) : "";
    }

    private static Map<String, String> params(String auth) {         // Digest a="b", c=d
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]+))").matcher(auth);
        while (m.find()) out.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        return out;
    }

    private static String field(String text, String name) {          // {code:310,pin:'1001',password:'x'}
        Matcher m = Pattern.compile("\\b" + name + ":'([^']*)'").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    // ---- plumbing ----

    private interface Opener<T> { T open() throws IOException; }
    private interface PacketHandler { void handle(DatagramPacket p) throws IOException; }

    /** Binds until the OS picks a port outside 3000-6000 (the app's own range); refused ones are closed afterwards. */
    private static <T> T bind(Opener<T> opener, ToIntFunction<T> port, Consumer<T> close) throws IOException {
        List<T> refused = new ArrayList<>();
        try {
            for (T t = opener.open(); ; t = opener.open()) {
                int p = port.applyAsInt(t);
                if (p < 3000 || p > 6000) return t;
                refused.add(t);
            }
        } finally {
            refused.forEach(close);
        }
    }

    private static void loop(DatagramSocket socket, PacketHandler handler) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { socket.receive(p); handler.handle(p); }
                catch (IOException | RuntimeException e) { if (!socket.isClosed()) e.printStackTrace(); }
            }
        }, "standin-udp-" + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private void reply(String req, SocketAddress src, int code, String reason) {
        send(sipSocket, response(req, code, reason, null, null, null), src);
    }

    /**
     * Each request is sent once. Nothing retransmits it as an RFC 3261 client transaction over UDP
     * would, so a lost packet is not repeated.
     */
    private void toApp(String text) { send(sipSocket, text, app()); }

    private InetSocketAddress app() {
        if (app == null) throw new IllegalStateException("the app has not sent a REGISTER yet");
        return app;
    }

    private static void send(DatagramSocket socket, String text, SocketAddress to) {
        byte[] b = text.getBytes(UTF_8);
        try { socket.send(new DatagramPacket(b, b.length, to)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static String text(DatagramPacket p) { return new String(p.getData(), p.getOffset(), p.getLength(), UTF_8); }
    private String branch() { return "z9hG4bK" + hex(8); }
    private String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }

    private static String md5(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
