/*
 * Builds a five-row list dialog that turns the tapped row position into a ListType and passes it,
 * with the fragment's argument Bundle, to a listener. newInstance stores the caller's Bundle as
 * the fragment arguments, and the click handler reads that same Bundle back through
 * getArguments(). Whatever the caller packed therefore reaches the listener unchanged. The
 * listener is looked up when a row is tapped, not when the dialog is built, so a target fragment
 * set any time before the tap is the one used.
 */
package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;

/**
 * Offers five list types and reports the chosen one to a ListTypeListener, along with the Bundle
 * returned by getArguments().
 */
public class ImportTypeDialog extends android.support.v4.app.DialogFragment {
    /**
     * Class.toString() gives "class " followed by the fully qualified name, so the tag is unique
     * among these dialogs but is not the simple class name.
     */
    public static final String TAG = ImportTypeDialog.class.toString();
    
    public interface ListTypeListener {
        /**
         * args is whatever getArguments() returns at tap time: the Bundle given to newInstance, or
         * null if newInstance was given null.
         */
        public void onListTypeSelected(ListType listType, Bundle args);
    }
    
    /**
     * args goes to setArguments() unchanged; this class reads no keys from it.
     */
    public static ImportTypeDialog newInstance(Bundle args) {
        ImportTypeDialog dialog = new ImportTypeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.import_select_list_type_title);
        // The order of this array is a contract with the switch below, because which is the row
        // position. Rows 0 to 4 map to WATER, HEAT, DIVIDER, ROOM_SENSOR and GENERIC, so
        // reordering the strings without changing the switch sends the wrong type.
        builder.setItems(new CharSequence[] {
                                    getString(R.string.import_select_list_type_water),
                                    getString(R.string.import_select_list_type_heat),
                                    getString(R.string.import_select_list_type_divider),
                                    getString(R.string.import_select_list_type_room_sensor),
                                    getString(R.string.import_select_list_type_generic)
                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // getTargetFragment() is tried first and getActivity() only when it returns null.
                                        // Whichever object is used must implement
                                        // ListTypeListener, or the cast throws ClassCastException.
                                        ListTypeListener listener =  (ListTypeListener)getTargetFragment();
                                        if (listener == null) {
                                            listener = (ListTypeListener)getActivity();
                                        }
                                        
                                        
                                        // Any index outside 0 to 4 reaches default and fires no
                                        // callback. With setItems, the dialog closes after a row
                                        // tap whether or not a case matched.
                                        switch (which) {
                                        case 0:
                                            listener.onListTypeSelected(ListType.WATER, getArguments());
                                            break;
                                        
                                        case 1:
                                            listener.onListTypeSelected(ListType.HEAT, getArguments());
                                            break;
                                            
                                        case 2:
                                            listener.onListTypeSelected(ListType.DIVIDER, getArguments());
                                            break;
                                            
                                        case 3:
                                            listener.onListTypeSelected(ListType.ROOM_SENSOR, getArguments());
                                            break;
                                            
                                        case 4:
                                            listener.onListTypeSelected(ListType.GENERIC, getArguments());
                                            break;
                                            
                                        default: break;
                                        }
                                    }
                                });
        
        return builder.create();    
    }
}
