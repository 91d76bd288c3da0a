/*
 * Base for LUG telegrams; it passes the telegram and password to Telegram, and isLug() checks that
 * the manufacturer code is LUG.
 */
package com.zaldenex.telegram;

public class LugBase extends Telegram {

	protected LugBase(Telegram telegram, com.google.common.base.Optional<String> password) throws TelegramException {
		super(telegram, password);
		verify(password);
	}
	
	private void verify(com.google.common.base.Optional<String> password) {}
	
	public static boolean isLug(Telegram telegram) {
		return telegram.getManufacturer().equals("LUG"); 

	}

}
