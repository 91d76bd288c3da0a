/*
 * Shows a dialog that edits a hexadecimal password stored in the "HLPrefs" shared preferences
 * under "oms_p". It reuses the password layout of the BMP password dialog and accepts up to 32 hex
 * digits, forced to upper case. A check box shows or hides the text. OK writes the field back to
 * the key, while Cancel keeps the stored value.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.R;

/**
 * Dialog that asks user for OMS password. Does not depend on any Activity.
 */
public class OmsPasswordDialogFragment extends DialogFragment {
	public static final String TAG = OmsPasswordDialogFragment.class.toString();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
		final String password = sharedPreferences.getString("oms_p", "");

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.oms_password_dialog_fragment_title);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_password_view, null);
		final EditText passwordInput = (EditText) view.findViewById(R.id.editText);
		final CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.checkBox);

		passwordInput.setText(password);
		// Focusing the field selects the whole loaded value, so typing replaces it.
		passwordInput.setSelectAllOnFocus(true);
		InputFilter textFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Allow only hex digits.
				final String filteredSource = source.toString();
				// Only the inserted text is checked, not the resulting field, and any bad
				// character drops the whole insertion: pasting "12G4" adds nothing.
				if (!filteredSource.matches("[0-9a-fA-F]*")) {
					return "";
				} else {
					return source;
				}
			}
		};
		// Filters run in order, so the hex check and the 32-character limit see the raw input
		// before AllCaps turns "ab" into "AB".
		passwordInput.setFilters(new InputFilter[] { textFilter, new InputFilter.LengthFilter(32), new InputFilter.AllCaps() });
		passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		showPasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved so the cursor can be restored after the input type changes.
				final int saved_pos = passwordInput.getSelectionStart();
				// Toggle between hidden and visible password.
				passwordInput.setInputType(passwordInput.getInputType() ^ 0x10);
				passwordInput.setSelection(saved_pos);
			}
		});

		// Of the two dialogs sharing this layout, only this one fills the small message view.
		final TextView smallMessage = (TextView) view.findViewById(R.id.smallMessage);
		smallMessage.setText(R.string.dialog_oms_password_small_message);

		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// commit() writes synchronously; within this dialog, pressing OK is the only way
				// "oms_p" changes.
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
				final String passwordTextBox = passwordInput.getText().toString();
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString("oms_p", passwordTextBox);
				editor.commit();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});

		return builder.create();
	}
}
