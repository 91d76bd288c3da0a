/*
 * Wraps a Telegram whose manufacturer decodes as BMP, shares its buffer, and checks the password
 * on construction: for encrypted telegrams of software version 2.7 or of 2.9 and above it decodes
 * a hex key, decrypts the payload in place with AES, and accepts the result only if the payload
 * then starts with "//". Static helpers derive the software version and a status mask from the
 * version byte, CI byte and config word. The value getters return absent here, and the first*
 * helpers scan a list for the first telegram that supplies a value. toString extends the base dump
 * with device id, software version, frame and values.
 */
package com.zaldenex.telegram;

import java.security.GeneralSecurityException;
import java.util.List;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.UnsignedBytes;

public class BmpTelegram extends Telegram {

	protected BmpTelegram(Telegram source,
	                      Optional<String> password
	) throws PasswordException, TelegramException {
		// The buffer is shared with source, so decryption below also changes the source telegram's
		// bytes.
		super(source, password);

		// The check reads this.password, which falls back to the source telegram's password when
		// the argument is absent.
		checkPassword(password);
	}

	public static boolean isUnencrypted(Telegram telegram) {
		// True unless bytes 15 and 16 are both '/'.
		return (telegram.buffer.get(15) != '/') || (telegram.buffer.get(16) != '/');
	}

	private void checkPassword(Optional<String> password) throws PasswordException, TelegramException {
		if (!getManufacturer().equals("BMP")) {
			throw new TelegramException("Not a BMP telegram");
		}

		// Only encrypted telegrams of version 2.7 or 2.9 and above need a password
		final double SW = getSoftwareVersion();

		// Parses as (SW < 2.9 and SW != 2.7) or not encrypted, so the check runs only for
		// encrypted telegrams of version 2.7 or of 2.9 and above.
		final boolean noSignatureCheckNecessary = SW < 2.9
				&& SW != 2.7
				|| !isEncrypted();

		if (noSignatureCheckNecessary) {
			return;
		}

		if (!this.password.isPresent()) {
			throw new PasswordException("Missing password for an encrypted telegram");
		}

		byte[] passwordBytes;

		try {
			// Expects hex text; 32 hex digits give the 16-byte AES-128 key required below, and any
			// decoding error becomes a PasswordException.
			passwordBytes = BaseEncoding.base16().decode(this.password.get());
		} catch (Exception e) {
			throw new PasswordException("Bad password (wrong size?)");
		}

		if (passwordBytes.length != 16) {
			throw new PasswordException("Bad password (wrong size1)");
		}

		try {
			// A GeneralSecurityException, such as a payload length that is not a multiple of 16,
			// is reported as a TelegramException.
			decrypt(passwordBytes);
		} catch (GeneralSecurityException e) {
			throw new TelegramException("Probable wrong encoded area size", e);
		}

		// A correctly decrypted payload starts with "//"
		if (buffer.get(15) != '/' || buffer.get(16) != '/') {
			// The payload is already overwritten by now, so a wrong key leaves garbled bytes in
			// the shared buffer.
			throw new PasswordException("Bad password");
		}
	}

	// Frame Number
	@Deprecated
	public int getFrameNumber() {
		return 0;
	}

	// Frame Name
	public String getFrameName() {
		return "unknown";
	}

	public int getDeviceId() {
		// Bits 5 to 7 of the version byte; for 0x34, (0x34 >> 5) & 7 = 1, named "STD".
		return (getVersion() >> 5) & 0x07;
	}

	public String getDeviceIdName() {
		int deviceId = getDeviceId();
		String name;
		switch (deviceId) {
			case 1:
				name = "STD";
				break;
			case 2:
				name = "OMS";
				break;
			case 3:
				name = "Opto";
				break;
			case 4:
			case 5:
			case 6:
				name = "Res.";
				break;
			case 7:
				name = "Dev.";
				break;
			default:
				name = "unknown (" + deviceId + ")";
		}
		return name;
	}

	public int getSoftwareCode() {
		// The low five bits of the version byte, so 0 to 31.
		return getVersion() & 0x1F;
	}

	public double getSoftwareVersion() {
		// Divides the code by ten and adds one: code 16 gives 2.6, and code 20 gives 3.0, which
		// becomes 2.9.
		double sw = 1 + getSoftwareCode() / 10d;
		if (sw == 3) {
			// 3.0 is reported as 2.9
			sw = 2.9;
		}
		return sw;
	}

