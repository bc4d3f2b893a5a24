/*
 * Robolectric tests that drive MainActivity through whole calls against OperatorServer. Each test
 * begins with signIn, which boots the server through Host, makes the shadow microphone return a
 * constant 1000 and keeps the latest played frame in heard. The tests then click views and wait
 * with Host.waitFor on broadcast status codes, the server's recorded requests and responses, and
 * played levels. since(from) slices off every status from before a step, so each wait sees only
 * that step's effects, and tearDown waits for leftover SipEngine threads.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dialer.saharavoicetelecom.R;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.CallMediaManager;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.utils.ProximityService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.zoolu.a.i;

import standin.ContactsStandIn;
import standin.OperatorServer;

/** Calls against the operator stand-in, a steady microphone level and the speaker heard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.SentIntents.class)
public class CallTest {
    /**
     * Written by the thread that writes to the track and read by waiting test code, hence
     * volatile. The array is replaced, never changed, so a reader always sees one whole frame.
     */
    static volatile short[] heard = new short[0];
    OperatorServer operator;
    MainActivity main;

    @After
    public void tearDown() throws InterruptedException {
        Host.shutdown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) { // the app's 5-second timers
            // Any thread with a frame from a SipEngine inner class is joined, so no pending timer
            // is still running when the next test boots.
            if (Arrays.toString(thread.getStackTrace()).contains("SipEngine$")) {
                thread.join();
            }
        }
    }

    void signIn() throws Exception {
        operator = Host.boot(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read is filled with 1000 and reported complete, so each sent frame has a
                // constant level that the tests can look for in what is played.
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            short[] pcm = new short[data.length / 2];
            // Decoded as little-endian, matching the byte order that AudioSession.receive writes.
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            heard = pcm;
        });
        main = Host.signIn();
    }

    // Dials; waits for the answer and audio both ways.
    void call(String number) {
        // Both counters are taken before the click, so the wait ignores statuses and packets from
        // earlier calls.
        int from = statuses().size(), sent = operator.rtpPackets.get();
        ((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
        main.findViewById(R.id.phone_dial).performClick();
        // Cleared after the click so that a frame from a previous call cannot satisfy heard(1000).
        heard = new short[0];
        // The call counts as up once status 2008 has arrived, more than five further RTP packets
        // have reached the server, and a frame at the microphone's level has been played.
        Host.waitFor(() -> since(from).contains(2008) && operator.rtpPackets.get() > sent + 5 && heard(1000));
    }

    void end() {
        // The end button is taken as the last sibling of the phno view.
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.phno).getParent();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // The call has ended once no rtp- thread remains and phno is gone from the layout.
        Host.waitFor(() -> !mediaRunning() && main.findViewById(R.id.phno) == null);
    }

    static boolean heard(int level) {
        short[] frame = heard;
        // True only if a frame was played and every sample lies within 60 of level. One PCMU round
        // trip turns 1000 into 988, and one PCMA round trip turns it into 1008, both inside that
        // margin.
        return frame.length > 0 && IntStream.range(0, frame.length).allMatch(n -> Math.abs(frame[n] - level) <= 60);
    }

    static boolean mediaRunning() {
        // Relies on the rtp-send and rtp-receive thread names given by AudioSession.start.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("rtp-"));
    }

    static List<Integer> statuses() {
        // A missing status extra reads as -1. The list only grows during a test, so an earlier
        // size is a valid start for since.
        return shadowOf(Host.app()).getBroadcastIntents().stream().filter(i -> AppConfig.mainAction.equals(i.getAction()))
                .map(i -> i.getIntExtra("status", -1)).collect(Collectors.toList());
    }

    static List<Integer> since(int from) {
        List<Integer> codes = statuses();
        return codes.subList(from, codes.size());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static View find(View root, String text, int by) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, by);
        // Returns the first match and throws IndexOutOfBoundsException when there is none.
        return views.get(0);
    }

    static boolean sent(List<String> messages, String start, String cseq) {
        // Matches by start line and CSeq method, so "SIP/2.0 200" with "BYE" finds the 200 that
        // answers a BYE, not one that answers an INVITE.
        return messages.stream().anyMatch(m -> m.startsWith(start) && OperatorServer.header(m, "CSeq").endsWith(cseq));
    }

    String logged(String number) {
        Cursor row = new CallLogStore(main).openDatabase().rawQuery(
                "select flag, noOfTimes, contactName from contacts_log where contact_id=?", new String[] {number});
        // Gives "flag count name" for the number, such as "1 1" followed by the contact's name
        // after the first outgoing call, or null if no row exists.
        return row.moveToFirst() ? row.getString(0) + " " + row.getString(1) + " " + row.getString(2) : null;
    }

    // A call to a contact is logged, shown with the name, sent with the operator's headers,
    // goes "Trying..." "Ringing" "Connected" with its timer, notification and audio; the empty
    // field then takes the logged number, and calling it again counts it.
    @Test
    public void outgoingCall() throws Exception {
        signIn();
        // The contact is stored without a space, while the number dialed below has one, so the
        // later checks show the number is matched and logged without it.
        ContactsStandIn.add("Alice", "5550100", null);
        int from = statuses().size();
        call("555 0100");
        assertEquals("Connected", Host.status(main));
        // These are checked as the first three codes, so no other status may come between dialing
        // and connecting.
        assertEquals(Arrays.asList(2010, 2009, 2008), since(from).subList(0, 3));
        assertEquals("1 1 Alice", logged("5550100"));
        assertEquals("Alice\n5550100", text(main, R.id.phno));
        String invite = operator.requests.stream().filter(r -> r.startsWith("INVITE sip:5550100@")).findFirst().get();
        // Reads four custom headers from the first INVITE to that number and compares them as one
        // space-joined string.
        assertEquals("3101234 001:ccxxxx:16 0 android", String.join(" ", OperatorServer.header(invite, "opcode"),
                OperatorServer.header(invite, "mparam"), OperatorServer.header(invite, "obver"), OperatorServer.header(invite, "os")));
        Host.show(main);
        // The call timer advances on the main looper, so three idle seconds show 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", text(main, R.id.callTimer));
        Notification ongoing = shadowOf(SipEngine.getInstance()).getLastForegroundNotification();
        assertEquals("Call Connected", ongoing.extras.getString(Notification.EXTRA_TEXT));

        end();
        // With the field empty, the dial button fills in the last logged number instead of placing
        // a call.
        main.findViewById(R.id.phone_dial).performClick();
        assertEquals("5550100", text(main, R.id.dailedNumber));
        call("5550100");
        // The second call to the same number raises the count in its row to 2.
        assertEquals("1 2 Alice", logged("5550100"));
        end();
    }

    // The end button sends BYE, stops media and the proximity lock, brings back the dialer
    // and its balance, and "Ready" five seconds later; the far end's BYE ("Bye") ends a call too.
    // The unknown number's call shows the app's name.
    @Test
    public void endCall() throws Exception {
        signIn();
        call("5550101");
        // A number with no matching contact shows the app's name above it.
        assertEquals("Dialer\n5550101", text(main, R.id.phno));
        int from = statuses().size(), balances = operator.balanceKeys.size();
        // The latest wake lock is the one acquired for this call's proximity service.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        long ended = System.currentTimeMillis();
        end();
        Host.waitFor(() -> sent(operator.requests, "BYE ", "BYE"));
        // Host.stopped records stopped services, and the first entry must be the proximity
        // service.
        assertEquals(ProximityService.class.getName(), Host.stopped.get(0));
        assertFalse(proximity.isHeld());
        // A balance request follows the end of the call, and the dialer shows the server's answer.
        Host.waitFor(() -> operator.balanceKeys.size() > balances && "$ 12.50".equals(text(main, R.id.balance)));
        // These waits bracket the return to Ready: 1000 broadcasts from before 4.9 s are counted
        // out, then a later one must arrive within 7 s of the end.
        Host.waitFor(() -> System.currentTimeMillis() - ended > 4900);
        int early = Collections.frequency(since(from), 1000);
        Host.waitFor(() -> Collections.frequency(since(from), 1000) > early);
        assertTrue(System.currentTimeMillis() - ended < 7000);
        assertEquals("Ready", Host.status(main));

        call("5550101");
        int at = statuses().size();
        // The far end's BYE must bring status 2004, stop media and close the call view, and the
        // app must answer that BYE with 200.
        operator.hangUp();
        Host.waitFor(() -> since(at).contains(2004) && !mediaRunning() && main.findViewById(R.id.phno) == null);
        Host.waitFor(() -> sent(operator.responses, "SIP/2.0 200", "BYE"));
    }

    // Dials a refused number; returns the refusal and reason codes.
    List<Integer> refused(String number) {
        // Waits for Ready first, so a number is not dialed while a previous reconnect is still
        // running.
        Host.waitFor(() -> "Ready".equals(Host.status(main)));
        int from = statuses().size();
        ((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
        main.findViewById(R.id.phone_dial).performClick();
        Host.waitFor(() -> since(from).contains(2007) && main.findViewById(R.id.phno) == null);
        List<Integer> codes = new ArrayList<>(since(from));
        // Keeps only 2007 and the reason codes 2016 to 2018, in arrival order; a limit refusal,
        // for example, yields [2007, 2017].
        codes.retainAll(Arrays.asList(2007, 2016, 2017, 2018));
        return codes;
    }

    static long shown(String message) {
        // Counts shown alert dialogs with exactly this message, which lets a test require that a
        // dialog appears only once.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
    }

    // Refused calls, a branch each: "Refused" alone; "Limit Exceed" shows the limit dialog once;
    // "Reset" reconnects (progress dialog, the opcode sent again with AppConfig.busy, a new
    // REGISTER, then "Ready"), also after a reconnect that timed out;
    // "Contact Admin" shows the dialog whose OK returns to sign-in.
    @Test
    public void refusedCalls() throws Exception {
        signIn();
        assertEquals(Arrays.asList(2007), refused("5550114"));
        assertEquals(Arrays.asList(2007, 2017), refused("5550111"));
        assertEquals(1, shown("Call Limit Exceed!"));
        // With the server silent, the reconnect gets no answer and ends in the timeout toast.
        operator.silent = true;
        assertEquals(Arrays.asList(2007, 2018), refused("5550113"));
        Host.waitFor(() -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
        operator.silent = false;
        // Both counts are taken before the second reset, so one more opcode request and one more
        // REGISTER prove the reconnect ran.
        int opcodes = operator.opcodeRequests.size();
        long registers = operator.requests.stream().filter(r -> r.startsWith("REGISTER")).count();
        assertEquals(Arrays.asList(2007, 2018), refused("5550113"));
        Dialog progress = ShadowDialog.getLatestDialog();
        // While the reconnect runs, a progress dialog is showing and AppConfig.busy is set.
        assertTrue(progress instanceof ProgressDialog && ShadowDialog.getShownDialogs().contains(progress) && AppConfig.busy);
        Host.waitFor(() -> operator.opcodeRequests.size() == opcodes + 1 && !progress.isShowing());
        Host.waitFor(() -> operator.requests.stream().filter(r -> r.startsWith("REGISTER")).count() > registers
                && "Ready".equals(Host.status(main)));
        assertEquals(Arrays.asList(2007, 2016), refused("5550112"));
        assertEquals(1, shown("Please Contact Administrator"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(StartActivity.class);
        // Auto-login must be stored as false; reading with a default of true means a missing key
        // would fail the check.
        assertTrue(main.isFinishing() && !Host.prefs().getBoolean(AppConfig.autoLoginKey, true));
    }

    // Mute sends silence while its button shows muted, and a call ended muted is followed by
    // one that starts unmuted; speaker, bluetooth and the DTMF pad
    // with their icons, a pad key sent as INFO; the booster's settings stored and gains applied.
    @Test
    public void inCallControls() throws Exception {
        signIn();
        call("5550100");
        main.findViewById(R.id.call_mute).performClick();
        assertEquals(R.drawable.muted, icon(main, R.id.call_mute));
        // Muted frames are sent as zeros, so the played level drops to 0.
        Host.waitFor(() -> heard(0));
        end();
        call("5550100");
        // MediaControl.muted is static, so this icon check shows that ending a muted call leaves
        // the next call unmuted.
        assertEquals(R.drawable.mutee, icon(main, R.id.call_mute));
        main.findViewById(R.id.call_mute).performClick();
        Host.waitFor(() -> heard(0));
        main.findViewById(R.id.call_mute).performClick();
        assertEquals(R.drawable.mutee, icon(main, R.id.call_mute));
        Host.waitFor(() -> heard(1000));

        main.findViewById(R.id.call_loud).performClick();
        main.findViewById(R.id.call_bluetooth).performClick();
        AudioManager audio = main.getSystemService(AudioManager.class);
        assertTrue(audio.isSpeakerphoneOn() && audio.isBluetoothScoOn());
        assertEquals(R.drawable.speakerloud, icon(main, R.id.call_loud));
        assertEquals(R.drawable.ic_bluetooth_on, icon(main, R.id.call_bluetooth));
        main.findViewById(R.id.show_dtmf).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());
        assertEquals(R.drawable.keypadiconon, icon(main, R.id.show_dtmf));
        main.findViewById(R.id.num_five).performClick();
        Host.waitFor(() -> operator.dtmf.contains("Signal=5\r\nDuration=160"));

        find(main.getWindow().getDecorView(), "Volume booster", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        Dialog booster = ShadowDialog.getLatestDialog();
        // Both boosters start off, so one click each turns them on.
        booster.findViewById(R.id.checkbox_MicBooster).performClick();
        booster.findViewById(R.id.checkbox_SpkBooster).performClick();
        for (int id : new int[] {R.id.seek_volume, R.id.seek_spk_volume}) {
            SeekBar bar = booster.findViewById(id);
            bar.setProgress(id == R.id.seek_volume ? 250 : 500);
            // setProgress does not fire onStopTrackingTouch, so the test calls it directly, as a
            // finished drag would.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        // The values are stored as strings, which applySettings turns into gains of 1.25 and 1.5.
        assertEquals("true true 250 500", Host.prefs().getBoolean(AppConfig.volBoosterKey, false) + " "
                + Host.prefs().getBoolean(AppConfig.spkBoosterKey, false) + " "
                + Host.prefs().getString(AppConfig.micVolumeKey, null) + " " + Host.prefs().getString(AppConfig.spkVolumeKey, null));
        Host.waitFor(() -> heard(1875)); // 1000 x 1.25 sent, x 1.5 played
        end();
    }

    // Rings the app; one ringing screen opens.
    IncomingCallActivity ring(String number) {
        operator.ring(number);
        IncomingCallActivity screen = Host.await(IncomingCallActivity.class);
        // Exactly one unfinished IncomingCallActivity may exist, so a second screen for the same
        // call fails here.
        assertEquals(1, Host.activities.stream().filter(c -> c.get() instanceof IncomingCallActivity
                && !c.get().isFinishing()).count());
        return screen;
    }

    // The ringing screen opens once with the ringtone; accepted, the call is logged (flag 2),
    // answered 200 OK with SDP and shown on the dialer with the number and timer; rejected, it is
    // declined and the screen closes; cancelled by the caller, the screen closes (2005).
    @Test
    public void incomingCall() throws Exception {
        // Registers a 30-second media entry for the default ringtone URI so that the shadow player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        signIn();
        IncomingCallActivity ringing = ring("5550177");
        assertEquals("Incoming call...", Host.status(main));
        assertTrue(CallMediaManager.player.isPlaying());
        find(ringing.getWindow().getDecorView(), "Accept", View.FIND_VIEWS_WITH_TEXT).performClick();
        Host.waitFor(() -> statuses().contains(2008) && "connected".equalsIgnoreCase(Host.status(main)) && heard(1000));
        // Accepting finishes the ringing screen and leaves CallMediaManager.player null, as
        // stopRingtone does.
        assertTrue(ringing.isFinishing() && CallMediaManager.player == null);
        // Flag 2 marks the call as incoming, which ListCallLogs shows as Incoming; a caller with
        // no contact is logged as Unknown.
        assertEquals("2 1 Unknown", logged("5550177"));
        assertTrue(operator.responses.stream().anyMatch(r -> r.startsWith("SIP/2.0 200") && r.contains("m=audio")));
        assertEquals("5550177", text(main, R.id.dailedNumber));
        assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
        Host.show(main);
        // Two idle seconds of the main looper show 00:02 on the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", text(main, R.id.callTimer));
        main.findViewById(R.id.phone_end).performClick();
        Host.waitFor(() -> sent(operator.requests, "BYE ", "BYE") && !mediaRunning());

        IncomingCallActivity rejected = ring("5550178");
        find(rejected.getWindow().getDecorView(), "Reject", View.FIND_VIEWS_WITH_TEXT).performClick();
        // Rejecting answers the INVITE with 603.
        Host.waitFor(() -> sent(operator.responses, "SIP/2.0 603", "INVITE"));
        assertTrue(rejected.isFinishing());

        IncomingCallActivity cancelled = ring("5550179");
        int from = statuses().size();
        operator.cancel();
        // The caller's cancel must close the screen and broadcast 2005.
        Host.waitFor(() -> cancelled.isFinishing() && since(from).contains(2005));
    }

    // The codec rules: the SDP audio line's first supported format, and G.711 PCMU and PCMA at
    // their reference points, each code's level kept, each level back within a step.
    @Test
    public void codecChoiceAndG711() {
        // 18 is skipped and 8 is chosen, even though 0 follows it; 101 is never reached.
        assertEquals(8, Codecs.fromSdp(new i("v=0\r\nm=audio 4000 RTP/AVP 18 8 0 101\r\n")).payloadType);
        assertNull(Codecs.fromSdp(new i("v=0\r\nm=audio 4000 RTP/AVP 18 101\r\n")));
        assertNull(Codecs.fromSdp(new i("v=0\r\nm=video 4000 RTP/AVP 0\r\n")));
        Codecs.Codec pcmu = new Codecs.Codec(0), pcma = new Codecs.Codec(8);
        // Traced through the code: PCMU 0 gives code 0xFF (-1) and PCMA 0 gives 0xD5 (-43), while
        // the extreme codes decode to plus or minus 32124 for PCMU and plus or minus 32256 for
        // PCMA.
        assertEquals("-1 -43 -32124 32124 -32256 32256", pcmu.encode((short) 0) + " " + pcma.encode((short) 0) + " "
                + pcmu.decode((byte) 0) + " " + pcmu.decode((byte) 0x80) + " " + pcma.decode((byte) 0x2A) + " " + pcma.decode((byte) 0xAA));
        for (Codecs.Codec codec : new Codecs.Codec[] {pcmu, pcma}) {
            for (int code = 0; code < 256; code++) {
                short level = codec.decode((byte) code);
                // Every code's decoded level must encode back to a code with the same level, so
                // each decoded level is represented exactly.
                assertEquals(level, codec.decode(codec.encode(level)));
            }
            for (int level = Short.MIN_VALUE; level <= Short.MAX_VALUE; level++) {
                int back = codec.decode(codec.encode((short) level));
                // The error bound grows with magnitude: at 1000 it is 70, and PCMU's 988 is 12
                // away.
                assertTrue(Math.abs(back - level) <= Math.abs(level) / 16 + 8);
            }
        }
    }
}
