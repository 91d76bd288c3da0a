/*
 * Shows a dialog that edits a numeric password stored in the "HLPrefs" shared preferences under
 * "bmp_p". The stored value is loaded into the field. Typing is limited to whole numbers from 0 to
 * 65535, and a check box shows or hides the digits. OK writes the field back to the same key,
 * while Cancel leaves the stored value unchanged.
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

import com.zaldenex.hydrolinkmobile.R;

/**
 * Dialog that asks user for BMP password. Does not depend on any Activity.
 */
public class BmpPasswordDialogFragment extends DialogFragment {
	/**
	 * Class.toString() gives "class " followed by the fully qualified name, so lookups by tag must
	 * use this constant rather than getName().
	 */
	public static final String TAG = BmpPasswordDialogFragment.class.toString();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
		final String password = sharedPreferences.getString("bmp_p", "");

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.password_dialog_fragment_title);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_password_view, null);
		final EditText passwordInput = (EditText) view.findViewById(R.id.editText);
		final CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.checkBox);

		// The saved text is set before the filters are attached below, so it is shown without
		// passing through them.
		passwordInput.setText(password);
		InputFilter passFilter = new InputFilter() {
			// Accepts c between a and b inclusive, in whichever order the two bounds are given;
			// e.g. isInRange(0, 65535, 70000) is false.
			private boolean isInRange(final int a, final int b, final int c) {
				return b > a ? c >= a && c <= b : c >= b && c <= a;
			}

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Allow only numbers in range of 0-65535
				try {
					// The check reads the text as it would be after the edit: "6553" plus "5" gives
					// 65535 and is kept, while "9" put before "5000" gives 95000 and is dropped.
					// Non-digits fail to parse and are dropped too.
					int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
							+ dest.subSequence(dend, dest.length()));
					if (isInRange(0, 65535, input))
						return null;
				} catch (NumberFormatException nfe) {}
				// Rejects the edit by replacing the inserted text with nothing. For a deletion the
				// source is already empty, so this still lets the deletion through: clearing the
				// last digit leaves "", which fails to parse yet is kept.
				return "";
			}
		};
		// The range filter runs before LengthFilter(5). Leading zeros such as "00012" parse to 12
		// and pass, so five characters is the real cap.
		passwordInput.setFilters(new InputFilter[] { passFilter, new InputFilter.LengthFilter(5) });
		passwordInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		showPasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved so the cursor can be put back after the input type changes.
				final int saved_pos = passwordInput.getSelectionStart();
				// Toggle between hidden and visible password.
				passwordInput.setInputType(passwordInput.getInputType() ^ InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				passwordInput.setSelection(saved_pos);
			}
		});

		builder.setView(view);
		// Reads the field only when OK is pressed and writes it with commit(), which saves
		// synchronously and ignores the returned success flag.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
				final String passwordTextBox = passwordInput.getText().toString();
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString("bmp_p", passwordTextBox);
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
