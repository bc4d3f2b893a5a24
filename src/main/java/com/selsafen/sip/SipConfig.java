/*
 * The constructor needs the engine's application context, because it reads the stored account
 * through AppConfig.loadConfig and then builds targetUrl, fromUrl and contactUrl from it. a(h,
 * int) passes each result to SipEngine.broadcastStatus, and the static registered and
 * connectionEnabled flags are shared by every instance.
 */
package com.selsafen.sip;

import com.selsafen.config.ConnectionConfig;
import com.selsafen.ui2.AppConfig;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;
import org.zoolu.b.c.h;
import org.zoolu.b.g.f;

/**
 * The account side of a session: the addresses the register agent uses, and the agent's
 * listener, which turns each registration outcome into a status broadcast.
 */
public final class SipConfig implements org.zoolu.b.c.i {
    public static boolean registered = false;
    public static boolean connectionEnabled = false;
    public f provider;
    public ConnectionConfig config;
    public b targetUrl;
    public a fromUrl;
    public a contactUrl;
    public h registerAgent = null;
    SipEngine engine;

    public SipConfig(SipEngine engine, f stack) {
        this.engine = engine;
        provider = stack;
        config = AppConfig.loadConfig(engine.getApplicationContext());
        targetUrl = new b(config.domain, config.port);
        fromUrl = new a(new b(config.username, config.domain, config.port));
        // An empty stored display name leaves the from address as it was built, with no name set.
        if (!"".equals(config.displayName)) {
            fromUrl.a = config.displayName;
        }
        contactUrl = new a(stack.b(config.username));
    }

    // 200 is registered (1000, "Ready"); 403 a refused account; any other answer or none is 1001.
    @Override
    public void a(h agent, int code) {
        // Recomputed on every result, so a later failure clears an earlier success.
        registered = code == 200;
        if (code == 200) {
            engine.broadcastStatus(1000);
        } else if (code == 403) {
            engine.broadcastStatus(403);
        } else {
            engine.broadcastStatus(1001);
        }
    }
}
