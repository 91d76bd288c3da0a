package com.zaldenex.telegram;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

public final class TelegramUtils {

	/** Array for converting bytes into hex values. */
	protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static int toUnsigned(short s) {
		// (short) -1 gives 65535.
		return s & 0xFFFF;
	}

	/**
	 * The byte at pos holds the two lowest digits: {0x34, 0x12} gives 1234. A long holds 18
	 * digits, so length must be at most 9.
	 */
	public static long decodeBcd(byte[] bytes, int pos, int length) {
		long result = 0;
		for (int idx = pos+length-1; idx >= pos; idx--) {
			result *= 100L;
			result += (((bytes[idx] & 0xFF) >> 4) * 10);
			result += (bytes[idx] & 0x0F);
		}
		return result;
	}

	public static com.google.common.base.Optional<Unit> unitFromCode(int unitCode) {
		return Unit.fromCode(unitCode);
	}

	public static String formatCode(com.google.common.base.Optional<Integer> code) {
		return code.isPresent() ? getUnitLabel(code.get()) : "--";
	}

	/** Takes a volume reading and scales it according to the volume unit; the result is in kL, as a string.
	 * Returns "--" if the reading cannot be decoded or the unit is not a volume unit. */
	public static String scaleVolume(String reading, Unit unit) {
		String result = "--";
		Integer value;
		try {
			// Integer.decode reads "0x" or "#" as hex and a leading 0 as octal, so "010" gives 8.
			value = Integer.decode(reading);
		} catch (NumberFormatException e) { return result;}
		switch (unit) {
			case LITRES:
				value = value * 1;
				break;
			case DECALITRES:
				value = value * 10;
				break;
			case HECTOLITRES:
				value = value * 100;
				break;
			case KILOLITRES:
				// value * 1000 stays in int range only for readings up to 2147483 kL. Example:
				// 2500 daL is 25000 L, returned as "25.0".
				value = value * 1000;
				break;
			case KWH:	// kWh
			case DECAKWH:
			case MJ:
			case DECAMJ:
			case HECTO_KWH:
			case HECTO_MJ:
			default:
				return ("--");
		}
		result = Double.toString(value/1000.);
		return result;
	}

	/**
	 * Converts a byte array to a readable hex representation; bytes are readed from last to first, which allows to obtain a logical representation of the energy and volume readings of the
	 * meters.
	 */
	public static String bytesToHexReversed(byte[] bytes) {
		com.google.common.base.Preconditions.checkNotNull(bytes);
		StringBuilder hex = new StringBuilder();
		// {0x34, 0x12} gives "1234", in lower case.
		for (int i = bytes.length - 1; i >= 0; i--) { // read from the most significant (i.e. rightmost)
			hex.append(String.format("%02x", com.google.common.primitives.UnsignedBytes.toInt(bytes[i])));
		}
		return hex.toString();
	}

	/** Utility method to convert a hex string into a byte array. */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Expects an even number of hex digits: "AB12" gives {0xAB, 0x12}. With an odd length,
		// charAt(i+1) throws on the last digit.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/** Converts a byte to its bits, most significant first. */
	public static boolean[] toBits(byte b) {  
		boolean bits[] = new boolean[8];
		for (int i = 0; i < bits.length; i++)
			bits[i] = (((byte)(128/Math.pow(2,i)) & b) == 0) ? false : true;
		return bits;
	}

	/**
	 * Codes are one-byte VIF values, or the extension bytes joined most significant first, as
	 * built in TxeOmsTelegram.
	 */
	public enum Unit {
		KWH(0x06),
		DECAKWH(0x07),
		J(0x08),
		KILOJ(0x0B),
		MJ(0x0E), 			// megajoule
		DECAMJ(0x0F),
		LITRES(0x13),
		DECALITRES(0x14),
		HECTOLITRES(0x15),
		KILOLITRES(0x16),
		HECTO_KWH(0xFB00), 	// hecto Kilo watt hour 
		HECTO_MJ(0xFB08), 	// hecto megajoule
		BTU(32829), 		// 0x80 0x3D
		US_GALLON(37693),	// 0x93 0x3D
		KILOCALORIES(16485747); 	// 0xFB 0x8D 0x73
		
		private static HashMap<Integer, Unit> BY_CODE = new HashMap<Integer, Unit>();
		private Integer code;

		// initialize Map
		static {
			for (Unit unit : EnumSet.allOf(Unit.class)) {
				// Codes must be distinct, or a later constant replaces an earlier one in the map.
				BY_CODE.put(unit.getCode(), unit);
			}
		}

		private Unit(Integer code) {
			this.code = code;
		}

		public static com.google.common.base.Optional<Unit> fromCode(int code) {
			return com.google.common.base.Optional.fromNullable(BY_CODE.get(code));
		}

