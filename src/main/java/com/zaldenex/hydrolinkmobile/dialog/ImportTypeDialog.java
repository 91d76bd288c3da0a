package com.zaldenex.hydrolinkmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;

/**
 * Offers five list types and reports the chosen one to a ListTypeListener, along with the Bundle
 * returned by l().
 */
public class ImportTypeDialog extends android.support.v4.app.f {
    public static final String TAG = ImportTypeDialog.class.toString();
    
    public interface ListTypeListener {
        public void onListTypeSelected(ListType listType, Bundle args);
    }
    
    /**
     * args goes to g() unchanged; this class reads no keys from it.
     */
    public static ImportTypeDialog newInstance(Bundle args) {
        ImportTypeDialog dialog = new ImportTypeDialog();
        dialog.g(args);
        return dialog;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(q());

        builder.setTitle(R.string.import_select_list_type_title);
        // The label order sets the item positions and must stay in step with the switch cases
        // below: 0 water, 1 heat, 2 divider, 3 room sensor, 4 generic. Reordering labels without
        // reordering the cases reports the wrong type.
        builder.setItems(new CharSequence[] {
                                    a(R.string.import_select_list_type_water),
                                    a(R.string.import_select_list_type_heat),
                                    a(R.string.import_select_list_type_divider),
                                    a(R.string.import_select_list_type_room_sensor),
                                    a(R.string.import_select_list_type_generic)
                                },
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // n() is tried first and q() only when n() returns null.
                                        // Whichever object is used must implement
                                        // ListTypeListener, or the cast throws ClassCastException.
                                        ListTypeListener listener =  (ListTypeListener)n();
                                        if (listener == null) {
                                            listener = (ListTypeListener)q();
                                        }
                                        
                                        
                                        switch (which) {
                                        case 0:
                                            listener.onListTypeSelected(ListType.WATER, l());
                                            break;
                                        
                                        case 1:
                                            listener.onListTypeSelected(ListType.HEAT, l());
                                            break;
                                            
                                        case 2:
                                            listener.onListTypeSelected(ListType.DIVIDER, l());
                                            break;
                                            
                                        case 3:
                                            listener.onListTypeSelected(ListType.ROOM_SENSOR, l());
                                            break;
                                            
                                        case 4:
                                            listener.onListTypeSelected(ListType.GENERIC, l());
                                            break;
                                            
                                        // Positions outside 0 to 4 report nothing.
                                        default: break;
                                        }
                                    }
                                });
        
        return builder.create();    
    }
}
