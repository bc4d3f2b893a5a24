// Stand-in for the SIP library's SDP offer/answer helper (obfuscated name org.zoolu.a.e): own code.
package org.zoolu.a;

import java.util.Vector;

public class e {
    /** The answer to remote: local's session fields and, per shared media type, the formats both sides have. */
    public static i a(i local, i remote) {
        i answer = new i(local.b, local.c, local.d, local.e);
        for (c offer : local.g) {
            c theirs = remote.a(offer.a.a());
            if (theirs == null) {
                continue;
            }
            Vector<String> formats = new Vector<>(offer.a.c());
            formats.retainAll(theirs.a.c());
            Vector<a> attributes = new Vector<>();
            for (a attribute : offer.c) {
                boolean perFormat = attribute.name().equals("rtpmap") || attribute.name().equals("fmtp");
                String format = attribute.value() == null ? "" : attribute.value().split(" ")[0];
                if (!perFormat || formats.contains(format)) {
                    attributes.add(attribute);
                }
            }
            answer.a(new c(new d(offer.a.a(), offer.a.b(), offer.a.transport(), formats), offer.b, attributes));
        }
        return answer;
    }
}
