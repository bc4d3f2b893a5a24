/*
 * Picks a G.711 codec from a session description and converts between 16-bit samples and one-byte
 * codes. encode and decode branch on the payload type: 0 selects mu-law and any other value
 * selects A-law.
 */
package com.selsafen.sip.codecs;

import org.zoolu.a.i;

/**
 * The audio codecs offered in SDP: G.711 mu-law (PCMU, payload type 0) and A-law (PCMA, 8).
 */
public final class Codecs {
    private static final int[] PAYLOAD_TYPES = {0, 8};

    public static int[] getCodecs() {
        // A copy is returned so callers cannot change the table that fromSdp matches against.
        return PAYLOAD_TYPES.clone();
    }

    // The first format of the SDP's audio line that is a supported codec, or null.
    public static Codec fromSdp(i sdp) {
        org.zoolu.a.c audio = sdp.a("audio");
        if (audio == null) {
            return null;
        }
        // The description's order decides. For formats 18 8 0 101, 18 is skipped and 8 is
        // returned, even though 0 comes first in PAYLOAD_TYPES.
        for (Object format : audio.a.c()) {
            String name = String.valueOf(format).trim();
            for (int payloadType : PAYLOAD_TYPES) {
                if (name.equals(String.valueOf(payloadType))) {
                    return new Codec(payloadType);
                }
            }
        }
        return null;
    }

    /**
     * One G.711 codec: one byte per 16-bit sample, 8000 samples a second.
     */
    public static final class Codec {
        public final int payloadType;

        public Codec(int payloadType) {
            this.payloadType = payloadType;
        }

        public byte encode(short sample) {
            return payloadType == 0 ? linearToUlaw(sample) : linearToAlaw(sample);
        }

        public short decode(byte code) {
            return payloadType == 0 ? ulawToLinear(code) : alawToLinear(code);
        }

        private static byte linearToUlaw(int sample) {
            // Bit 15 of the sign-extended sample becomes the sign bit. Negating in int keeps
            // -32768 from overflowing.
            int sign = (sample >> 8) & 0x80;
            if (sign != 0) {
                sample = -sample;
            }
            // The sample is clipped to 32635 and biased by 132. The exponent is the highest set
            // bit's position minus 7, and the mantissa is the four bits below that bit. For 0 this
            // gives 132, exponent 0, mantissa 0 and the inverted code 0xFF.
            sample = Math.min(sample, 32635) + 0x84;
            int exponent = 7;
            for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
                exponent--;
            }
            int mantissa = (sample >> (exponent + 3)) & 0x0F;
            return (byte) ~(sign | (exponent << 4) | mantissa);
        }

        private static short ulawToLinear(byte code) {
            int u = ~code & 0xFF;
            // Code 0 inverts to 0xFF: ((15 << 3) + 132) << 7 - 132 = 32124, negated because the
            // sign bit is set.
            int sample = ((((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
            return (short) ((u & 0x80) != 0 ? -sample : sample);
        }

        private static byte linearToAlaw(int sample) {
            // Works on 13 bits. Negatives are mirrored with -v-1 and marked by mask 0x55, so -1
            // and 0 share magnitude 0.
            int value = sample >> 3;
            int mask = 0xD5;
            if (value < 0) {
                mask = 0x55;
                value = -value - 1;
            }
            int segment = 0;
            // The segment is the smallest s with value <= (32 << s) - 1. For example, 125 lands in
            // segment 2 with mantissa (125 >> 2) & 15 = 15.
            while (segment < 8 && value > (0x20 << segment) - 1) {
                segment++;
            }
            if (segment == 8) {
                return (byte) (0x7F ^ mask);
            }
            int mantissa = (segment < 2 ? value >> 1 : value >> segment) & 0x0F;
            return (byte) (((segment << 4) | mantissa) ^ mask);
        }

        private static short alawToLinear(byte code) {
            int a = (code & 0xFF) ^ 0x55;
            int segment = (a & 0x70) >> 4;
            // Adds half a step (8 in segment 0, or 264 with the leading one). For 0xAA, segment 7
            // and mantissa 15 give 504 << 6 = 32256, which is positive because the flipped bit 7
            // is set.
            int value = ((a & 0x0F) << 4) + (segment == 0 ? 8 : 0x108);
            if (segment > 1) {
                value <<= segment - 1;
            }
            return (short) ((a & 0x80) != 0 ? value : -value);
        }
    }
}
