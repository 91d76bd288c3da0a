/*
 * Base class for telegrams whose manufacturer is "BMT". The constructor rejects any other
 * manufacturer. For an encrypted telegram it decrypts with a 16-byte hex key and then expects
 * bytes 15 and 16 to read 0x2F. A separate XOR step, used when the config word sets bits 0x1006,
 * decodes the six id bytes at 15 to 20 from the access number and the password. The model name
 * comes from the version code through ModelType and a fixed name table; TX models also depend on
 * the unit code.
 */
package com.zaldenex.telegram;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.UnsignedBytes;

import java.nio.Buffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public abstract class SecuredTelegram extends Telegram {
	
	// XOR key table, one 6-byte row per low nibble of byte 11 (placeholder values)
	private final byte[][] keys = { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 } };
	
	protected SecuredTelegram(Telegram telegram, Optional<String> password) throws PasswordException,
			TelegramException {
		super(telegram, password);
		verifyPassword(password);
	}
	
	/**
	 * Each of the six bytes is XORed with the access number, a key row byte, and the id bytes in
	 * mirrored order (rawId[5 - i]). XOR undoes itself, so the same routine encodes and decodes.
	 * The low nibble picks one of 16 rows, so access number 0x3A uses row 10. rawId needs at least
	 * six bytes.
	 */
	private void scramble(byte id, byte[] rawId, byte[] decodedBuffer) {
		byte keyPart = (byte) (id & 0x0F);
		byte[] key = keys[keyPart];
		
		for (int i = 0; i < 6; i++) {
			decodedBuffer[i] = (byte) ((decodedBuffer[i] ^ id) ^ key[i]);
			decodedBuffer[i] ^= rawId[5 - i];
		}
	}
	
	private void verifyPassword(Optional<String> password) throws PasswordException, TelegramException {
		if (!getManufacturer().equals("BMT")) {
			throw new TelegramException("Not a ZaldeNex telegram");
		}
		if (isEncrypted()) {
			byte[] passBytes;
			
			if (!this.password.isPresent()) {
				throw new PasswordException("Missing password for an encrypted telegram");
			}
			
			try {
				// The password must be hex text for exactly 16 bytes, that is 32 hex digits. A
				// decode failure and a wrong length both become a PasswordException.
				passBytes = BaseEncoding.base16().decode(this.password.get());
			} catch (Exception e) {
				throw new PasswordException("Bad password (wrong size?)");
			}
			if (passBytes.length != 16) {
				throw new PasswordException("Bad password (wrong size2)");
			}
			try {
				decrypt(passBytes);
			} catch (GeneralSecurityException e) {
				// A cipher failure is reported as a TelegramException, not a password error.
				throw new TelegramException("Probable wrong encoded area size", e);
			}
			
			// A successful decrypt with the wrong key still gives bytes, so these two 0x2F markers
			// are the only check on the key.
			if (buffer.get(15) != 0x2F || buffer.get(16) != 0x2F) {
				throw new PasswordException("Bad password");
			}
		}
	}
	
	public static boolean isBmtTelegram(Telegram telegram) {
		return telegram.getManufacturer().equals("BMT");
	}
	
	public byte getAccessNumber() {
		return buffer.get(11);
	}
	
	public int getStatus() {
		return UnsignedBytes.toInt(buffer.get(12));
	}
	
	public boolean isBmtEncrypted() {
		// All three bits 1, 2 and 12 (mask 0x1006) must be set; any one missing means not
		// encrypted.
		return (getConfigWord() & 0b0001000000000110L) == 0b0001000000000110L;
	}
	
	@Override
	public String toString() {
		String s = super.toString();
		s += String.format("Status     : 0x%02X\n", getStatus());
		s += String.format("BMT encr.  : %s\n", (isBmtEncrypted() ? "true" : "false"));
		return s;
	}
	
	protected byte[] getEncodedId() {
		byte[] decodedId = new byte[6];
		((Buffer) buffer).position(15);
		buffer.get(decodedId);
		return decodedId;
	}
	
	protected byte[] getDecodedId() {
		byte[] decodedId = getEncodedId();
		
		if (isBmtEncrypted()) {
			if (!password.isPresent()) {
				// The null result reaches the callers: getValue returns "[no pass]" and
				// getUnitCode returns -1.
				decodedId = null;
			} else {
				scramble(getAccessNumber(), TelegramUtils.hexToBytes(password.get()), decodedId);
			}
		}
		
		return decodedId;
	}
	
	public String getValue() {
		byte[] rawBytes = getDecodedId();
		// Bytes 2 to 5 are turned into hex in reverse byte order, and leading zeros are stripped.
		// The lookahead keeps one digit, so "00001234" becomes "1234" and "00000000" becomes "0".
		return rawBytes == null ? "[no pass]" : TelegramUtils.bytesToHexReversed(Arrays.copyOfRange(rawBytes, 2, 6)).replaceFirst(
				"^0+(?!$)", "");
	}
	
	public int getUnitCode() {
		byte[] rawBytes = getDecodedId();
		// The byte is signed, so unit codes above 127 come back negative.
		return rawBytes == null ? -1 : rawBytes[1];
	}
	
	public int getStatusByte() {
		return UnsignedBytes.toInt(buffer.get(22));
	}
	
	public String getModelName() {
		String name;
		Integer code = getVersion();
		Optional<ModelType> modelTypeOpt = ModelType.fromCode(code);
		if (!modelTypeOpt.isPresent()) {
			// An unknown version code is shown in brackets, so code 10 gives "[10]".
			name = "[" + code + "]";
		} else {
			ModelType modelType = modelTypeOpt.get();
			if (modelType == ModelType.TX_1A || modelType == ModelType.TX_1B) {
				// TX models are named by unit code: 20 means TX-2, and any other value, including
				// -1 when there is no password, means TX-1.
				name = getUnitCode() == 20 ? "TX-2" : "TX-1";
			} else if (modelType == ModelType.TX_11) {
				name = getUnitCode() == 20 ? "TX-2.1" : "TX-1.1";
			} else {
				// Every ModelType except the three TX types above has an entry, so this lookup is
				// never null.
				name = modelNames.get(modelType);
			}
		}
		
		return name;
	}
	
	private static final ImmutableMap<ModelType, String> modelNames;
	
	static {
		Map<ModelType, String> names = new EnumMap<ModelType, String>(ModelType.class);
		names.put(ModelType.TXE_1, "TXE");
		names.put(ModelType.TXH_1B, "TXH-3n");
		names.put(ModelType.TXH_1A, "TXH-3n");
		names.put(ModelType.TXH_2, "TXH-2n");
		names.put(ModelType.TXH_3, "TXH-1n");
		names.put(ModelType.TXE_11, "TXE-1.1");
		names.put(ModelType.PCB_RCC, "PCB RCC");
		names.put(ModelType.AMB, "AMB");
		names.put(ModelType.PCB_RCU, "PCB RCU");
		names.put(ModelType.TXE_OMS, "TXE OMS");
		names.put(ModelType.TX_11_OMS, "TX-1.1 OMS");
		names.put(ModelType.TXE_OMS_NEW, "TXE OMS");
		names.put(ModelType.TX3, "TX3/TX4");
		names.put(ModelType.HYDRODIGIT, "HYDRODIGIT");
		modelNames = Maps.immutableEnumMap(names);
	}
	
	public enum ModelType {
		TX_1A(0x01),
		TX_1B(0x02),
		TXE_1(0x03),
		TXH_1B(0x04),
		/* TX 1.1 */TX_11(0x05),
		TXH_1A(0x06),
		TXH_2(0x07),
		TXH_3(0x08),
		TXE_11(0x09),
		
		PCB_RCC(0x0B),
		AMB(0x10),
		PCB_RCU(0x11),
		TXE_OMS(0x12),
		TX_11_OMS(0x13),
		TXE_OMS_NEW(0x14),
		TX3(0x15), // 21
		HYDRODIGIT(0x17);
		
		private static Map<Integer, ModelType> codeMap = new HashMap<Integer, ModelType>();
		
		static {
			// This builds the reverse lookup from code to type. The codes are distinct, so no
			// entry overwrites another.
			for (ModelType type : EnumSet.allOf(ModelType.class)) {
				codeMap.put(type.code, type);
			}
		}
		
		private final Integer code;
		
		private ModelType(Integer code) {
			this.code = code;
		}
		
		public static Optional<ModelType> fromCode(Integer code) {
			// An unknown code, or null, gives absent.
			return Optional.fromNullable(codeMap.get(code));
		}
	}
}
