/*
 * Checked exception for a missing or wrong telegram password.
 */
package com.zaldenex.telegram;

public class PasswordException extends Exception {

	public PasswordException(String message) {
		super(message);
	}

}