		public Integer getCode() {
			return code;
		}
	}
	
	private static final EnumMap<Unit, String> UNIT_LABELS = new EnumMap<Unit, String>(Unit.class);

	static {
		UNIT_LABELS.put(Unit.KWH, "kWh");
		UNIT_LABELS.put(Unit.DECAKWH, "dakWh");
		UNIT_LABELS.put(Unit.J, "J");
		UNIT_LABELS.put(Unit.KILOJ, "kJ");
		UNIT_LABELS.put(Unit.MJ, "MJ");
		UNIT_LABELS.put(Unit.DECAMJ, "daMJ");
		UNIT_LABELS.put(Unit.LITRES, "L");
		UNIT_LABELS.put(Unit.DECALITRES, "daL");
		UNIT_LABELS.put(Unit.HECTOLITRES, "hL");
		UNIT_LABELS.put(Unit.KILOLITRES, "kL");
		UNIT_LABELS.put(Unit.HECTO_KWH, "hkWh");
		UNIT_LABELS.put(Unit.HECTO_MJ, "hMJ");
		UNIT_LABELS.put(Unit.BTU, "BTU");
		UNIT_LABELS.put(Unit.US_GALLON, "US gallon");
		UNIT_LABELS.put(Unit.KILOCALORIES, "kcal");
	}

	/** User friendly label of a unit code, or the dash ("--") if the code is unknown. */
	public static String getUnitLabel(int unitCode) {
		com.google.common.base.Optional<Unit> maybeUnit = Unit.fromCode(unitCode);
		// Each Unit needs an entry in UNIT_LABELS, otherwise its label is null.
		return !maybeUnit.isPresent() ? "--" : UNIT_LABELS.get(maybeUnit.get());
	}

	/** User friendly display of optional value, or the dash ("--") in case it's absent. */
	public static String orDash(com.google.common.base.Optional value) {
		return value.or("--").toString();
	}

	/** Energy scaled according to the energy unit code, returned as a string. */
	public static String formatEnergy(String reading, Unit unit) {
		String result = "--";
		Double value;
		try {
			value = Integer.decode(reading).doubleValue();
		} catch (NumberFormatException e) { return result;}
		// Only the energy units give a value: reading "12" with DECAKWH gives "120.0Kwh". Volume
		// units and every other unit give "--".
		switch (unit) {
			case KWH:
				result = Double.toString(value) + "Kwh";
				break;
			case DECAKWH:
				result = Double.toString(value*10) + "Kwh";
				break;
			case LITRES:
			case DECALITRES:
			case HECTOLITRES:
			case KILOLITRES:
				return ("--");
			case MJ:
				result = Double.toString(value) + "MJ";
				break;
			case DECAMJ:
				result = Double.toString(value*10) + "MJ";
				break;
			case HECTO_KWH:
				result = Double.toString(value*100) + "Kwh";
				break;
			case HECTO_MJ:
				result = Double.toString(value*100) + "MJ";
				break;
			default:
				result = "--";
		}
		return result;
	}

	/** Converts a byte array to a readable upper-case hex string, bytes in their order left to right.
	 * @param bytes
	 * @return */
	public static String bytesToHex(byte[] bytes) { 
		char[] hexChars = new char[bytes.length * 2];
		// Bytes are kept in order, in upper case: {0x0A, 0xFF} gives "0AFF".
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);

	}

	/** Energy scaled according to the energy unit code, returned as a string. */      
	public static String formatEnergyScaled(String reading, Unit unit) {
		String result = "--";
		Double value;
		try {
			value = Integer.decode(reading).doubleValue();
		} catch (NumberFormatException e) { return result;}
		switch (unit) {
			case LITRES:
				result = Double.toString(value*1) + "Kwh";
				break;
			case DECALITRES:
				result = Double.toString(value*10) + "Kwh";
				break;
			case HECTOLITRES:
				result = Double.toString(value*100) + "Kwh";
				break;
			case KILOLITRES:
				result = Double.toString(value*1) + "Mwh";
				break;
			case KWH:	// kWh
				result = Double.toString(value) + "Kwh";
				break;
			case DECAKWH:
				result = Double.toString(value*10) + "Kwh";
				break;
			case MJ:
				result = Double.toString(value) + "MJ";
				break;
			case DECAMJ:
				result = Double.toString(value*10) + "MJ";
				break;
			case HECTO_KWH:
				result = Double.toString(value*100) + "Kwh";
				break;
			case J:
				result = Double.toString(value/1000000) + "MJ";
				break;
			case KILOJ:
				result = Double.toString(value/1000) + "MJ";
				break;			
			case HECTO_MJ:
				result = Double.toString(value*100) + "MJ";
				break;
			default:
				result = "--";
		}
		return result;
	}

}
