package com.zaldenex.hydrolinkmobile.importer;

import a.a_2;
import a.e_2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.app.g;

import com.zaldenex.hydrolinkmobile.dialog.ConfirmDialogFragment;

/**
 * Offers the dialog as a source of one Boolean, true for OK and false for Cancel, followed by
 * completion.
 */
public class ConfirmDialog extends f implements a_2.a_3<Boolean> {
    public static final String fragmentTag = ConfirmDialogFragment.class.toString();

    private e_2<? super Boolean> subscriber = null;

    /**
     * Create a {@link a_2} that, when subscribed to, shows a confirm dialog
     */
    public static a_2<Boolean> showConfirm(g fragmentManager, int title, int message) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        confirmDialog.g(args);
        confirmDialog.a(fragmentManager, 0);

        return a_2.a(confirmDialog);
    }


    @Override
    public void F() {
        if (!subscriber.d()) {
            subscriber.c();
        }
        super.F();
    }

    @Override
    public void a(e_2<? super Boolean> emitter) {
        emitter.a(a.j.d.a(new a.c.a_2() {
            @Override
            public void a() {
                if (!w()) {
                    c();
                }
            }
        }));
        // Set before the dialog is shown, because c(Bundle) adds the OK and Cancel buttons only
        // when a subscriber is present.
        subscriber = emitter;
        a(n().s(), ConfirmDialog.fragmentTag);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        e(true);
        b(false);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(q());
        int title = l().getInt("title");
        // A title of 0 means no title. The message is always set.
        if (title != 0) {
            builder.setTitle(title);
        }
        int message = l().getInt("message");
        builder.setMessage(message);

        if (subscriber != null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!subscriber.d()) {
                        subscriber.a(true);
                        subscriber.a();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (!subscriber.d()) {
                        subscriber.a(false);
                        subscriber.a();
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void j() {
        if ((e() != null) && (A()))
            e().setDismissMessage(null);
        super.j();
    }
}
