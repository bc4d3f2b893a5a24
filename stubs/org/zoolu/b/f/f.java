// Stand-in for the SIP library's message factory (obfuscated name org.zoolu.b.f.f): own code, requests and responses.
package org.zoolu.b.f;

import java.security.SecureRandom;
import java.util.HexFormat;
import org.zoolu.b.e.m;

public class f {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random hex word for tags, branches, Call-IDs and nonces. */
    public static String token() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A request with a new Via branch, Max-Forwards, From, To, Call-ID and CSeq. */
    public static e request(org.zoolu.b.g.f stack, String method, org.zoolu.b.a.b uri, org.zoolu.b.a.a to,
            String toTag, org.zoolu.b.a.a from, String fromTag, String callId, long cseq) {
        e msg = new e(method + " " + uri + " SIP/2.0");
        msg.a(stack.newVia(), false);
        msg.a(new m("Max-Forwards", "70"), false);
        msg.a(new m("From", from + ";tag=" + fromTag), false);
        msg.a(new m("To", toTag == null ? to.toString() : to + ";tag=" + toTag), false);
        msg.a(new m("Call-ID", callId), false);
        msg.a(new m("CSeq", cseq + " " + method), false);
        return msg;
    }

    /** An INVITE carrying the SDP offer. */
    public static e a(org.zoolu.b.g.f stack, org.zoolu.b.a.b requestUri, org.zoolu.b.a.a to, org.zoolu.b.a.a from,
            org.zoolu.b.a.a contact, String sdp) {
        e invite = request(stack, "INVITE", requestUri, to, null, from, token(), token() + token(), 1);
        invite.a(new m("Contact", contact.toString()), false);
        invite.a("application/sdp", sdp);
        return invite;
    }

    /** A MESSAGE to to's URL. */
    public static e a(org.zoolu.b.g.f stack, org.zoolu.b.a.a to, org.zoolu.b.a.a from, String subject,
            String contentType, String body) {
        e message = request(stack, "MESSAGE", to.b, to, null, from, token(), token() + token(), 1);
        message.a(new m("Subject", subject), false);
        message.a(contentType, body);
        return message;
    }

    /** A response to request, sent back to where the request came from. */
    public static e a(e request, int code, String reason, org.zoolu.b.a.a contact) {
        e response = new e("SIP/2.0 " + code + " " + reason);
        for (m via : request.all("Via")) {
            response.a(via, false);
        }
        m to = request.e("To");
        response.a(request.e("From"), false);
        // An untagged To gets a fresh random tag on every call, so two responses built from one
        // request carry different To tags. RFC 3261 has a UAS keep one tag for all its responses
        // to that request.
        response.a(request.r().tag() != null ? to : new m("To", to.e() + ";tag=" + token()), false);
        response.a(request.e("Call-ID"), false);
        // Record-Route is never copied, while RFC 3261 copies it into responses to dialog-creating
        // requests.
        response.a(request.e("CSeq"), false);
        if (contact != null) {
            response.a(new m("Contact", contact.toString()), false);
        }
        response.setRemote(request.remote());
        return response;
    }
}
