/*
 * start opens a UDP socket on localPort, creates the recorder and the player, then runs two
 * threads: rtp-send owns the recorder and rtp-receive owns the track, and each releases its device
 * in its own finally block. The volatile running flag is shared between them; either thread ending
 * on an exception clears it, and stop clears it and closes the socket, which unblocks the
 * receiving thread. start requires a non-null codec and a free local port. Otherwise it returns
 * with nothing opened, and stop then only clears the flag.
 */
package com.selsafen.sip.media.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.MediaControl;
import com.selsafen.ui2.AppConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * The call's audio over RTP (UDP): 20 ms frames from the microphone are encoded with the codec and
 * sent from localPort to the remote host and port; received frames are decoded to the speaker.
 * Mic and speaker samples are scaled by AppConfig.micGain and spkGain while their boosters are on.
 */
public final class AudioSession extends MediaControl {
    static final int SAMPLE_RATE = 8000;
    static final int FRAME_SAMPLES = 160;
    /**
     * The fixed 12-byte RTP header; no CSRC list or extension is written, and receive skips
     * exactly these 12 bytes.
     */
    static final int HEADER = 12;

    final String remoteHost;
    final int remotePort;
    final int localPort;
    final Codecs.Codec codec;
    DatagramSocket socket;
    AudioRecord recorder;
    AudioTrack track;
    volatile boolean running = false;

    public AudioSession(Context context, String remoteHost, int remotePort, int localPort,
                        Codecs.Codec codec) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.localPort = localPort;
        this.codec = codec;
    }

    @Override
    public void start() {
        if (codec == null) {
            return;
        }
        try {
            socket = new DatagramSocket(localPort);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // 2560 bytes, which is eight 20 ms frames of 16-bit samples, raised to the device minimum
        // if that is larger.
        int buffer = FRAME_SAMPLES * 2 * 8;
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(buffer, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(buffer, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)),
                AudioTrack.MODE_STREAM);
        running = true;
        recorder.startRecording();
        track.play();
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "rtp-send").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "rtp-receive").start();
    }

    // Reads, encodes and sends one frame every 20 ms, with sequence number and timestamp.
    private void send() {
        short[] samples = new short[FRAME_SAMPLES];
        byte[] packet = new byte[HEADER + FRAME_SAMPLES];
        // A fresh random SSRC identifies each session's outgoing stream.
        int ssrc = new Random().nextInt();
        int sequence = 0;
        long next = System.currentTimeMillis();
        try {
            InetSocketAddress remote = new InetSocketAddress(remoteHost, remotePort);
            while (running) {
                int read = recorder.read(samples, 0, FRAME_SAMPLES);
                for (int n = 0; n < FRAME_SAMPLES; n++) {
                    // Samples past a short read are sent as 0, as are all of them when read is
                    // negative, and every sample while muted. Silence stays 0 after scaling.
                    short sample = n < read && !muted ? samples[n] : 0;
                    if (AppConfig.volBoosterEnabled) {
                        sample = scale(sample, AppConfig.micGain);
                    }
                    packet[HEADER + n] = codec.encode(sample);
                }
                // The first word holds 0x80 (version 2, with no padding, extension, CSRC or
                // marker), then the payload type, then the low 16 bits of sequence, which wraps at
                // 65536.
                writeInt(packet, 0, (0x80 << 24) | (codec.payloadType << 16) | (sequence & 0xFFFF));
                // The timestamp advances 160 per frame, so sequence 3 gives 480. Int overflow
                // wraps it modulo 2^32.
                writeInt(packet, 4, sequence * FRAME_SAMPLES);
                writeInt(packet, 8, ssrc);
                sequence++;
                socket.send(new DatagramPacket(packet, packet.length, remote));
                // Sleeps to an absolute schedule, so a slow iteration shortens the next sleep
                // instead of adding drift. When the loop is behind schedule, the sleep is 0.
                next += 20;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (Exception e) {
            running = false;
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    // Decodes each received RTP payload and plays it (16-bit PCM, little-endian bytes).
    private void receive() {
        byte[] buffer = new byte[1500];
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Everything after the first 12 bytes is payload, one code per sample. A 172-byte
                // datagram gives 160 samples and 320 PCM bytes, and a datagram of 12 bytes or less
                // is skipped.
                int count = packet.getLength() - HEADER;
                if (count <= 0) {
                    continue;
                }
                byte[] pcm = new byte[count * 2];
                for (int n = 0; n < count; n++) {
                    short sample = codec.decode(buffer[HEADER + n]);
                    if (AppConfig.spkBoosterEnabled) {
                        sample = scale(sample, AppConfig.spkGain);
                    }
                    pcm[2 * n] = (byte) sample;
                    pcm[2 * n + 1] = (byte) (sample >> 8);
                }
                track.write(pcm, 0, pcm.length);
            }
        } catch (Exception e) {
            running = false;
        } finally {
            track.stop();
            track.release();
        }
    }

    static short scale(short sample, double gain) {
        // Rounds and clamps in long, so 30000 at gain 1.5 yields 32767 instead of wrapping.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * gain)));
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        for (int n = 0; n < 4; n++) {
            // Big-endian, most significant byte first, as RTP's network byte order requires.
            buffer[offset + n] = (byte) (value >> (24 - 8 * n));
        }
    }

    // Ends both directions: closing the socket ends them, and each frees its audio device.
    @Override
    public void stop() {
        running = false;
        if (socket != null) {
            socket.close();
        }
    }
}
