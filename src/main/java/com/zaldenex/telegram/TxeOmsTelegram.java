package com.zaldenex.telegram;

/** Wraps a Telegram and exposes specific telegram fields and methods for the devices TXE/TEKO Cool OMS. */
public class TxeOmsTelegram extends TxeTelegram {

	protected TxeOmsTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		verifyGeneration();
		// A body that does not parse reaches the caller as TelegramException.
		try { parseBody(); } catch (Exception e) {
			throw new TelegramException("Invalid telegram", e);
		}
	}
	
	private void verifyGeneration() throws TelegramException {
		com.google.common.base.Optional<SecuredTelegram.ModelType> type = SecuredTelegram.ModelType.fromCode(getVersion());
		if (type.orNull() != SecuredTelegram.ModelType.TXE_OMS && type.orNull() != SecuredTelegram.ModelType.TXE_OMS_NEW) {
			throw new TelegramException("Not a TXE OMS telegram, found instead version of device (Generation): " + getVersion());
		}
	}
	private String value;
	private int unitCode; // decoded with TelegramUtils.Unit
	private void parseBody() {
		buffer.clear();
		// The body starts at byte 17 when the telegram is encrypted and at byte 15 when it is not.
		buffer.position(isEncrypted() ? 17 : 15);
		com.google.common.base.Preconditions.checkArgument(buffer.get() == 0x0c);
		byte vif = buffer.get();
		// 0xFB extension: kilocalories
		if(vif == com.google.common.primitives.UnsignedBytes.checkedCast(251L)) {
			com.google.common.base.Preconditions.checkArgument(buffer.get() == com.google.common.primitives.UnsignedBytes.checkedCast(141L));
			com.google.common.base.Preconditions.checkArgument((buffer.get()) == 0x73);
			// 0xFB8D73, the three bytes matched above.
			unitCode = TelegramUtils.Unit.KILOCALORIES.getCode();
		}
		// 0x80 and 0x93 extensions, kept as two-byte codes
		else 
		if(vif == com.google.common.primitives.UnsignedBytes.checkedCast(128L)) { 	// BTU
			com.google.common.base.Preconditions.checkArgument(buffer.get() == 0x3d);		  
			unitCode= TelegramUtils.Unit.BTU.getCode();
		} else if(vif == com.google.common.primitives.UnsignedBytes.checkedCast(147L)) {  	// US gallons
			com.google.common.base.Preconditions.checkArgument(buffer.get() == 0x3d);		
			unitCode = TelegramUtils.Unit.US_GALLON.getCode();
		}
		// one-byte unit code, top bit clear
		else { 
			com.google.common.base.Preconditions.checkArgument((vif & 0x80) != 0x80);
			// The top bit is clear, so the signed byte widens to 0..127 with no sign extension.
			unitCode = vif; 
		}
		byte[] valueBytes = new byte[4];
		buffer.get(valueBytes);
		// Leading zeros are stripped but one is kept when all are zero: "00001234" becomes "1234",
		// "00000000" becomes "0".
		value = TelegramUtils.bytesToHexReversed(valueBytes).replaceFirst("^0+(?!$)", "");
	}

	@Override
	public String getValue() {
		return value;
	}
	/** Returns the unit code, which can be decoded with {@link TelegramUtils.Unit#fromCode(int)}. */
	@Override
	public int getUnitCode() {
		return unitCode;
	}

}
