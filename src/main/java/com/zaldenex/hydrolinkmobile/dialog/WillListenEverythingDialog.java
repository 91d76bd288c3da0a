/*
 * Prompts for one line of text and hands the result to a target fragment. OK passes the field's
 * current text, which may be empty, and Cancel passes null, so the receiver tells an empty entry
 * from an aborted one by the null. Callers must call setTargetFragment on the instance before
 * showing it. Otherwise getTargetFragment() returns null and either button throws
 * NullPointerException.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.zaldenex.hydrolinkmobile.R;

/**
 * Collects one line of text and reports it to the object from getTargetFragment(), not getActivity(). That object must
 * implement WillListenEverythingListener.
 */
public class WillListenEverythingDialog extends android.support.v4.app.DialogFragment {
    public static final String TAG = WillListenEverythingDialog.class.toString();
    
    public interface WillListenEverythingListener {
        public void onTextEntered(String text);
    }
    
    public static WillListenEverythingDialog newInstance() {
        // No argument Bundle is set here, unlike the other two dialogs, so getArguments() returns
        // null for this fragment.
        return new WillListenEverythingDialog();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.will_listen_everything_dialog_title));
        builder.setMessage(getString(R.string.will_listen_everything_dialog_message));

        // Set up the input
        final EditText editText = new EditText(getActivity());
        // NO_SUGGESTIONS is OR-ed into the plain-text class so the keyboard offers no suggestions
        // while the line is typed.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        builder.setView(editText);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((WillListenEverythingListener)getTargetFragment()).onTextEntered(editText.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The field's contents are ignored on this path, so text typed before pressing
                // Cancel never reaches the listener.
                dialog.cancel();
                ((WillListenEverythingListener)getTargetFragment()).onTextEntered(null);
            }
        });

        return builder.create();
    }
}
