/*
 * Subclasses supply start and stop; the static muted flag applies to every stream at once.
 */
package com.selsafen.sip.media;

/**
 * A call's media stream. While muted is set, silence is sent in place of the microphone.
 */
public abstract class MediaControl {
    public static boolean muted = false;

    public abstract void start();

    public abstract void stop();
}
