package com.zaldenex.hydrolinkmobile;

import java.io.ByteArrayOutputStream;

/** Radio telegrams built byte by byte, as the meters send them. */
final class Telegrams {
    static final int BMT = 0x09B4;
    static final int BMP = 0x09B0;
    static final int LUG = 0x32A7;

    private Telegrams() {
    }

    /**
     * L field, C field 0x44, manufacturer, BCD serial, version, device type, bytes 10 to 12,
     * configuration word, then the payload.
     */
    static byte[] build(int manufacturer, long serial, int version, int deviceType, int b10, int b11, int b12,
                        int config, int... payload) {
        byte[] t = new byte[15 + payload.length];
        t[0] = (byte) (t.length - 1);
        t[1] = 0x44;
        t[2] = (byte) manufacturer;
        t[3] = (byte) (manufacturer >> 8);
        for (int i = 4; i < 8; i++) {
            t[i] = (byte) ((serial % 10) | ((serial / 10 % 10) << 4));
            serial /= 100;
        }
        t[8] = (byte) version;
        t[9] = (byte) deviceType;
        t[10] = (byte) b10;
        t[11] = (byte) b11;
        t[12] = (byte) b12;
        t[13] = (byte) config;
        t[14] = (byte) (config >> 8);
        for (int i = 0; i < payload.length; i++) {
            t[15 + i] = (byte) payload[i];
        }
        return t;
    }

    /** Four BCD bytes, least significant first. */
    static int[] bcd(long value) {
        int[] bytes = new int[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (int) ((value % 10) | ((value / 10 % 10) << 4));
            value /= 100;
        }
        return bytes;
    }

    static int[] concat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) length += part.length;
        int[] all = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    /** TX3 water meter (model 0x15), unencrypted, reading in litres (VIF 0x13). */
    static byte[] tx3(long serial, int status, long litres) {
        return build(BMT, serial, 0x15, 0x07, 0, 0, status, 0, concat(new int[]{0x0C, 0x13}, bcd(litres)));
    }

    /** RKN heat-cost allocator (version 0x30: standard device, software 2.6), 38 bytes. */
    static byte[] rkn(long serial, int frame, int... payload) {
        return build(BMP, serial, 0x30, 0x08, 0xB2, frame, 0, 0, concat(payload, new int[23 - payload.length]));
    }

    static byte[] join(byte[]... telegrams) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] t : telegrams) out.write(t, 0, t.length);
        return out.toByteArray();
    }
}
