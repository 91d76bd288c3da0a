/*
 * Decodes a LUG heat-meter telegram. The constructor decrypts the buffer in place when needed,
 * then detectLayout() sets offset and hasLongFrame. Every reading getter adds offset to a fixed
 * byte position and decodes BCD through TelegramUtils.decodeBcd, least significant byte first.
 * toString() calls all the getters to build a multi-line report.
 */
package com.zaldenex.telegram;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Telegram of the Hydrosonis ULC meters (manufacturer code LUG); readings are BCD encoded at positions shifted by the offset. */
public class HydrosonisUlcTelegram extends LugBase {

	/**
	 * True when bytes 15 and 16 are both 0x2F; this selects offset 0 instead of -2.
	 */
	boolean hasSlashPrefix;
	/**
	 * Set when the buffer length, less its trailing 0x2F bytes, is 66 with the slash prefix or 64
	 * without it.
	 */
	boolean hasLongFrame;
	/**
	 * Added to each fixed field position; only ever 0 or -2.
	 */
	int offset;

	protected HydrosonisUlcTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		// Decryption happens in place before detectLayout(), which reads bytes 15-16 and the trailing
		// 0x2F bytes of the decrypted buffer.
		if (isLugEncrypted()) { 
			if (!this.password.isPresent()) throw new PasswordException("Missing password for an encrypted telegram");
			byte[] pwd;
			try {
				// The password must be a hex string; any decoding failure becomes a
				// PasswordException.
				pwd = com.google.common.io.BaseEncoding.base16().decode(this.password.get());
			} catch (Exception e) {
				throw new PasswordException("Bad password (wrong size?)");
			}
			if (pwd.length != 16) throw new PasswordException ("Bad password (wrong size2)");
			try {
				decrypt(pwd);
			} catch (GeneralSecurityException e) {
				throw new TelegramException("Probable wrong encoded area size", e);
			}
			// After decryption the last two bytes must both be 0x2F, otherwise the key is reported
			// as wrong.
			if (buffer.get(buffer.array().length -1) != 0x2F || buffer.get(buffer.array().length -2) != 0x2F) throw new  PasswordException("Bad password");

		}
		detectLayout();
	}
	
	/** Decodes the packed module date; the year is spread over the upper bits of hour, day and month. */
	private Date decodeDate(byte minute, byte hour, byte day, byte month) {  
		// The year is built from the top three bits of day plus the top four bits of month times
		// 8; only the last two digits of the sum are kept, prefixed with "20". Example: day 0x38
		// gives 1 and month 0x31 gives 24, hour 0x0A gives 0, so 1900+25 = "1925" and the year is
		// 2025.
		int year = Integer.parseInt("20" + String.valueOf((((day & 0xE0) >> 5)) + ((month & 0xF0) >> 1) + 1900 + (((hour & 0x60) >> 5)) * 100).substring(2,4));
		minute &= 0x3F;  
		hour &= 0x1F; 
		day &= 0x1F;
		month &= 0xF;
		// Out-of-range values are replaced: minute above 59 and hour above 23 become 0, while day
		// or month outside their range becomes 1.
		if (minute > 59) minute = 0;
		if (hour > 23) hour = 0;
		if (day < 1) day = 1; if (day > 31) day = 1;
		if (month < 1) month = 1; if (month > 12) month = 1;
		// Seconds and milliseconds are not set, so they keep the values of the current clock.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return new Date (cal.getTimeInMillis());
	}

	/** Current return temp. [°C] */
	public double getReturnTemp() {
		// Three BCD bytes in tenths, e.g. 0x45 0x23 0x01 gives 12345, which is 1234.5.
		return TelegramUtils.decodeBcd(buffer.array(), offset + 46, 3) / 10.0;
	}
	
	/** Module date. */
	public Date getModuleDate() {
		return decodeDate(buffer.get(offset + 51), buffer.get(offset + 52), buffer.get(offset + 53), buffer.get(offset + 54));
	}

	// texts for the error bits, indexed as used by getErrors()
	public static String [] errorMessages;
	
	/**
	 * Returns the three error bytes as hex, then a newline and messages joined by ";". Bit 0 picks
	 * message 0 or 1, and bits 1 and 8 to 13 are not reported. errorMessages needs at least 18
	 * entries. In long frames the bytes sit 7 further on.
	 */
	public String getErrors() {
		int startErrors = offset;
		if (hasLongFrame) startErrors += 7;
		String errorStr = String.format("%02X", buffer.get(startErrors + 56)) + String.format("%02X", buffer.get(startErrors + 57)) + String.format("%02X",buffer.get(startErrors + 58));
		boolean[] errBits = new boolean[24];
		// toBits puts the most significant bit first, so errBits[0] is the top bit of the first
		// byte; bytes 0x80 0x00 0x01 set errBits[0] and errBits[23].
		System.arraycopy(TelegramUtils.toBits(buffer.get(startErrors + 56)), 0, errBits, 0, 8);
		System.arraycopy(TelegramUtils.toBits(buffer.get(startErrors + 57)), 0, errBits, 8, 8);
		System.arraycopy(TelegramUtils.toBits(buffer.get(startErrors + 58)), 0, errBits, 16, 8);
		errorStr += "\n";
		errorStr += (errBits[0 ] ? errorMessages[0 ] : errorMessages[1] );
		if (errBits[2 ]) 	errorStr += ";" + errorMessages[2 ];
		if (errBits[3 ]) 	errorStr += ";" + errorMessages[3 ];
		if (errBits[4 ]) 	errorStr += ";" + errorMessages[4 ];
		if (errBits[5 ]) 	errorStr += ";" + errorMessages[5 ];
		if (errBits[6 ]) 	errorStr += ";" + errorMessages[6 ];
		if (errBits[7 ]) 	errorStr += ";" + errorMessages[7 ];
		if (errBits[14]) 	errorStr += ";" + errorMessages[8 ];
		if (errBits[15]) 	errorStr += ";" + errorMessages[9 ];
		if (errBits[16]) 	errorStr += ";" + errorMessages[10];
		if (errBits[17]) 	errorStr += ";" + errorMessages[11];
		if (errBits[18]) 	errorStr += ";" + errorMessages[12];
		if (errBits[19]) 	errorStr += ";" + errorMessages[13];
		if (errBits[20]) 	errorStr += ";" + errorMessages[14];
		if (errBits[21]) 	errorStr += ";" + errorMessages[15];
		if (errBits[22]) 	errorStr += ";" + errorMessages[16];
		if (errBits[23]) 	errorStr += ";" + errorMessages[17];
		return errorStr;
	}

	/** Cooling energy as 4 BCD bytes with its unit (MJ or Kwh), or "--" when the frame is not the long one. */
	public String getCoolingEnergy() {
		String coolingEnergy = "--";
		if (hasLongFrame) {
			String unit = " Kwh"; 
			// The unit byte precedes the four value bytes; 0x0E means MJ and any other value means
			// Kwh.
			if (com.google.common.primitives.UnsignedBytes.toInt(buffer.get(offset + 57)) == 0x0E) unit = " MJ";
		    coolingEnergy = TelegramUtils.decodeBcd(buffer.array(), offset + 58, 4) + unit;
			} 
	    return coolingEnergy;
	}

	
	public boolean isLugEncrypted() {
		// Encrypted only when byte 13 is non-zero and byte 14 is not 0x20.
		return (buffer.get(13) != 0x00 && buffer.get(14) != 0x20); 
	} 
	
	public void detectLayout() {
		hasSlashPrefix = com.google.common.primitives.UnsignedBytes.toInt(buffer.get(15)) == 0x2F && com.google.common.primitives.UnsignedBytes.toInt(buffer.get(16)) == 0x2F;
		boolean finish = true;
		int countPostambles = 0;
		while (finish) {
			// The capacity check stops the count before the index goes below zero when every byte
			// is 0x2F.
			if (countPostambles < buffer.capacity() && buffer.get(buffer.array().length - countPostambles -1) == 0x2F) {
				countPostambles++;
			} else {
				finish = false;
			}
		}
		if (hasSlashPrefix) {
			offset = 0;
			// Example: a 70-byte buffer ending in four 0x2F bytes gives 70-1-4 = 65, a long frame.
			hasLongFrame =  buffer.array().length - 1 - countPostambles == 65;
		} else {
			// Without the prefix every field starts two bytes earlier, and the long-frame length
			// is two less.
			offset = -2;
			hasLongFrame =  buffer.array().length - 1 - countPostambles == 63;
		}

	}
	
	/** Meter status byte. */
	public int getStatus() {
		// Byte 12 is read without the offset.
		return com.google.common.primitives.UnsignedBytes.toInt(buffer.get(12));
	}
	
	/** Energy unit: MJ if the unit code is 0x0E (14), otherwise Kwh. */
	public String getEnergyUnit() {
		return com.google.common.primitives.UnsignedBytes.toInt(buffer.get(offset + 18)) == 0x0E ? "MJ" : "Kwh"; 
	}
	
	@Override
	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String text = "";
		text += super.toString();
		text += String.format ("Status        : 0x%02X\n", getStatus());
		text += String.format ("Energy        : " + getEnergy() + " " + getEnergyUnit() +"\n");
		text += String.format ("Cooling Energy: " + getCoolingEnergy() +"\n");
		text += String.format ("Volume        : " + getVolume() + " " + "dal" + "\n");
		text += String.format ("Flow          : " + getFlow() + " " + "l\\h" + "\n");
		text += String.format ("Power         : " + getPower() + " hW\n");
		text += String.format ("Supp.Temp     : " + getSupplyTemp() + " °C" + "\n");
		text += String.format ("Ret. Temp     : " + getReturnTemp() + " °C" + "\n");
		text += String.format ("Module Data   : " + sdf.format(getModuleDate()) + "\n");
		text += String.format ("Errors        : " + getErrors() + "\n");

		return text; 
	}

	public String getDeviceTypeName() {
		return "HYDROSONIS-ULC";
	}
	
	public long getEnergy() {
		// Four BCD bytes, e.g. 0x78 0x56 0x34 0x12 gives 12345678.
		return TelegramUtils.decodeBcd(buffer.array(), offset + 19, 4);
	}
	
	public long getVolume() {
		return TelegramUtils.decodeBcd(buffer.array(), offset + 25, 4);
	}
	
	public long getFlow() {
		return TelegramUtils.decodeBcd(buffer.array(), offset + 31, 3); // litres per hour
	}
	
	public double getPower() {
		// Three BCD bytes in tenths, as for the temperatures.
		return TelegramUtils.decodeBcd(buffer.array(), offset + 36, 3) / 10.0;
	}
	
	public double getSupplyTemp() {
		return TelegramUtils.decodeBcd(buffer.array(), offset + 41, 3) / 10.0;
	}

}
