/*
 * Builds a yes/no confirmation dialog from title and message resources and reports the answer,
 * together with the caller's id and Bundle, to a listener. The target fragment is used as the
 * listener when one is set; otherwise the hosting activity is used.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
	public static final String TAG = ConfirmDialogFragment.class.toString();

	/**
	 * id and data are the values handed to newInstance; positiveConfirmation is true for OK and
	 * false for Cancel.
	 */
	public interface ConfirmListener {
		void onConfirmed(int id, boolean positiveConfirmation, Bundle data);
	}

	/**
	 * Adds the id, title and message to the caller's Bundle under "id", "title" and "message",
	 * replacing any values already under those keys, and uses that Bundle as the arguments; data
	 * must not be null.
	 */
	public static ConfirmDialogFragment newInstance(int id, int titleRes, int messageRes, Bundle data) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		data.putInt("id", id);
		data.putInt("title", titleRes);
		data.putInt("message", messageRes);
		fragment.setArguments(data);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int title = getArguments().getInt("title");

		if (title != 0)
			builder.setTitle(title);
		builder.setMessage(getArguments().getInt("message"));

		ConfirmListener confirmListener = (ConfirmListener) getTargetFragment();

		if (confirmListener == null)
			confirmListener = (ConfirmListener) getActivity();

		// A null listener fails this test, and the dialog then shows only its message with no
		// buttons.
		if (confirmListener instanceof ConfirmListener) {
			final ConfirmListener finalConfirmListener = confirmListener;

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finalConfirmListener.onConfirmed(getArguments().getInt("id"), true, getArguments());
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finalConfirmListener.onConfirmed(getArguments().getInt("id"), false, getArguments());
				}
			});
		}

		return builder.create();
	}
}
