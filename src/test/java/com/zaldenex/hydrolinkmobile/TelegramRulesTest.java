/*
 * Pins the decoding rules of TelegramFactory, one test per area: header validation, class choice
 * by manufacturer and model, AES and allocator passwords, BMP versions and status masks, RKN and
 * RKP frames, TelegramUtils formatting, and optional heat and ULC fields. Telegrams are built from
 * int arrays by the Telegrams helpers, and bmt, bmp, heat and ulc add the header choices each
 * family needs. Every parse goes through parse(), which turns a null password into an absent
 * Optional. failure() turns the thrown exception into "SimpleName: message", so messages can be
 * compared as exact text.
 */
package com.zaldenex.hydrolinkmobile;

import com.google.common.base.Optional;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.HydrosonisTelegram;
import com.zaldenex.telegram.HydrosonisUlcTelegram;
import com.zaldenex.telegram.PasswordException;
import com.zaldenex.telegram.PcbRcuTelegram;
import com.zaldenex.telegram.RknTelegram;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;
import com.zaldenex.telegram.TelegramException;
import com.zaldenex.telegram.TelegramFactory;
import com.zaldenex.telegram.TelegramUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The decoding rules of com.zaldenex.telegram, grouped by family. */
@RunWith(RobolectricTestRunner.class)
public class TelegramRulesTest {

    private static final String KEY = MeterScreensTest.KEY;

    private static Telegram parse(byte[] bytes, String password) throws Exception {
        return TelegramFactory.parse(bytes, Optional.fromNullable(password));
    }