	/**
	 * Byte 10, the CI field.
	 */
	public int getCiField() {
		return UnsignedBytes.toInt(buffer.get(10));
	}

	public static double getVersionNumber(Telegram telegram) {
		// Same formula as getSoftwareVersion, usable on a plain Telegram.
		double SW = 1 + (telegram.getVersion() & 0x1F) / 10d;

		if (SW == 3) {
			// 3.0 is reported as 2.9
			SW = 2.9;
		}

		return SW;
	}

	public static final int getStatusMask(Telegram t) {
		// Throws IllegalStateException when the manufacturer is not BMP.
		Preconditions.checkState(BmpTelegram.isBmp(t));

		double sw = BmpTelegram.getVersionNumber(t);
		int status = 0;

		// Below 2.6 the status is byte 11 unchanged.
		if (sw < 2.6) {
			status = UnsignedBytes.toInt(t.buffer.get(11));

		} else if (sw >= 2.6 && sw < 2.9) {
			// From 2.6 up to 2.9 the byte comes from position 11 when the CI byte is 0xB2 and from
			// 13 otherwise, with bit 5 cleared by 0xDF, so 0x25 becomes 0x05.
			status = UnsignedBytes.toInt(t.buffer.get(10)) == 0xB2
					? UnsignedBytes.toInt(t.buffer.get(11)) & 0xDF
					: UnsignedBytes.toInt(t.buffer.get(13)) & 0xDF;

		} else if (sw >= 2.9) {
			// From 2.9 on the status is 1 when bit 13 of the config word is clear, else 0.
			if ((t.getConfigWord() & 0x2000) != 0x2000) {
				status = 1;
			}
		}

		return status;
	}

	public static final boolean isBmp(Telegram t) {
		return t.getManufacturer().equals("BMP");
	}

	/**
	 * Only these two subclasses supply a status. All other types return Optional.absent().
	 */
	public Optional<Integer> getStatus() {
		return (this instanceof Type8Telegram)
				? ((Type8Telegram) this).getStatus()
				: ((this instanceof RknTelegram)
				? ((RknTelegram) this).getStatus()
				: Optional.<Integer>absent());
	}

	public Optional<Double> getCValue() {
		return Optional.absent();
	}

	public Optional<Double> getUValue() {
		return Optional.absent();
	}

	// UCn
	public Optional<Double> getUCn() {
		return Optional.absent();
	}

	// UCn1
	public Optional<Double> getUCn1() {
		return Optional.absent();
	}

	// UCn2
	public Optional<Double> getUCn2() {
		return Optional.absent();
	}

	/**
	 * Returns the first present status in list order, or 0 when none is present or the list is
	 * empty.
	 */
	public static Integer firstAccessNumber(List<BmpTelegram> telegrams) {
		for (BmpTelegram t : telegrams) {
			Optional<Integer> status = t.getStatus();
			if (status.isPresent()) {
				return status.get();
			}
		}

		return 0;
	}

	/**
	 * Formats the first present C value with Double.toString, or "--" when none has one; the four
	 * helpers below follow the same pattern.
	 */
	public static String firstCValue(List<BmpTelegram> telegrams) {
		for (BmpTelegram t : telegrams) {
			Optional<Double> Cv = t.getCValue();
			if (Cv.isPresent()) {
				return Double.toString(Cv.get());
			}
		}
		return "--";
	}

	public static String firstUValue(List<BmpTelegram> telegrams) {
		for (BmpTelegram t : telegrams) {
			Optional<Double> Uv = t.getUValue();
			if (Uv.isPresent()) {
				return Double.toString(Uv.get());
			}
		}
		return "--";
	}

	public static String firstUCn(List<BmpTelegram> telegrams) {
		for (BmpTelegram t : telegrams) {
			Optional<Double> UCn = t.getUCn();
			if (UCn.isPresent()) {
				return Double.toString(UCn.get());
			}
		}
		return "--";
	}

	public static String firstUCn1(List<BmpTelegram> telegrams) {
		for (BmpTelegram t : telegrams) {
			Optional<Double> UCn = t.getUCn1();
			if (UCn.isPresent()) {
				return Double.toString(UCn.get());
			}
		}
		return "--";
	}

