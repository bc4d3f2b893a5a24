/*
 * Process-wide static audio state. init must run first, because setupAudio and releaseAudio
 * silently do nothing while audioManager is null. release stops the ringtone, then restores normal
 * mode with the speaker off.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.selsafen.ui2.MainActivity;

/**
 * The ringtone player and the audio mode around calls.
 */
public final class CallMediaManager {
    public static MediaPlayer player = null;
    static AudioManager audioManager = null;

    // Called from MainActivity.onCreate, once MainActivity.appContext is set.
    public static void init() {
        audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void stopRingtone() {
        // The field is cleared before stopping, so a second call finds null and never releases
        // twice. An IllegalStateException from stop is ignored so that release still runs.
        MediaPlayer ringtone = player;
        player = null;
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (IllegalStateException ignored) {
            }
            ringtone.release();
        }
    }

    public static void setupAudio() {
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public static void releaseAudio() {
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    // On exit: the ringtone and the audio mode are freed.
    public static void release() {
        stopRingtone();
        releaseAudio();
    }
}
