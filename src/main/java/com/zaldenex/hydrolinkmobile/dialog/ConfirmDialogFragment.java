package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.f;

/**
 * Yes/no dialog that reports the user's choice together with the id given to newInstance.
 */
public class ConfirmDialogFragment extends f {
	public static final String TAG = ConfirmDialogFragment.class.toString();

	public interface ConfirmListener {
		void onConfirmed(int id, boolean positiveConfirmation, Bundle data);
	}

	/**
	 * This writes id, title and message into the caller's own bundle. Any such keys already there
	 * are overwritten, and data must not be null. The same bundle comes back as the data argument
	 * of onConfirmed.
	 */
	public static ConfirmDialogFragment newInstance(int id, int titleRes, int messageRes, Bundle data) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		data.putInt("id", id);
		data.putInt("title", titleRes);
		data.putInt("message", messageRes);
		fragment.g(data);

		return fragment;
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(q());
		int title = l().getInt("title");

		// A title of 0 leaves the dialog without a title.
		if (title != 0)
			builder.setTitle(title);
		builder.setMessage(l().getInt("message"));

		ConfirmListener confirmListener = (ConfirmListener) n();

		if (confirmListener == null)
			confirmListener = (ConfirmListener) q();

		// Buttons are added only when a listener was found. Dismissing the dialog without pressing
		// a button never calls onConfirmed.
		if (confirmListener instanceof ConfirmListener) {
			final ConfirmListener finalConfirmListener = confirmListener;

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finalConfirmListener.onConfirmed(l().getInt("id"), true, l());
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finalConfirmListener.onConfirmed(l().getInt("id"), false, l());
				}
			});
		}

		return builder.create();
	}
}
