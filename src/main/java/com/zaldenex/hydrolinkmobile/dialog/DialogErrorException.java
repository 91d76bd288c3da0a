/*
 * Exception carrying string resource ids for an error dialog's title and message; constructors
 * without a title keep the default error title from the field initializer.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import com.zaldenex.hydrolinkmobile.R;

/**
 * Exception class that provides full support of displaying error messages through
 * {@link ErrorDialogFragment}.
 */
public class DialogErrorException extends Exception {
	int titleRes = R.string.error_dialog_fragment_default_title;
	int messageRes;
	
	public DialogErrorException(int messageRes) {
		this.messageRes = messageRes;
	}
	
	public DialogErrorException(int titleRes, int messageRes) {
		this.titleRes = titleRes;
		this.messageRes = messageRes;
	}
	
	public DialogErrorException(int messageRes, Throwable cause) {
		super(cause);
		this.messageRes = messageRes;
	}
	
	public int getTitleRes() {
		return titleRes;
	}
	
	public int getMessageRes() {
		return messageRes;
	}
}
