package com.zaldenex.telegram;

/** Factory class for producing specific telegram classes. */
public class TelegramFactory {

	private static final String logTag = TelegramFactory.class.getSimpleName();

	/**
	 * Chooses the subclass by manufacturer. BMT goes by model code, BMP by version number, and LUG
	 * always becomes HydrosonisUlcTelegram. Telegrams from any other manufacturer are returned
	 * unchanged. Exceptions from the subclass constructors propagate.
	 */
	public static Telegram wrap(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
		if (telegram.getManufacturer().equals("BMT")) {
			com.google.common.base.Optional<SecuredTelegram.ModelType> type = SecuredTelegram.ModelType.fromCode(telegram.getVersion());
			if (type.isPresent()) { // unknown model codes leave the telegram as it is
				switch (type.get()) {
				case TX_1A:
				case TX_1B:
					telegram = new Tx1Telegram(telegram, password); break;
				case TX_11:
					telegram = new Tx11Telegram(telegram, password); break;
				case TX_11_OMS: 
					telegram = new Tx11OmsTelegram(telegram, password); break;
				case TXE_1:
				case TXE_11:
					telegram = new TxeTelegram(telegram, password); break;
				case TXH_1A:
				case TXH_1B: 
				case TXH_2:
				case TXH_3:
					telegram = new TxhTelegram(telegram, password); break;
				case AMB: 
					telegram = new AmbTelegram(telegram, password); break;
				case PCB_RCU: 
					telegram = new PcbRcuTelegram(telegram, password); break;
				case PCB_RCC:
					telegram = new HydrosonisTelegram(telegram, password); break; 
				// Both OMS generations share one class, and its constructor accepts either model
				// code.
				case TXE_OMS: 
					telegram = new TxeOmsTelegram(telegram, password); break;
				case TXE_OMS_NEW: 
					telegram = new TxeOmsTelegram(telegram, password); break;
				case HYDRODIGIT: 
				case TX3: 
					telegram = new Tx3Telegram(telegram, password); break;
				// A ModelType constant with no case here throws rather than passing through, so
				// each new constant needs a case.
				default: throw new TelegramException("Unknown BMT telegram, version/generation: " + type.get()); 
				}				
			}			
		} else if (telegram.getManufacturer().equals("BMP")) {
			double version = BmpTelegram.getVersionNumber(telegram);
			// The ranges are contiguous: below 2.3, [2.3, 2.6), [2.6, 2.9), 2.9 and up. Only NaN
			// fails every comparison and reaches the final else.
			if (version < 2.3) { 
				telegram = new RkpTelegram(telegram, password); 
			} else if (version >= 2.3 && version < 2.6) {
				telegram = new EncryptedTelegram(telegram, password); 
			} else if (version >= 2.6 && version < 2.9) {
				telegram = new RknTelegram(telegram, password); 
			} else if (version >= 2.9) {
				telegram = new Type8Telegram(telegram, password); 
			} else throw new TelegramException("BMP telegram with impossible version! " + version); 
		} else if (telegram.getManufacturer().equals("LUG")) {
			 telegram = new HydrosonisUlcTelegram(telegram, password);
		}
		return telegram;
	}

	/** Parse raw data and create a new {@link Telegram} Object with just general data. */
	public static Telegram create(byte[] data, com.google.common.base.Optional<String> password) throws TelegramException { 
			return new Telegram(data, password);
	}

	/** Parse raw data and create a Telegram Object. The object returned could be for example a {@link PcbRcuTelegram} or a {@link Tx11Telegram} depending on the data received. */
	public static Telegram parse(byte[] data, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {

		// The same password is given to the general parse and to the subclass constructor.
		return wrap(new Telegram(data, password), password);

	}

}
