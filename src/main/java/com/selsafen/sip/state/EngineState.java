package com.selsafen.sip.state;

/**
 * State of the SIP engine. SipEngine keeps a field of this type.
 */
public final class EngineState {
}
