/*
 * Wraps a secured telegram and, right after construction, rejects any frame that is too short or
 * whose version byte is not one of the four TXH models. On top of the readings the base class
 * gives, it adds reads of the cooling energy and of alarm bits, and toString shows both.
 */
package com.zaldenex.telegram;

/** Wraps a telegram of the TXH (Hydrosonis) devices. */
public class TxhTelegram extends SecuredTelegram {


	protected TxhTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
		super(telegram, password); 
		// Runs after super so the checks read the frame the base class already holds; a failure
		// aborts construction with TelegramException.
		verifyGeneration();
	}
	
	private void verifyGeneration() throws TelegramException {
		// The L field does not count itself, so the frame is L+1 bytes. At least 35 are needed so
		// the cooling energy bytes 31..34 exist.
		if (35 > getLength() +1 ) throw new TelegramException("Wrong buffer: data length must be al least 35 but L Field is " + getLength() + "\n dump: " + TelegramUtils.bytesToHex(buffer.array()));  
		com.google.common.base.Optional<ModelType> type = ModelType.fromCode(getVersion());
		// orNull turns an unknown version into null, which matches none of the four models and is
		// rejected.
		if (type.orNull() != ModelType.TXH_1A && type.orNull() != ModelType.TXH_1B && type.orNull() != ModelType.TXH_2 &&  type.orNull() != ModelType.TXH_3) 
			throw new TelegramException("Not a PCB-RCU Hydrosonis telegram, found instead version of device (Generation): "  + getVersion());
	}
	
	/** Cooling energy reading, as hex digits of the four bytes at position 31 read in reverse. */
	public String getCoolingEnergy() {
	    byte[] coolingEnergyBytes = new byte[4];
	    // Sets an absolute position, so earlier reads do not matter; the buffer is left at
	    // position 35.
	    buffer.position(31);
		buffer.get(coolingEnergyBytes);
	    return TelegramUtils.bytesToHexReversed(coolingEnergyBytes);
	}
	
	public enum Alarm {
		MODULE_REMOVED,
		BATTERY_LIFE,
		GENERIC_ERROR,
		MS_ERROR
	}

	
	/**
	 * For example, a status of 0x14 sets BATTERY_LIFE through bit 2 and GENERIC_ERROR through bit
	 * 4, while MODULE_REMOVED stays false.
	 */
	public boolean isFlagSet(Alarm status) {
		boolean result;
		switch (status) {
		// BATTERY_LIFE, MODULE_REMOVED and GENERIC_ERROR test getStatus(). GENERIC_ERROR is set
		// by any of its upper four bits. MS_ERROR tests bit 2 of getStatusByte() instead.
		case BATTERY_LIFE: 	result = (getStatus() & 0b100) != 0; break;
		case MODULE_REMOVED: result = (getStatus() & 0b1000) != 0; break;
		case GENERIC_ERROR: 	result = (getStatus() & 0b11110000) != 0; break;
		case MS_ERROR: 			result = (getStatusByte() & 0b100) != 0; break;
		default: result = false;
		}
		return result;
	}
	

	@Override
	public String toString() {
		String fullTelegramString = super.toString() + "\n";
		// show the scaled data when the unit code is known
		if (TelegramUtils.unitFromCode(getUnitCode()).isPresent()) {
			fullTelegramString += String.format ("Data       :  %s\n", TelegramUtils.formatEnergy(getValue(), TelegramUtils.unitFromCode(getUnitCode()).get()));
		}
		fullTelegramString += String.format ("Data (raw) :  %s\n", getValue());		
		// %02x prints every digit of a wide code, so 32829 shows as 803d.
		fullTelegramString += String.format ("VIF        :  %s (0x%02x)\n", TelegramUtils.getUnitLabel(getUnitCode()), getUnitCode());
		fullTelegramString += "\n";
		// Reading the cooling energy moves the shared buffer to position 35, so calling toString
		// changes the buffer's position.
		fullTelegramString += "Cooling Energy:      " + String.format("%-15s\n", getCoolingEnergy());
		
		return fullTelegramString;
	}
	
}
