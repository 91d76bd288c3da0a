/*
 * Shows an error alert whose title and message are string resources held in the fragment
 * arguments. A throwable is turned into such a fragment through its resource ids. A helper adds
 * the fragment under a fixed tag, but skips it when a fragment with that tag is already found.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;

import com.zaldenex.hydrolinkmobile.R;

/**
 * Simple dialog that shows an error message. Does not depend on any Activity.
 * 
 * @see ProgressDialogFragment
 */
public class ErrorDialogFragment extends DialogFragment {
	public static final String TAG = ErrorDialogFragment.class.toString();

	/**
	 * A DialogErrorException supplies its own ids; any other throwable, including null, falls back
	 * to the default title and message.
	 */
	public static ErrorDialogFragment fromThrowable(Throwable t) {
		if (t instanceof DialogErrorException) {
			return newInstance(((DialogErrorException) t).getTitleRes(), ((DialogErrorException) t).getMessageRes());
		} else {
			// return fragment with default title and message.
			return newInstance(R.string.error_dialog_fragment_default_title, R.string.error_dialog_fragment_default_message);
		}
	}

	/**
	 * Returns true when it queued a new dialog and false when one was already found under the tag.
	 */
	public static boolean showIfNotShown(FragmentManager fragmentManager, Throwable t) {
		if (fragmentManager.findFragmentByTag(ErrorDialogFragment.TAG) == null) {
			fragmentManager.beginTransaction().add(ErrorDialogFragment.fromThrowable(t), ErrorDialogFragment.TAG).commit();
			return true;
		}

		return false;
	}


	public static ErrorDialogFragment newInstance(final int titleRes, final int messageRes) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleRes);
		args.putInt("message", messageRes);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ContextThemeWrapper dialogContext = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Dialog_NoActionBar);
		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

		// The title falls back to the default resource when the argument is missing. The neutral
		// button has no listener, so pressing it just closes the dialog.
		builder.setTitle(getArguments().getInt("title", R.string.error_dialog_fragment_default_title)).setMessage(getArguments().getInt("message"))
				.setNeutralButton(R.string.error_dialog_fragment_ok_button, null);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		return builder.create();
	}
}
