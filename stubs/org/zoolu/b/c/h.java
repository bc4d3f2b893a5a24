// Stand-in for the SIP library's register agent (obfuscated name org.zoolu.b.c.h): own code, REGISTER with digest auth.
package org.zoolu.b.c;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.zoolu.b.e.m;

public class h {
    private static final Pattern PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))");
    private static final Pattern EXPIRES = Pattern.compile("(?i);\\s*expires\\s*=\\s*(\\d+)");
    /** When not null or empty, sent as header "opcode" on every REGISTER. */
    public String u;
    private final org.zoolu.b.g.f stack;
    private final org.zoolu.b.a.b registrar;
    private final org.zoolu.b.a.a from;
    private final org.zoolu.b.a.a contact;
    private final String user;
    private final String realm;
    private final String passwd;
    private final i listener;
    private final String callId = org.zoolu.b.f.f.token() + org.zoolu.b.f.f.token();
    private final String fromTag = org.zoolu.b.f.f.token();
    private final AtomicLong cseq = new AtomicLong();
    private volatile boolean challenged;
    private volatile boolean halted;
    private org.zoolu.b.h.h transaction;
    private ScheduledFuture<?> refresh;

    public h(org.zoolu.b.g.f stack, org.zoolu.b.a.b registrar, org.zoolu.b.a.a from, org.zoolu.b.a.a contact,
            String user, String realm, String passwd, i listener) {
        this.stack = stack;
        this.registrar = registrar;
        this.from = from;
        this.contact = contact;
        this.user = user;
        this.realm = realm;
        this.passwd = passwd;
        this.listener = listener;
    }

    /** Registers for 3600 s and keeps the registration fresh; every outcome goes to the listener. */
    public void a() {
        org.zoolu.b.f.e register = org.zoolu.b.f.f.request(stack, "REGISTER", registrar, from, null, from, fromTag,
                callId, cseq.incrementAndGet());
        register.a(new m("Contact", contact.toString()), false);
        register.a(new m("Expires", "3600"), false);
        if (u != null && !u.isEmpty()) {
            register.a(new m("opcode", u), false);
        }
        challenged = false;
        send(register);
    }

    /** Halts the agent: no more refreshes or callbacks. */
    public synchronized void b() {
        halted = true;
        if (refresh != null) {
            refresh.cancel(false);
        }
        if (transaction != null) {
            transaction.b();
        }
    }

    /** request again with digest credentials (RFC 2617 MD5) answering challenge, with a new branch and CSeq. */
    static org.zoolu.b.f.e authorize(org.zoolu.b.g.f stack, org.zoolu.b.f.e request, org.zoolu.b.f.e challenge,
            long cseq, String user, String realm, String passwd) {
        m header = challenge.e("WWW-Authenticate");
        Map<String, String> params = new HashMap<>();
        Matcher matcher = PARAM.matcher(header != null ? header.e() : "");
        while (matcher.find()) {
            params.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String method = request.method();
        String uri = request.p().split(" ")[1];
        String domain = realm == null || realm.isEmpty() ? params.getOrDefault("realm", "") : realm;
        String nonce = params.getOrDefault("nonce", "");
        String ha1 = md5(user + ":" + domain + ":" + passwd);
        String ha2 = md5(method + ":" + uri);
        String value = "Digest username=\"" + user + "\", realm=\"" + domain + "\", nonce=\"" + nonce + "\", uri=\""
                + uri + "\", algorithm=MD5, response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        org.zoolu.b.f.e retry = org.zoolu.b.f.e.parse(request.toString());
        retry.set(stack.newVia());
        retry.set(new m("CSeq", cseq + " " + method));
        retry.set(new m("Authorization", value));
        return retry;
    }

    private synchronized void send(org.zoolu.b.f.e register) {
        if (halted) {
            return;
        }
        transaction = new org.zoolu.b.h.h(stack, register, new org.zoolu.b.h.i() {
            @Override
            public void a(org.zoolu.b.h.h t) {
                report(0);
            }

            @Override
            public void a(org.zoolu.b.h.h t, org.zoolu.b.f.e resp) {
            }

            @Override
            public void b(org.zoolu.b.h.h t, org.zoolu.b.f.e resp) {
                registered(resp);
            }

            @Override
            public void c(org.zoolu.b.h.h t, org.zoolu.b.f.e resp) {
                refused(register, resp);
            }
        });
        transaction.a();
    }

    private void registered(org.zoolu.b.f.e resp) {
        m granted = resp.e("Contact");
        m expiresHeader = resp.e("Expires");
        Matcher matcher = EXPIRES.matcher(granted != null ? granted.e() : "");
        long expires = matcher.find() ? Long.parseLong(matcher.group(1))
                : expiresHeader != null ? Long.parseLong(expiresHeader.e().trim()) : 3600;
        synchronized (this) {
            if (!halted) {
                refresh = stack.schedule(this::a, Math.max(1, expires / 2) * 1000);
            }
        }
        report(200);
    }

    private void refused(org.zoolu.b.f.e register, org.zoolu.b.f.e resp) {
        int code = resp.code();
        // Only a 401 is answered with credentials in this stub, so a 407 proxy challenge goes to
        // the listener as a failure, while the library's register agent also answers a 407 that
        // carries Proxy-Authenticate.
        if (code == 401 && !challenged) {
            challenged = true;
            send(authorize(stack, register, resp, cseq.incrementAndGet(), user, realm, passwd));
        } else {
            report(code);
        }
    }

    private void report(int code) {
        if (!halted) {
            listener.a(this, code);
        }
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
