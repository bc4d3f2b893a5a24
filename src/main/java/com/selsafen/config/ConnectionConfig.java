/*
 * Plain mutable holder with public fields and no logic; strings start empty, both ports start at
 * 5060, the outbound proxy starts off and loaded starts false.
 */
package com.selsafen.config;

/**
 * Account and server settings, filled by AppConfig.loadConfig from the stored preferences.
 */
public final class ConnectionConfig {
    public String username = "";
    public String password = "";
    public String displayName = "";
    public String domain = "";
    public int port = 5060;
    public String proxyHost = "";
    public int proxyPort = 5060;
    public boolean useOutboundProxy = false;
    public String opcode = "";
    public String realm = "";
    public boolean loaded = false;
}
