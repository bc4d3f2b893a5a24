// Stand-in for the SIP library's incoming call watcher (obfuscated name org.zoolu.b.c.d): own code.
package org.zoolu.b.c;

public class d {
    private static final org.zoolu.b.g.c INVITE = new org.zoolu.b.g.c("INVITE");
    private final org.zoolu.b.g.f stack;
    private final e listener;
    private final org.zoolu.b.g.g handler = this::onInvite;

    /** Takes the stack's out-of-dialog INVITEs from now on, replacing any earlier watcher. */
    public d(org.zoolu.b.g.f stack, e listener) {
        this.stack = stack;
        this.listener = listener;
        stack.a(INVITE, handler);
    }

    /** Stops taking INVITEs. */
    public void a() {
        stack.removeListener(INVITE, handler);
    }

    private void onInvite(org.zoolu.b.g.f provider, org.zoolu.b.f.e invite) {
        f call = new f(provider, invite.r().a(), null, null, null, listener);
        call.receive(invite);
        listener.a(call, invite.q().a());
    }
}
