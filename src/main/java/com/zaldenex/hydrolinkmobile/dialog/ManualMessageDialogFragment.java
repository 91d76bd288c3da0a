/*
 * Asks the user to type a free-text message and hands the result to the target fragment, which
 * must implement ManualMessageListener. OK passes the typed text, which may be empty, and Cancel
 * passes null, so the listener can tell a cancelled dialog from an empty message.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.zaldenex.hydrolinkmobile.R;

/**
 * Dialog fragment used to type a message.
 */
public class ManualMessageDialogFragment extends DialogFragment {
	public static final String TAG = ManualMessageDialogFragment.class.toString();

	public interface ManualMessageListener {
		void onMessageEntered(String message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(R.string.manualmes_title));
		builder.setMessage(getResources().getString(R.string.manualmes_desrc));
		// The field is created in code rather than inflated, and it forms the dialog's whole
		// content view.
		final EditText input = new EditText(getActivity());
		// Plain text input with keyboard suggestions turned off.
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				((ManualMessageListener) getTargetFragment()).onMessageEntered(input.getText().toString());
			}
		});

		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				((ManualMessageListener) getTargetFragment()).onMessageEntered(null);
			}
		});

		return builder.create();
	}

}
