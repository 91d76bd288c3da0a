/*
 * Assembles radio telegrams for tests: build lays out a fixed 15-byte header and appends a
 * payload, while bcd and concat assemble the payload from int arrays for the device helpers.
 * encrypt takes a finished frame and replaces only its payload with AES-CBC ciphertext, deriving
 * the IV from header bytes, so it runs after build.
 */
package com.zaldenex.hydrolinkmobile;

import com.zaldenex.telegram.TelegramUtils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
        // The header is 15 bytes, and the L field counts every byte after itself, so a 6-byte
        // payload gives a 21-byte array and t[0] = 20.
        byte[] t = new byte[15 + payload.length];
        t[0] = (byte) (t.length - 1);
        t[1] = 0x44;
        // The manufacturer and configuration words are stored low byte first.
        t[2] = (byte) manufacturer;
        t[3] = (byte) (manufacturer >> 8);
        int[] serialBytes = bcd(serial);
        for (int i = 0; i < 4; i++) {
            t[4 + i] = (byte) serialBytes[i];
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
            // Each byte packs two decimal digits with the lower digit in the low nibble: bcd(1234)
            // gives 0x34, then 0x12, 0, 0. Digits beyond the eighth are dropped without notice.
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
        // The payload is 0x0C, 0x13 and four BCD bytes of the reading, six bytes in all.
        return build(BMT, serial, 0x15, 0x07, 0, 0, status, 0, concat(new int[]{0x0C, 0x13}, bcd(litres)));
    }

    /** RKN heat-cost allocator (version 0x30: standard device, software 2.6), 48 bytes. */
    static byte[] rkn(long serial, int frame, int... payload) {
        // The payload is zero-padded to 33 bytes, giving 15 + 33 = 48 bytes. More than 33 payload
        // values make the padding size negative and the array allocation throws.
        return build(BMP, serial, 0x30, 0x08, 0xB2, frame, 0, 0, concat(payload, new int[33 - payload.length]));
    }

    /** PCB-RCU heat meter (model 0x11): heat energy in kWh, then the meter number. */
    static byte[] pcbRcu(long serial, int status, long kwh) {
        return build(BMT, serial, 0x11, 0x04, 0, 0, status, 0,
                concat(new int[]{0x0C, 0x06}, bcd(kwh), new int[]{0x04, 0x13, 0, 0, 0, 0, 0x0C, 0x04}, bcd(serial), new int[]{0x0C, 0x00}));
    }

    /** AMB room sensor (model 0x10): temperature in hundredths of a degree, humidity in tenths. */
    static byte[] amb(long serial, int status, int temperature, int humidity) {
        // Only the temperature record (bytes 0 to 3) and the humidity record (bytes 29 to 33) are
        // set. Every other byte stays zero.
        int[] payload = new int[34];
        payload[0] = 0x02;
        payload[1] = 0x65;
        payload[2] = temperature & 0xFF;
        payload[3] = (temperature >> 8) & 0xFF;
        payload[29] = 0x02;
        payload[30] = 0xFB;
        payload[32] = humidity & 0xFF;
        payload[33] = (humidity >> 8) & 0xFF;
        return build(BMT, serial, 0x10, 0x1B, 0, 0, status, 0, payload);
    }

    /** The payload after byte 14 (a multiple of 16 bytes) encrypted with AES-128 as OMS does. */
    static byte[] encrypt(byte[] plain, String hexKey) throws Exception {
        byte[] t = plain.clone();
        byte[] iv = new byte[16];
        // The IV is bytes 2 to 7 (manufacturer and serial), then bytes 8 and 9 (version and device
        // type), then eight copies of byte 11.
        System.arraycopy(t, 2, iv, 0, 6);
        System.arraycopy(t, 8, iv, 6, 2);
        Arrays.fill(iv, 8, 16, t[11]);
        byte[] key = TelegramUtils.hexToBytes(hexKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // With NoPadding, a payload whose length is not a multiple of 16 makes doFinal throw. The
        // 15 header bytes stay plain.
        byte[] payload = cipher.doFinal(Arrays.copyOfRange(t, 15, t.length));
        System.arraycopy(payload, 0, t, 15, payload.length);
        return t;
    }

    /** TX3 water meter whose payload is AES-encrypted with the key (configuration word 0x0500). */
    static byte[] tx3Encrypted(long serial, long litres, String hexKey) throws Exception {
        // The payload is 2 + 2 + 4 + 8 = 16 bytes, exactly one AES block. The 0x2F bytes fill it
        // to that length.
        return encrypt(build(BMT, serial, 0x15, 0x07, 0, 0, 0, 0x0500,
                concat(new int[]{0x2F, 0x2F, 0x0C, 0x13}, bcd(litres), new int[]{0x2F, 0x2F, 0x2F, 0x2F, 0x2F, 0x2F, 0x2F, 0x2F})), hexKey);
    }
}
