// Stand-in for the SIP library's in-dialog request factory (obfuscated name org.zoolu.b.f.b): own code.
package org.zoolu.b.f;

import org.zoolu.b.d.c;

public class b {
    /** A request in the dialog: its Call-ID and tags, the next local CSeq, sent to the remote target. */
    public static e a(c dialog, String method) {
        // Adds no Route headers, while an in-dialog request under RFC 3261 carries the dialog's
        // route set.
        return f.request(dialog.stack, method, dialog.target, dialog.remote, dialog.remoteTag, dialog.local,
                dialog.localTag, dialog.callId, dialog.nextCSeq());
    }
}
