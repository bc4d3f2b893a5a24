package com.selsafen.ui2;

import org.zoolu.b.f.e;

/**
 * Receives the outcome of an opcode request sent by OpcodeMessageHandler.
 */
public interface OpcodeListener {
    // The opcode server answered 200 OK; its headers carry the server settings.
    void onServerResponse(e response);

    // No answer came, after one resend.
    void onConnectionTimeout();

    // The opcode server refused the opcode.
    void onInvalidOpcode();
}
