package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.f;
import android.text.InputType;
import android.widget.EditText;

import com.zaldenex.hydrolinkmobile.R;

/**
 * Dialog fragment used to type a message.
 */
public class ManualMessageDialogFragment extends f {
	public static final String TAG = ManualMessageDialogFragment.class.toString();

	public interface ManualMessageListener {
		void onMessageEntered(String message);
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(q());

		builder.setTitle(r().getString(R.string.manualmes_title));
		builder.setMessage(r().getString(R.string.manualmes_desrc));
		final EditText input = new EditText(q());
		// The no-suggestions flag keeps the keyboard from offering word completions for the typed
		// message.
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		// OK passes the typed text, which may be empty. Cancel passes null, so the listener must
		// tell null apart from an empty string.
		builder.setPositiveButton(a(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				((ManualMessageListener) n()).onMessageEntered(input.getText().toString());
			}
		});

		builder.setNegativeButton(a(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				((ManualMessageListener) n()).onMessageEntered(null);
			}
		});

		return builder.create();
	}

}
