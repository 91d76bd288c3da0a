/*
 * Parses a received telegram held in a little-endian ByteBuffer: fixed offsets give the length, C
 * field, manufacturer, serial, version, device type and config word, and everything from byte 15
 * is the payload. Both constructors end in validate, which rejects a mismatched length byte,
 * frames under 20 bytes, a C field other than 0x44 and serials that fail to parse. decrypt builds
 * an IV from header bytes, decrypts the payload with a shared AES/CBC cipher and writes it back
 * into the same buffer. Several methods move the buffer position, and readExtendedValue reads from
 * wherever the last of them left it.
 */
package com.zaldenex.telegram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.UnsignedBytes;

public class Telegram {

	/**
	 * One cipher shared by all instances; decrypt reinitializes it with key and IV before each
	 * use.
	 */
	private static Cipher cipher;

	static {
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException ignored) {}
	}

	protected final ByteBuffer buffer;

	/**
	 * Read by BmpTelegram as the source of its decryption key.
	 */
	protected final Optional<String> password;

	static boolean enabled = true;

	protected Telegram(Telegram telegram,
	                   Optional<String> password
	) throws TelegramException {

		Preconditions.checkNotNull(telegram);
		Preconditions.checkNotNull(password);

		// Shares the source's buffer, including its position and byte order, so changes through
		// either telegram show in both.
		this.buffer = telegram.buffer;
		// Keeps the given password if present, otherwise the source's.
		this.password = password.or(telegram.password);

		validate();
	}

	public Telegram(byte[] telegramBytes,
	                Optional<String> password
	) throws TelegramException {

		Preconditions.checkNotNull(telegramBytes);
		Preconditions.checkNotNull(password);

		// Copies the input so later changes to the caller's array do not reach this telegram.
		byte[] data = Arrays.copyOf(telegramBytes, telegramBytes.length);
		this.buffer = ByteBuffer.wrap(data);
		// Multi-byte fields such as the manufacturer code and config word are read low byte first.
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.password = password;

		validate();
	}

	public static boolean isEncryptedTelegram(Telegram telegram) {
		// Checks the telegram's own flag first, then subclass-specific encryption markers.
		if (telegram.isEncrypted()) {
			return true;
		}
		if (telegram instanceof BmpTelegram) {
			if (SecuredTelegram.isBmtTelegram(telegram)) {
				return ((SecuredTelegram) telegram).isBmtEncrypted();
			}
		}
		if (telegram instanceof RknTelegram) {
			return ((RknTelegram) telegram).isFrameStandard();
		}
		return false;
	}

	/**
	 * Checks the telegram.
	 *
	 * @throws TelegramException if the telegram is invalid
	 */
	private void validate() throws TelegramException {

		// Byte 0 counts the bytes after it, so a 20-byte array must hold 19 there.
		if (getLength() + 1 != buffer.capacity()
				|| getExpectedLength() != buffer.capacity()) {
			throw new TelegramException(
					"Wrong buffer: data length is "
							+ buffer.capacity() + " but L Field + 1 is "
							+ (getLength() + 1) + "\n dump: "
							+ TelegramUtils.bytesToHex(buffer.array())
			);
		}

		int headerLength = 10; // Minimal telegram length is 20

		if (buffer.capacity() < headerLength + 10) {
			throw new TelegramException(
					"Telegram is too short: "
							+ buffer.capacity() + "\n dump: "
							+ TelegramUtils.bytesToHex(buffer.array())
			);
		}

		// C Field must be 0x44
		if (getCField() != 0x44) {
			throw new TelegramException(
					"Telegram C Field must be 0x44, was: " + getCField()
			);
		}

		// Just check the serial number for reasonability
		try {
			// Called only for its NumberFormatException; the value is discarded.
			getSerial();
		} catch (NumberFormatException e) {
			throw new TelegramException(String.format("Invalid Serial: 0x%X", getRawSerial()), e);
		}
	}

	public int getLength() {
		return UnsignedBytes.toInt(buffer.get(0));
	}

	protected void setPayload(byte[] payloadData) {
		((Buffer) buffer).position(14 + 1);
		buffer.put(payloadData);
	}

	public int getCField() {
		return UnsignedBytes.toInt(buffer.get(1));
	}

	protected void decrypt(byte[] passwordBytes
	) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

		// 16 bytes for AES-128
		SecretKeySpec secretKey = new SecretKeySpec(passwordBytes, "AES");

		byte[] iv = buildIv();

		// 16 bytes for AES-128
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try {
			// The IV from buildIv is always 6 + 2 + 8 = 16 bytes, the AES block size.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		} catch (InvalidAlgorithmParameterException ignored) {}

		byte[] payloadData = getPayload();

		// With NoPadding the payload length must be a multiple of 16, or IllegalBlockSizeException
		// is thrown; the output keeps the same length.
		payloadData = cipher.doFinal(payloadData);

		setPayload(payloadData);
	}

	// Manufacturer
	public int getManufacturerCode() {
		return TelegramUtils.toUnsigned(buffer.getShort(2));
	}

	public String getManufacturer() {
		int m = getManufacturerCode();
		byte[] mfct = new byte[3];
		// Three 5-bit letters, each plus 64 so that 1 maps to 'A'; code 0x0421 decodes to "AAA".
		mfct[0] = (byte) (((m >> 10) & 0x1F) + 64);
		mfct[1] = (byte) (((m >> 5) & 0x1F) + 64);
		mfct[2] = (byte) ((m & 0x1F) + 64);

		return new String(mfct, Charset.forName("US-ASCII"));
	}

	// Serial number
	public Integer getSerial() {
		if (getManufacturer().equals("BMP")) {
			// Versions below 2.6 store the serial as a plain integer
			double softwareVersion = (getVersion() & 0x1F) / 10d + 1d;
			if (softwareVersion < 2.6) {
				// Raw little-endian int from bytes 4 to 7.
				return buffer.getInt(4);
			}
		}

		((Buffer) buffer).position(4);

		byte[] serialBytes = new byte[4];
		buffer.get(serialBytes);

		// The hex text is read as a decimal number, so any byte with a digit above 9 throws
		// NumberFormatException. Leading zeros are removed because Integer.decode treats a leading
		// 0 as octal; the lookahead keeps a single "0" for an all-zero serial.
		return Integer.decode(
				TelegramUtils.bytesToHexReversed(serialBytes)
						.replaceFirst("^0+(?!$)", "")
		);
	}

	public int getRawSerial() {
		((Buffer) buffer).position(4);

		// The relative read leaves the position at 8.
		return buffer.getInt();
	}

	public int getVersion() {
		// Treats a version byte of 0x31 as 0x30.
		return UnsignedBytes.toInt(buffer.get(8)) == 0x31
				? 0x30
				: UnsignedBytes.toInt(buffer.get(8));
	}

	public int getDeviceType() {
		return UnsignedBytes.toInt(buffer.get(9));
	}

	protected int getExpectedLength() {
		return getLength() + 1;
	}

	public byte[] getBytes() {
		byte[] arr = buffer.array();
		// Copies the backing array, so the result reflects any in-place decryption.
		return Arrays.copyOf(arr, arr.length);
	}

	public boolean isEncrypted() {
		// For BMP 2.7 the telegram counts as encrypted when its payload does not start with "//".
		if (BmpTelegram.isBmp(this) && BmpTelegram.getVersionNumber(this) == 2.7) {
			return BmpTelegram.isUnencrypted(this);
		} else if ((!BmpTelegram.isBmp(this) || !(BmpTelegram.getVersionNumber(this) < 2.9))
				&& (getConfigWord() & 0x0500) == 0x0500) {
			// Reached for non-BMP telegrams or BMP at 2.9 and above when bits 8 and 10 of the
			// config word are both set.
			return true;
		}

		return false;
	}

	protected byte[] getPayload() {
		((Buffer) buffer).position(14 + 1);

		// Everything from byte 15 to the end of the buffer.
		byte[] payloadData = new byte[buffer.remaining()];
		buffer.get(payloadData);

		return payloadData;
	}

	// Initialization vector
	protected byte[] buildIv() {
		// Bytes 2 to 7 (manufacturer and serial), then bytes 8 and 9, then eight copies of byte
		// 11.
		byte[] MBytes = new byte[6];
		((Buffer) buffer).position(2);
		buffer.get(MBytes);

		byte[] MAcc = new byte[2];
		((Buffer) buffer).position(8);
		buffer.get(MAcc);

		byte[] CCAB = new byte[1];
		((Buffer) buffer).position(8 + 3);
		buffer.get(CCAB);

		byte[] IV = new byte[8];
		Arrays.fill(IV, CCAB[0]);

		return Bytes.concat(MBytes, MAcc, IV);
	}

	public short getConfigWord() {
		// Bytes 13 and 14, little-endian.
		return buffer.getShort(13);
	}

	public int readExtendedValue() {
		// Reads at the current position, so the caller must set it first; a leading 0xFB means a
		// second byte follows, so FB 12 yields 0xFB12.
		byte b0 = buffer.get();

		if (b0 == UnsignedBytes.checkedCast(0xFBL)) {
			int b1 = UnsignedBytes.toInt(buffer.get());
			return b1 | 0xFB00;
		} else {
			return UnsignedBytes.toInt(b0);
		}
	}

	public enum MeterType {
		ELECTRICITY_METER(0x02),
		GAS_METER(0x03),
		HEAT_METER(0x04),
		HOT_WATER_METER(0x06),
		WATER_METER(0x07),
		HEAT_COST_ALLOCATOR(0x08),
		HEAT_COOLING_METER(0x0D),
		ROOM_SENSOR(0x1B);

		private Integer code;

		private MeterType(Integer code) {
			this.code = code;
		}

		/**
		 * Filled by the static block below, once all constants exist.
		 */
		private static HashMap<Integer, MeterType> BY_CODE = new HashMap<>();

		public static Optional<MeterType> fromCode(int code) {
			// Absent for any code not listed.
			return Optional.fromNullable(MeterType.BY_CODE.get(code));
		}

		public Integer getCode() {
			return code;
		}

		static {
			for (MeterType meterType : EnumSet.allOf(MeterType.class)) {
				MeterType.BY_CODE.put(meterType.getCode(), meterType);
			}
		}
	}

	public Optional<MeterType> getMeterType() {
		return MeterType.fromCode(getDeviceType());
	}

	private static final EnumMap<MeterType, String>
			meterTypeNames = new EnumMap<>(MeterType.class);

	static {
		meterTypeNames.put(MeterType.ELECTRICITY_METER, "Electicity Meter");
		meterTypeNames.put(MeterType.GAS_METER, "Gas Meter");
		meterTypeNames.put(MeterType.HEAT_METER, "Heat Meter");
		meterTypeNames.put(MeterType.WATER_METER, "Water Meter");
		meterTypeNames.put(MeterType.HOT_WATER_METER, "Hot Water Meter");
		meterTypeNames.put(MeterType.HEAT_COST_ALLOCATOR, "Heat Cost Allocator");
		meterTypeNames.put(MeterType.HEAT_COOLING_METER, "Heat/Cooling Meter");
		meterTypeNames.put(MeterType.ROOM_SENSOR, "Room Sensor");
	}

	public Optional<String> getMeterTypeName() {
		// An unknown type passes null, which EnumMap.get answers with null, so the result is
		// absent.
		return Optional.fromNullable(meterTypeNames.get(getMeterType().orNull()));
	}

	@Override
	public String toString() {
		String s = TelegramUtils.bytesToHex(buffer.array()) + "\n\n";

		s += String.format("Manuf      : %s 0x%04X\n", getManufacturer(), getManufacturerCode());
		s += String.format("Id (serial): %d\n", getSerial());
		s += String.format("Version    : 0x%02X\n", getVersion());
		s += String.format("Device Type: %s 0x%02X\n", getMeterTypeName().or("???"), getDeviceType());
		s += String.format("Conf. Word : 0x%04X\n", getConfigWord());
		s += String.format("OMS encr.  : %s\n", (isEncrypted() ? "true" : "false"));

		return s + "\n";
	}
}