	public static String firstUCn2(List<BmpTelegram> telegrams) {
		for (BmpTelegram t : telegrams) {
			Optional<Double> UCn = t.getUCn2();
			if (UCn.isPresent()) {
				return Double.toString(UCn.get());
			}
		}
		return "--";
	}

	public byte[] unscramble(byte[] data,
	                         byte CC,
	                         short aes16,
	                         int SN
	) {
		// Descrambling key table (placeholder values)
		short[] unscramble = new short[]{
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000,
				(short) 0x0000
		};

		// Packs byte pairs into little-endian 16-bit words; an odd trailing byte is left
		// unchanged.
		short[] baseKey = new short[data.length / 2];

		for (int i = 0; i < baseKey.length; i++) {
			baseKey[i] = (short) ((short) (data[(i * 2)] & 0xFF) | (data[(i * 2 + 1)] << 8));
		}

		// Indexes the table by the low four bits of CC XOR 0x09, so the index is always 0 to 15.
		short cc = unscramble[(CC ^ 0x09) & 0x0F];

		// Swaps the two low bytes of SN and XORs in its upper 16 bits, truncated to a short.
		short sn = (short) (((short) (SN >> 8 & 0xFF) | (short) (SN << 8)) ^ (short) (SN >> 16));

		final int OP_SUB = -43583;
		final int OP_COM = 39635;
		final int OP_ADD = -59034;

		for (int i = 0; i < baseKey.length; i++) {
			// The constant chosen depends only on sn, so every word gets the same one.
			short r = (sn & 0x5010) != 0
					? (short) (baseKey[i] + OP_ADD)
					: (short) (baseKey[i] + OP_SUB);

			// Each word is then XORed with aes16, has OP_COM added, is XORed with cc, and has sn
			// subtracted, all wrapping at 16 bits.
			baseKey[i] = (short) (r ^ aes16);
			baseKey[i] = (short) (baseKey[i] + OP_COM);
			baseKey[i] = (short) (baseKey[i] ^ cc);

			baseKey[i] = (short) (baseKey[i] - sn);
		}

		// Writes the words back low byte first, so data is changed in place and the same array is
		// returned.
		for (int i = 0; i < baseKey.length; i++) {
			data[(i * 2)] = (byte) baseKey[i];
			data[(i * 2 + 1)] = (byte) (baseKey[i] >> 8);
		}

		return data;
	}

	@Override
	public String toString() {
		String s = super.toString();

		// %1$ reuses the first argument for both the decimal and the hex column.
		s += String.format("Device ID  : %1$-4d 0x%1$02x   %2$s\n", getDeviceId(), getDeviceIdName());
		// %2$.2g prints the version with two significant digits, for example 2.6.
		s += String.format("Software V.: %1$-4d 0x%1$02x   %2$.2g   \n", getSoftwareCode(), getSoftwareVersion());
		s += "\n";

		// FRAME
		if (this instanceof RknTelegram) {
			RknTelegram rkn = (RknTelegram) this;
			s += String.format("Frame : %1$-4d 0x%1$02x   %2$s", rkn.readFrameCode(), getFrameName());
			s += rkn.isFrameStandard() ? " encrypted" : "";
			s += "\n";
		} else if (this instanceof Type8Telegram) {
			Type8Telegram t8 = (Type8Telegram) this;
			s += String.format("Packet : %d", t8.getVariant().ordinal());
			s += t8.isEncrypted() ? " encrypted" : "";
			s += "\n";
		} else {
			s += String.format("Frame : %1$-4d 0x%1$02x   %2$s\n", getFrameNumber(), getFrameName());
		}

		// STATUS
		s += getStatus().isPresent()
				? String.format("Status: 0x%X\n", getStatus().get())
				: "Status: --";

		s += "\n";

		return s
				+ String.format("C     : %s\n", TelegramUtils.orDash(getCValue()))
				+ String.format("UCn   : %s\n", TelegramUtils.orDash(getUCn()))
				+ String.format("UCn1  : %s\n", TelegramUtils.orDash(getUCn1()))
				+ String.format("UCn2  : %s\n", TelegramUtils.orDash(getUCn2()))
				+ String.format("U     : %s\n", TelegramUtils.orDash(getUValue()));
	}
}
