/*
 * Shows an OK/Cancel confirmation and turns the button pressed into a boolean for the hosting
 * activity: OK delivers true, and Cancel cancels the dialog and then delivers false. newInstance
 * attaches an empty argument Bundle that nothing here reads.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaldenex.hydrolinkmobile.R;

/**
 * Asks a yes/no question and reports the answer as a boolean to the object from getActivity(), which must
 * implement WillListenListener.
 */
public class WillListenDialog extends android.support.v4.app.DialogFragment {
    public static final String TAG = WillListenDialog.class.toString();
    
    public interface WillListenListener {
        public void onListenChoice(boolean willListen);
    }
    
    public static WillListenDialog newInstance() {
        WillListenDialog dialog = new WillListenDialog();
        
        Bundle args = new Bundle();
        dialog.setArguments(args);
        
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.will_listen_dialog_title));
        builder.setMessage(getString(R.string.will_listen_dialog_message));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((WillListenListener)getActivity()).onListenChoice(true);
            }
        });
        // cancel() runs before the callback. Closing the dialog with Back or an outside touch
        // calls neither button listener, and onCancel is not overridden, so the activity gets no
        // answer in that case.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ((WillListenListener)getActivity()).onListenChoice(false);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        return builder.create();
    }
}
