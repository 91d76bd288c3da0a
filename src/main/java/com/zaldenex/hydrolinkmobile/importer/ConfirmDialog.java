/*
 * Turns a yes/no confirmation dialog into an Observable<Boolean>. showConfirm packs the title and
 * message resource ids into the arguments and returns an Observable. Subscribing to it shows the
 * fragment through the target fragment's manager. The subscriber passed to call() is stored in a
 * field that the button listeners built in onCreateDialog read, so OK emits true and Cancel emits
 * false, each followed by completion. Unsubscribing dismisses the dialog, and onDestroy
 * unsubscribes a still-active subscriber, so the dialog and the subscription end together.
 */
package com.zaldenex.hydrolinkmobile.importer;

import rx.Observable;
import rx.Subscriber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.zaldenex.hydrolinkmobile.dialog.ConfirmDialogFragment;

public class ConfirmDialog extends DialogFragment implements Observable.OnSubscribe<Boolean> {
    public static final String fragmentTag = ConfirmDialogFragment.class.toString();

    /**
     * Written only by call(), and read by the button listeners and by onDestroy.
     */
    private Subscriber<? super Boolean> subscriber = null;

    /**
     * Create a {@link Observable} that, when subscribed to, shows a confirm dialog
     */
    public static Observable<Boolean> showConfirm(Fragment fragment, int title, int message) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        confirmDialog.setArguments(args);
        // Each subscription to the returned Observable runs call() on this same fragment instance,
        // so the arguments and the target fragment must be set before anyone subscribes.
        confirmDialog.setTargetFragment(fragment, 0);

        return Observable.create(confirmDialog);
    }


    @Override
    public void onDestroy() {
        // A dialog that the system recreated has no subscriber.
        if (subscriber != null && !subscriber.isUnsubscribed()) {
            subscriber.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void call(Subscriber<? super Boolean> emitter) {
        // Unsubscribing dismisses the dialog unless the fragment is already being removed;
        // onDestroy triggers this path as well.
        emitter.add(rx.subscriptions.BooleanSubscription.create(new rx.functions.Action0() {
            @Override
            public void call() {
                if (!isRemoving()) {
                    dismiss();
                }
            }
        }));
        // Set before the dialog is shown, because onCreateDialog(Bundle) adds the OK and Cancel buttons only
        // when a subscriber is present.
        subscriber = emitter;
        show(getTargetFragment().getFragmentManager(), ConfirmDialog.fragmentTag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps this fragment, and so the subscriber field, across activity
        // recreation; with setCancelable(false) the only ways to close the dialog are the two
        // buttons or an unsubscription.
        setRetainInstance(true);
        setCancelable(false);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        int title = getArguments().getInt("title");
        // A title id of 0, which getInt returns for a missing key, leaves the dialog without a
        // title, while the message is always set.
        if (title != 0) {
            builder.setTitle(title);
        }
        int message = getArguments().getInt("message");
        builder.setMessage(message);

        if (subscriber != null) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() closes the dialog before false is sent; both listeners check
                    // isUnsubscribed, so no value is emitted after an unsubscription.
                    dialog.cancel();
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the dialog, as it is torn down with the view, from
        // reporting a dismissal to this retained fragment.
        if ((getDialog() != null) && (getRetainInstance()))
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
