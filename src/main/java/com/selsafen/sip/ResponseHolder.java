package com.selsafen.sip;

/**
 * Holder for a pending server response. SipEngine keeps a field of this type.
 */
public final class ResponseHolder {
}
