/*
 * Checked exception for telegrams that fail validation or decryption, with an optional cause.
 */
package com.zaldenex.telegram;

public class TelegramException extends Exception {

	public TelegramException(String message) {
		super(message);
	}

	public TelegramException(String message, Throwable cause) {
		super(message, cause);
	}
}
