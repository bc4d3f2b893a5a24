/*
 * Drives one SIP voice call at a time for the engine service. It places outgoing INVITEs with
 * account headers, accepts or rejects incoming calls, and in its overridden callbacks broadcasts
 * numeric status codes, manages the foreground notification and starts or stops audio. The local
 * SDP is rebuilt on the device IP with a random port before each offer or answer, and startMedia
 * narrows it to the codec taken from the remote description. The call field is set by makeCall or
 * by the incoming-call callback, and it must be set before endCall, acceptCall, rejectCall, hold,
 * reinvite or sendDtmf run.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.config.ConnectionConfig;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.CallMediaManager;
import com.selsafen.sip.media.MediaControl;
import com.selsafen.sip.media.audio.AudioSession;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.utils.NetworkUtils;
import com.selsafen.utils.ServiceUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.a.i;
import org.zoolu.b.c.f;
import org.zoolu.b.e.m;
import org.zoolu.c.n;

public final class SipCallHandler extends org.zoolu.b.c.c
        implements org.zoolu.b.c.e {
    /**
     * Static, so the caller of the latest incoming call can be read without a handler instance.
     */
    public static String remoteUser = "";
    static String speakerTag = "Speaker";
    /**
     * The local SDP text; each setupSdp call replaces it wholesale.
     */
    String sdp;
    Handler handler = null;
    MediaControl mediaSession = null;
    protected f call = null;
    ConnectionConfig account = null;
    SipEngine engine = null;
    org.zoolu.b.g.f sipStack = null;
    org.zoolu.b.a.a fromUri = null;
    org.zoolu.b.a.a contactUri = null;
    SharedPreferences prefs = null;
    /**
     * Starts true and makeCall sets it true again; startMedia opens an AudioSession only while it
     * is true and clears it, so only one session opens until it is set again.
     */
    private boolean mediaPending = true;

    public SipCallHandler(SipEngine engine, org.zoolu.b.g.f sipStack) {
        this.engine = engine;
        this.sipStack = sipStack;
        // The account is read once here, so a change to the saved settings takes effect only
        // through a new handler, which startSession creates.
        account = AppConfig.loadConfig(engine.getApplicationContext());
        fromUri = new org.zoolu.b.a.a(account.username + "@" + account.domain);
        contactUri = new org.zoolu.b.a.a(this.sipStack.b(fromUri.b.a()));
        if (!"".equals(account.displayName)) {
            fromUri.a = account.displayName;
        }
        setupSdp(null);
    }

    private void setupSdp(Codecs.Codec format) {
        // sdp is restarted from a new description on the local IP, so media lines from an earlier
        // build do not pile up.
        sdp = new i("-", NetworkUtils.getLocalIpAddress()).toString();
        // Each rebuild draws a new random port, so the offer and the answer of one call can
        // differ; startMedia reads the port back from the final local SDP.
        buildSdp("audio", NetworkUtils.randomPort(), format);
    }

    // Adds the audio media line (all codecs or the given one, plus telephone-event 101) to the SDP.
    private void buildSdp(String type, int audioPort, Codecs.Codec format) {
        i sdpMessage = new i(sdp);
        Vector codecList = new Vector();
        Vector attributes = new Vector();
        if (format == null) {
            // With no codec given, every payload type from Codecs.getCodecs() is offered, in that
            // order.
            for (int codec : Codecs.getCodecs()) {
                codecList.add(String.valueOf(codec));
            }
        } else {
            codecList.add(String.valueOf(format.payloadType));
        }
        // 101 is always appended after the audio codecs; a format with payloadType 8 gives the
        // list 8, 101.
        codecList.add(String.valueOf(101));
        // Produces the attributes "fmtp:101 0-15" and "rtpmap:101 telephone-event/8000".
        attributes.add(new org.zoolu.a.a("fmtp", String.format("%d " +
                "0-15", 101)));
        attributes.add(new org.zoolu.a.a("rtpmap", String.format("%d " +
                        "telephone-event/%d", 101,
                8000)));
        org.zoolu.a.d mediaDescriptor = new org.zoolu.a.d(type,
                audioPort, "RTP/AVP", codecList);
        sdpMessage.a(new org.zoolu.a.c(mediaDescriptor,
                null, attributes));
        // a=sendrecv is added as raw text after serialisation; hold() later rewrites this text to
        // a=sendonly.
        sdp = sdpMessage.toString() + "a=sendrecv\r\n";
    }

    private void startMedia() {
        i remoteSdp = new i(call.b());
        // The local SDP is rebuilt with only the codec that Codecs.fromSdp picks from remoteSdp,
        // then set on the call before localSdp is read back, so the codec and port used for audio
        // come from this rebuilt description.
        setupSdp(Codecs.fromSdp(remoteSdp));
        call.a(sdp);
        i localSdp = new i(call.a());
        Codecs.Codec codec = Codecs.fromSdp(localSdp);
        int localPort = localSdp.a("audio").a.b();
        String remoteHost = new n(remoteSdp.d.toString()).v
                ().v().w();
        int remotePort = 0;
        // If there are several audio media lines the last port wins; with no audio line remotePort
        // stays 0.
        Enumeration en = remoteSdp.g.elements();
        while (en.hasMoreElements()) {
            org.zoolu.a.d md = ((org.zoolu.a.c) en.nextElement()).a;
            if (md.a().equals("audio")) {
                remotePort = md.b();
            }
        }
        if (mediaPending) {
            mediaPending = false;
            mediaSession = new AudioSession(MainActivity.appContext,
                    remoteHost, remotePort, localPort, codec);
            mediaSession.start();
        }
    }

    // Every call end passes here, with or without media, so the next call starts unmuted.
    private void stopMedia() {
        MediaControl.muted = false;
        if (mediaSession != null) {
            mediaSession.stop();
            mediaSession = null;
        }
    }

    public final void endCall() {
        CallMediaManager.stopRingtone();
        engine.broadcastStatus(2002);
        // Needs call to be set by makeCall or by an incoming call; otherwise this throws
        // NullPointerException.
        call.e();
        stopMedia();
        engine.stopForeground(true);

        CallMediaManager.releaseAudio();
    }

    public final void makeCall(String number) {
        // Set again so that startMedia can open audio for this new call.
        mediaPending = true;
        ServiceUtils.prepareForCall(MainActivity.appContext);
        engine.broadcastStatus(2010);
        // requestUri carries number, domain and the account port, while target is only
        // number@domain.
        org.zoolu.b.a.b requestUri = new org.zoolu.b.a.b(number, account.domain, account.port);
        org.zoolu.b.a.a target = new org.zoolu.b.a.a(number + "@" + account.domain);
        // The full offer with every codec goes into the INVITE; startMedia narrows it once a reply
        // arrives.
        setupSdp(null);
        org.zoolu.b.f.e inviteRequest = org.zoolu.b.f.f.a
                (sipStack, requestUri, target, fromUri, contactUri, sdp);
        // The new call replaces any previous one and uses the account credentials, with this
        // handler as its listener.
        call = new f(sipStack, fromUri, account
                .username, account.realm, account.password, this);
        // Only the opcode header takes an account value; mparam, obver and os are fixed.
        m opHeader = new m("opcode", account.opcode);
        m callHeader = new m("mparam", "001:ccxxxx:16");
        m obverHeader = new m("obver", "0");
        m osHeader = new m("os", "android");
        inviteRequest.a(opHeader, false);
        inviteRequest.a(callHeader, false);
        inviteRequest.a(obverHeader, false);
        inviteRequest.a(osHeader, false);
        call.a(inviteRequest);
        // Audio setup follows handing the INVITE to the call.
        CallMediaManager.setupAudio();
    }

    // Call accepted: show the ongoing-call notification and start media.
    @Override
    public final void a(org.zoolu.b.c.a call, String sdp,
                        org.zoolu.b.f.e response) {
        CallMediaManager.stopRingtone();
        engine.broadcastStatus(2008);
        try {
            // Below Android O the legacy builder is used; from O on a notification channel is
            // required, and the else branch creates it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                PendingIntent contentIntent = PendingIntent.getActivity(engine, 0,
                        new Intent(engine, MainActivity.class), 0);
                Notification.Builder builder = new Notification.Builder(engine);
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setOngoing(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setUsesChronometer(true);
                }
                builder.setContentIntent(contentIntent);
                CharSequence appName = engine.getResources().getString(R.string.app_name);
                builder.setTicker(appName);
                builder.setContentText("Call Connected");
                builder.setContentTitle(appName);
                // The same id 12345 is used for the foreground notice and the extra notify, so
                // both refer to one notification.
                engine.startForeground(12345, builder.getNotification());

                engine.notificationManager.notify(12345, builder.getNotification());
            } else {
                engine.notificationManager = (NotificationManager) engine
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                String channelID = engine.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel(channelID, channelID,
                            importance);

                }
                // The channel takes the app name as id, name and description; sound is switched
                // off so the ongoing-call notice makes no sound.
                channel.setDescription(channelID);
                channel.setSound(null, null);
                engine.notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(engine,
                        channelID)
                        .setContentTitle(engine.getString(R.string.app_name))
                        .setContentText("Call Connected")
                        .setTicker(engine.getResources().getText(R.string.app_name
                                ))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setPriority(Notification.PRIORITY_DEFAULT);
                builder.setUsesChronometer(true);
                engine.startForeground(12345, builder.build());
            }
        } catch (Exception e) {
        }
        // Notification errors are swallowed above so that media still starts here, before the
        // superclass callback runs.
        startMedia();
        super.a(call, sdp, response);
    }

    @Override
    public final void a(org.zoolu.b.c.a call, org.zoolu.b.f.e response) {
        CallMediaManager.stopRingtone();
        engine.broadcastStatus(2012);
        // Starts media like the accepted callback but posts no notification.
        startMedia();
        super.a(call, response);
    }

    // Incoming call.
    @Override
    public final void a(f call,
                        org.zoolu.b.a.a caller) {
        engine.broadcastStatus(2011);
        // The caller is stored before call.c() runs, and the call becomes the current one
        // afterwards, so acceptCall or rejectCall act on it.
        remoteUser = caller.b.a();
        call.c();
        this.call = call;
    }

    public final void acceptCall() {
        CallMediaManager.setupAudio();
        // A full local offer is rebuilt and combined with remoteSdp before media starts.
        setupSdp(null);
        i localSdp = new i(sdp);
        i remoteSdp = new i(call.b());
        i answerSdp = org.zoolu.a.e.a(localSdp, remoteSdp);
        // startMedia sets its own narrowed SDP on the call before the combined answer is passed to
        // call.a.
        startMedia();
        call.a(answerSdp.toString());
    }

    // Sends a re-INVITE in the call's dialog with the current local SDP.
    public final void reinvite() {
        org.zoolu.b.d.c dialog = call.c;
        org.zoolu.b.f.e invite = org.zoolu.b.f.b.a(dialog, "INVITE");
        invite.a("application/sdp", call.a());
        dialog.a(invite);
    }

    // Puts the call on hold: the local audio becomes send-only, offered in a re-INVITE.
    public final void hold() {
        // Works on the SDP text only: if a=sendrecv is missing nothing is replaced, but the
        // re-INVITE is still sent.
        call.a(call.a().replace("a=sendrecv", "a=sendonly"));
        reinvite();
    }

    public final void sendDtmf(String code) {
        // Only the first character is sent; an empty code throws StringIndexOutOfBoundsException.
        char dtmfCode = code.charAt(0);
        org.zoolu.b.d.c dialog = call.c;
        org.zoolu.b.f.e info = org.zoolu.b.f.b.a(dialog, "INFO");
        // For "5" the body is "Signal=5", CRLF, "Duration=160".
        info.a("application/dtmf-relay", "Signal=" + dtmfCode + "\r\n" + "Duration=" + 160);
        dialog.a(info);
    }

    @Override
    public final void b(org.zoolu.b.c.a call, String reason,
                        org.zoolu.b.f.e response) {
        CallMediaManager.stopRingtone();
        stopMedia();
        this.engine.broadcastStatus(2007);
        CallMediaManager.releaseAudio();
        // At most one extra status follows the generic one. The checks run in this order, so a
        // reason that contains both Reset and Limit Exceed yields only the Reset status.
        if (reason.contains("Reset")) {
            this.engine.broadcastStatus(2018);
        } else if (reason.contains("Limit Exceed")) {
            this.engine.broadcastStatus(2017);
        } else if (reason.contains("Contact Admin")) {
            this.engine.broadcastStatus(2016);
        }
        this.engine.stopForeground(true);
        super.b(call, reason, response);
    }

    @Override
    public final void b(org.zoolu.b.c.a call,
                        org.zoolu.b.f.e response) {
        engine.broadcastStatus(2009);
        super.b(call, response);
    }

    public final void rejectCall() {
        CallMediaManager.stopRingtone();
        engine.broadcastStatus(2007);
        // Acts on the call stored by the incoming-call callback.
        call.d();
        CallMediaManager.releaseAudio();
    }

    @Override
    public final void c(org.zoolu.b.c.a call,
                        org.zoolu.b.f.e response) {
        CallMediaManager.stopRingtone();
        engine.broadcastStatus(2005);
        // Removes the foreground state that the accepted callback set up.
        engine.stopForeground(true);
        super.c(call, response);
    }

    @Override
    public final void d(org.zoolu.b.c.a call,
                        org.zoolu.b.f.e response) {
        CallMediaManager.stopRingtone();
        engine.broadcastStatus(2003);
        engine.stopForeground(true);
        super.d(call, response);
    }

    public final boolean isInCall() {
        // A null call always means no call in progress.
        return call != null && (call.b(6) || call.b(1) || call.b(2));
    }

    @Override
    public final void e(org.zoolu.b.c.a call,
                        org.zoolu.b.f.e response) {
        engine.broadcastStatus(2004);
        // endCall broadcasts its own code right after this one, and each of the two codes
        // schedules the delayed idle broadcast.
        endCall();
        engine.stopForeground(true);
        super.e(call, response);
    }
}
