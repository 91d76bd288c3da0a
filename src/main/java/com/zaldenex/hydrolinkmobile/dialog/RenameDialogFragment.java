/*
 * Asks for a new name for a list and reports it, with the list's id, to the target fragment, which
 * must implement RenameListener. The id is kept in the arguments, so both buttons can return it
 * even after the fragment is recreated.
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
 * Dialog used to rename a list.
 */
public class RenameDialogFragment extends DialogFragment {
	public static final String TAG = RenameDialogFragment.class.toString();

	public interface RenameListener {
		void onRenamed(String title, long listId);
	}

	/**
	 * currentName is shown as the dialog text, not as the input's starting value, so the input begins
	 * empty.
	 */
	public static RenameDialogFragment newInstance(String currentName, long listId) {
		// Stores the name under "name" and the id under "list_id"; onCreateDialog and both buttons
		// read them back from there.
		RenameDialogFragment fragment = new RenameDialogFragment();
		Bundle args = new Bundle();
		args.putString("name", currentName);
		args.putLong("list_id", listId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String currentName = getArguments().getString("name");

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.rename_dialog_fragment_title);
		builder.setMessage(currentName);
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		// OK reports the typed text even when it is empty, so "" means a blank name was entered.
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				((RenameListener) getTargetFragment()).onRenamed(input.getText().toString(), getArguments()
						.getLong("list_id"));
			}
		});

		// Cancel reports null as the title, which lets the listener tell it apart from an empty
		// entry.
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				((RenameListener) getTargetFragment()).onRenamed(null, getArguments().getLong("list_id"));
			}
		});

		return builder.create();
	}
}
