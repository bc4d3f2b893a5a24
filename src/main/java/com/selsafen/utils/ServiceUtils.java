/*
 * Both methods only send startService intents. A service that is already running gets
 * onStartCommand but not a second onCreate, so repeated prepareForCall calls acquire the proximity
 * lock once.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

import com.selsafen.sip.SipEngine;

/**
 * Starts the app's services: the SIP engine and, for a call, the proximity lock.
 */
public final class ServiceUtils {
    // Holds the proximity wake lock for the call; MainActivity.onCallEnd stops the service.
    public static void prepareForCall(Context context) {
        context.startService(new Intent(context, ProximityService.class));
    }

    // Starts SipEngine, which keeps running if it already is.
    public static void restartService(Context context) {
        context.startService(new Intent(context, SipEngine.class));
    }
}