    private static String failure(byte[] bytes, String password) {
        // The AssertionError is thrown outside the try, and catching Exception would not catch it
        // anyway, so a telegram that parses always fails the test.
        try {
            parse(bytes, password);
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        throw new AssertionError("parsed");
    }

    /**
     * This path uses TelegramFactory.create instead of parse. It is used where only header fields
     * such as the serial, the version or the status mask are read.
     */
    private static Telegram general(byte[] bytes) throws Exception {
        return TelegramFactory.create(bytes, Optional.<String>absent());
    }

    private static String kind(byte[] bytes) throws Exception {
        return parse(bytes, null).getClass().getSimpleName();
    }

    @Test
    public void validationRejectsLengthCFieldAndSerial() throws Exception {
        byte[] good = Telegrams.tx3(12345678, 0, 1);
        assertEquals(Integer.valueOf(12345678), general(good).getSerial());
        byte[] length = good.clone();
        // Changing the first byte, the L field, makes it disagree with the buffer size. The TXH
        // case below shows the L field is the total length minus one.
        length[0]++;
        assertTrue(failure(length, null).startsWith("TelegramException: Wrong buffer"));
        // The header takes 15 bytes, so this build with a 4-byte payload is 19 bytes long, and
        // that is the length the message reports.
        assertTrue(failure(Telegrams.build(Telegrams.BMT, 1, 0x15, 7, 0, 0, 0, 0, 1, 2, 3, 4), null)
                .startsWith("TelegramException: Telegram is too short: 19"));
        byte[] cField = good.clone();
        cField[1] = 0x46;
        // 0x46 is 70 in decimal, which is how the message reports it.
        assertEquals("TelegramException: Telegram C Field must be 0x44, was: 70", failure(cField, null));
        byte[] serial = good.clone();
        // 0x1A has a low nibble that is not a decimal digit, and parse rejects the serial built
        // from it.
        serial[4] = 0x1A;
        assertTrue(failure(serial, null).startsWith("TelegramException: Invalid Serial"));
    }

    private static byte[] bmt(int model, int deviceType, int length) {
        // The total length is given, so the payload gets length - 15 bytes: bmt(0x02, 7, 22)
        // carries 7 bytes, starting with 0x0C.
        int[] payload = new int[length - 15];
        payload[0] = 0x0C;
        return Telegrams.build(Telegrams.BMT, 1, model, deviceType, 0, 0, 0, 0, payload);
    }

    @Test
    public void classFollowsManufacturerAndModel() throws Exception {
        assertEquals("Tx1Telegram", kind(bmt(0x02, 7, 22)));
        assertEquals("Tx11Telegram", kind(bmt(0x05, 7, 22)));
        assertEquals("Tx11OmsTelegram", kind(bmt(0x13, 7, 22)));
        assertEquals("TxeTelegram", kind(bmt(0x09, 4, 22)));
        assertEquals("TxeOmsTelegram", kind(bmt(0x14, 4, 22)));
        // a TXE OMS body with an unknown extension byte does not parse
        assertTrue(failure(Telegrams.build(Telegrams.BMT, 1, 0x14, 4, 0, 0, 0, 0, 0x0C, 0x85, 0, 0, 0, 0, 0), null)
                .startsWith("TelegramException: Invalid telegram"));
        // A 36-byte buffer has an L field of 35, the TXH minimum. The 22-byte case below has an L
        // field of 21 and fails.
        assertEquals("TxhTelegram", kind(bmt(0x04, 4, 36)));
        assertEquals("PcbRcuTelegram", kind(Telegrams.pcbRcu(1, 0, 1)));
        assertEquals("AmbTelegram", kind(Telegrams.amb(1, 0, 0, 0)));
        assertEquals("Tx3Telegram", kind(Telegrams.tx3(1, 0, 1)));
        // unknown models and manufacturers stay general telegrams
        assertEquals("Telegram", kind(bmt(0x7F, 7, 22)));
        // The manufacturer 0x1234 is not recognised, so the result is a plain Telegram.
        assertEquals("Telegram", kind(Telegrams.build(0x1234, 1, 1, 7, 0, 0, 0, 0, new int[6])));
        assertEquals("HydrosonisUlcTelegram", kind(ulc(true, false)));
        // a TXH heat meter needs 35 bytes
        assertEquals("TelegramException: Wrong buffer: data length must be al least 35 but L Field is 21",
                failure(bmt(0x04, 4, 22), null).replaceAll("\n[\\s\\S]*", ""));
    }

    @Test
    public void aesDecryptionNeedsTheRightKey() throws Exception {
        byte[] encrypted = Telegrams.tx3Encrypted(55555555, 4321, KEY);
        SecuredTelegram meter = (SecuredTelegram) parse(encrypted, KEY);
        // With the right key, the value 4321 given to tx3Encrypted comes back as text.
        assertEquals("4321", meter.getValue());
        assertTrue(meter.isEncrypted());
        // the messages never carry the key
        assertEquals("PasswordException: Bad password", failure(encrypted, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
        assertEquals("PasswordException: Missing password for an encrypted telegram", failure(encrypted, null));
        // The size suffix separates a four-character password ("2" here, "1" for BMP below) from a
        // three-character one ("?" in both).
        assertEquals("PasswordException: Bad password (wrong size2)", failure(encrypted, "ABCD"));
        assertEquals("PasswordException: Bad password (wrong size?)", failure(encrypted, "XYZ"));
        // an encrypted BMP telegram of software 2.9
        byte[] bmp = bmp(0x33, 0, 0, 0, 0x0500, 47);
        // A 32-character key that decrypts the AES telegram above is still a bad password for this
        // BMP frame.
        assertEquals("PasswordException: Bad password", failure(bmp, KEY));
        assertEquals("PasswordException: Bad password (wrong size1)", failure(bmp, "ABCD"));
        assertEquals("PasswordException: Bad password (wrong size?)", failure(bmp, "XYZ"));
    }

    private static byte[] bmp(int version, int b10, int b11, int b13, int config, int length) {
        int[] payload = new int[length - 15];
        // The config high byte and b13 share one header field: config 0x0500 with b13 0x15 becomes
        // 0x0515. The device type is always 8.
        return Telegrams.build(Telegrams.BMP, 1, version, 8, b10, b11, 0, (config & 0xFF00) | b13, payload);
    }

    @Test
    public void bmpVersionsChooseTheFamilyAndTheStatusMask() throws Exception {
        // Version byte 0x2A reads as software 2.0.
        assertEquals(2.0, BmpTelegram.getVersionNumber(parse(bmp(0x2A, 0, 19, 0, 0, 30), null)), 1e-9);
        assertEquals("RkpTelegram", kind(bmp(0x2A, 0, 19, 0, 0, 30)));
        assertEquals("EncryptedTelegram", kind(bmp(0x2E, 0, 22, 0, 0, 36)));
        assertEquals("RknTelegram", kind(bmp(0x30, 0xB2, 0x11, 0, 0, 48)));
        assertEquals("Type8Telegram", kind(bmp(0x33, 0, 0, 0, 0x2000, 48)));
        // software 3.0 counts as 2.9, and a version byte of 0x31 reads as 0x30
        assertEquals(2.9, BmpTelegram.getVersionNumber(parse(bmp(0x34, 0, 0, 0, 0, 48), null)), 1e-9);
        // getVersion reports 0x30 for a version byte of 0x31.
        assertEquals(0x30, general(bmp(0x31, 0xB2, 0x11, 0, 0, 48)).getVersion());

        assertEquals(0x33, BmpTelegram.getStatusMask(general(bmp(0x2A, 0, 0x33, 0, 0, 30))));
        // For version 0x30 the mask depends on b10. With 0xB2 and b11 0x31 it is 0x11; with 0x00
        // and b13 0x35 it is 0x15.
        assertEquals(0x11, BmpTelegram.getStatusMask(general(bmp(0x30, 0xB2, 0x31, 0x15, 0, 48))));
        assertEquals(0x15, BmpTelegram.getStatusMask(general(bmp(0x30, 0x00, 0x11, 0x35, 0, 20))));
        assertEquals(1, BmpTelegram.getStatusMask(general(bmp(0x33, 0, 0, 0, 0, 20))));
        // For version 0x33, a config high byte of 0x20 turns the mask from 1 into 0.
        assertEquals(0, BmpTelegram.getStatusMask(general(bmp(0x33, 0, 0, 0, 0x2000, 20))));
    }

    @Test
    public void rknAndRkpFramesCarryTheirValues() throws Exception {
        BmpTelegram rkn1 = (BmpTelegram) parse(Telegrams.rkn(1, 0x11, 0, 0, 0, 0, 0, 50, 0, 0, 0, 120, 0), null);
        assertEquals("RKN1", rkn1.getFrameName());
        assertEquals(12.0, rkn1.getCValue().get(), 0);
        // The raw values 50 and 120 come out as U 5.0 and C 12.0, and an RKN1 frame (id 0x11) has
        // no UCn.
        assertEquals(5.0, rkn1.getUValue().get(), 0);
        assertFalse(rkn1.getUCn().isPresent());
        RknTelegram rkn3 = (RknTelegram) parse(Telegrams.rkn(1, 0x13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 0), null);
        assertEquals("RKN3", rkn3.getFrameName());
        // In an RKN3 frame (id 0x13) the raw 70 comes out as UCn 7.0.
        assertEquals(7.0, rkn3.getUCn().get(), 0);
        assertTrue(rkn3.isFrameStandard());
        // Frame id 0x31 still parses but is not standard, while 0x10 is rejected as unknown.
        assertFalse(((RknTelegram) parse(Telegrams.rkn(1, 0x31), null)).isFrameStandard());
        assertEquals("TelegramException: Frame identifier not correct: unknown", failure(Telegrams.rkn(1, 0x10), null));
        // An RKN frame needs at least 38 bytes, and this one has 30.
        assertEquals("TelegramException: Telegram too short (at least 38), was: 30", failure(bmp(0x30, 0xB2, 0x11, 0, 0, 30), null));

        // with the allocator number the payload is unscrambled
        byte[] frame = Telegrams.rkn(12345678, 0x11, 0, 0, 0, 0, 0, 50, 0, 0, 0, 120, 0);
        RknTelegram plain = (RknTelegram) parse(frame, null);
        // The expected payload applies unscramble by hand with the device id, the number 1234 as a
        // short and the raw serial. The parse with "1234" must equal it, and it must differ from
        // the plain payload.
        byte[] expected = plain.unscramble(plain.getPayloadBytes(), (byte) plain.getDeviceId2(), (short) 1234, plain.getRawSerial());
        assertArrayEquals(expected, ((RknTelegram) parse(frame, "1234")).getPayloadBytes());
        assertFalse(Arrays.equals(expected, plain.getPayloadBytes()));

        BmpTelegram rkp1 = (BmpTelegram) parse(bmp(0x2A, 0, 19, 0, 0, 30), null);
        assertEquals("RKP1", rkp1.getFrameName());
        // RKP1 (b11 19) has UCn and no U, while b11 22 gives RKR1.
        assertTrue(rkp1.getUCn().isPresent());
        assertFalse(rkp1.getUValue().isPresent());
        assertEquals("RKR1", ((BmpTelegram) parse(bmp(0x2A, 0, 22, 0, 0, 30), null)).getFrameName());
        // an encrypted-family RKR1 frame keeps U after the status word and six bytes, as RKP does
        int[] rkr1 = new int[21];
        rkr1[0] = 0x12;
        rkr1[7] = 230;
        // The payload has 21 bytes, so the frame is 36 bytes long. Its first byte 0x12 and the
        // byte 230 at index 7 give U 23.0.
        assertEquals(23.0, ((BmpTelegram) parse(Telegrams.build(Telegrams.BMP, 1, 0x2E, 8, 0, 22, 0, 0x0900, rkr1), null))
                .getUValue().get(), 0);
        assertEquals("TelegramException: Frame identifier not correct: unknown", failure(bmp(0x2A, 0, 20, 0, 0, 30), null));
        // Version 0x4A fails with an OMS device-ID message, even though the b11 is the same one
        // that gives RKP1 under 0x2A.
        assertEquals("TelegramException: Device ID not standard: OMS", failure(bmp(0x4A, 0, 19, 0, 0, 30), null));
    }

    @Test
    public void utilsDecodeBcdHexAndUnits() {
        // decodeBcd reads the least significant byte first: 0x34, 0x12 gives 1234.
        assertEquals(1234, TelegramUtils.decodeBcd(new byte[]{0x34, 0x12}, 0, 2));
        assertEquals("0AFF", TelegramUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        // The reversed form also prints in lower case, unlike bytesToHex.
        assertEquals("ff0a", TelegramUtils.bytesToHexReversed(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x12}, TelegramUtils.hexToBytes("AB12"));
        // 2500 decalitres print as 25.0. A unit from the wrong family or a non-numeric reading
        // gives "--".
        assertEquals("25.0", TelegramUtils.scaleVolume("2500", TelegramUtils.Unit.DECALITRES));
        assertEquals("--", TelegramUtils.scaleVolume("2500", TelegramUtils.Unit.KWH));
        assertEquals("--", TelegramUtils.scaleVolume("x", TelegramUtils.Unit.LITRES));
        // 12 in DECAKWH prints as 120.0Kwh, and a volume unit gives "--".
        assertEquals("120.0Kwh", TelegramUtils.formatEnergy("12", TelegramUtils.Unit.DECAKWH));
        assertEquals("--", TelegramUtils.formatEnergy("12", TelegramUtils.Unit.LITRES));
        // The scaled form converts to MJ: 500 kJ is 0.5, 12 DECAMJ is 120.0 and 12 HECTO_MJ is
        // 1200.0.
        assertEquals("0.5MJ", TelegramUtils.formatEnergyScaled("500", TelegramUtils.Unit.KILOJ));
        assertEquals("120.0MJ", TelegramUtils.formatEnergyScaled("12", TelegramUtils.Unit.DECAMJ));
        assertEquals("1200.0MJ", TelegramUtils.formatEnergyScaled("12", TelegramUtils.Unit.HECTO_MJ));
        assertEquals("kcal", TelegramUtils.getUnitLabel(16485747));
        assertEquals("--", TelegramUtils.getUnitLabel(0x7F));
        assertEquals("L", TelegramUtils.formatCode(Optional.of(0x13)));
        assertEquals("--", TelegramUtils.formatCode(Optional.<Integer>absent()));
    }

    /** A PCB heat meter's telegram: heat energy, the meter number, then the optional blocks. */
    private static byte[] heat(int model, int... tail) {
        // The payload is 0x0C 0x06 with BCD 1234 for heat energy, then 0x04 0x13 with four zero
        // bytes, then 0x0C 0x04 with BCD 1 for the meter number, then the optional tail blocks.
        return Telegrams.build(Telegrams.BMT, 1, model, 4, 0, 0, 0, 0, Telegrams.concat(new int[]{0x0C, 0x06},
                Telegrams.bcd(1234), new int[]{0x04, 0x13, 0, 0, 0, 0, 0x0C, 0x04}, Telegrams.bcd(1), tail));
    }

    @Test
    public void heatMetersEndingEarlyHaveNoOptionalReadings() throws Exception {
        // A cooling block uses the same 0x0C 0x06 header as heat energy and holds BCD 5.
        int[] cool = Telegrams.concat(new int[]{0x0C, 0x06}, Telegrams.bcd(5));
        // Models 0x11 and 0x0B are each tried without blocks and with extra blocks. In every case
        // both C1 and C2 volumes print as "-- --".
        for (byte[] bytes : new byte[][]{heat(0x11), heat(0x11, cool), heat(0x0B),
                heat(0x0B, Telegrams.concat(cool, new int[]{0x0C, 0x06}, Telegrams.bcd(6)))}) {
            Telegram meter = parse(bytes, null);
            assertTrue(meter.toString().contains("C1 Volume  : -- --\nC2 Volume  : -- --"));
        }
        PcbRcuTelegram pcb = (PcbRcuTelegram) parse(heat(0x11), null);
        assertFalse(pcb.getCoolEnergyValue().isPresent());
        assertEquals("5", ((PcbRcuTelegram) parse(heat(0x11, cool), null)).getCoolEnergyValue().get());
        // A Hydrosonis frame that ends after the meter number has no volume 1 reading.
        assertFalse(((HydrosonisTelegram) parse(heat(0x0B), null)).getVolume1Value().isPresent());
    }

    /** A ULC heat meter: energy in MJ, volume, errors, and in the long frame the cooling energy. */
    private static byte[] ulc(boolean slashes, boolean longFrame) {
        // Without the leading 0x2F 0x2F pair, every field moves two bytes forward. For a short
        // frame the payload shrinks from 45 bytes (60 - 15) to 43, and the error bytes move from
        // index 41 to 39.
        int offset = slashes ? 0 : -2;
        int[] payload = new int[(longFrame ? 68 : 60) + offset - 15];
        if (slashes) {
            payload[0] = 0x2F;
            payload[1] = 0x2F;
        }
        payload[offset + 3] = 0x0E;
        // Energy is the BCD 12345678 at offset + 4, and volume is the BCD 4321 at offset + 10.
        System.arraycopy(Telegrams.bcd(12345678), 0, payload, offset + 4, 4);
        System.arraycopy(Telegrams.bcd(4321), 0, payload, offset + 10, 4);
        int errors = offset + (longFrame ? 48 : 41);
        // The error bytes 0xA0, 0x00, 0x01 are what getErrors prints as "A00001" before the list
        // of error texts.
        payload[errors] = 0xA0;
        payload[errors + 2] = 0x01;
        if (longFrame) {
            // Only the long frame carries cooling energy (BCD 777 at offset + 43) and ends with a
            // 0x2F 0x2F pair.
            System.arraycopy(Telegrams.bcd(777), 0, payload, offset + 43, 4);
            payload[payload.length - 1] = 0x2F;
            payload[payload.length - 2] = 0x2F;
        }
        return Telegrams.build(Telegrams.LUG, 1, 1, 4, 0, 0, 0, 0x2000, payload);
    }

    @Test
    public void ulcFieldsFollowTheFrame() throws Exception {
        Robolectric.buildActivity(MainActivity_.class).setup();
        for (boolean slashes : new boolean[]{true, false}) {
            // Both layouts, with and without the slashes, must give the same field values.
            HydrosonisUlcTelegram shortFrame = (HydrosonisUlcTelegram) parse(ulc(slashes, false), null);
            assertEquals(12345678, shortFrame.getEnergy());
            assertEquals("MJ", shortFrame.getEnergyUnit());
            assertEquals(4321, shortFrame.getVolume());
            // The short frame has no cooling energy, so it prints as "--". The long frame below
            // prints it as "777 Kwh".
            assertEquals("--", shortFrame.getCoolingEnergy());
            assertEquals("A00001\nIncorrect flow sensor installation;Negative flow;Error F0", shortFrame.getErrors());

            HydrosonisUlcTelegram longFrame = (HydrosonisUlcTelegram) parse(ulc(slashes, true), null);
            assertEquals("777 Kwh", longFrame.getCoolingEnergy());
            assertEquals("A00001\nIncorrect flow sensor installation;Negative flow;Error F0", longFrame.getErrors());
        }
    }
}
