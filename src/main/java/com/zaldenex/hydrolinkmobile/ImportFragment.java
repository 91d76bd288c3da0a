/*
 * Imports a list file of a given ListType from a headless, retained fragment that shows a
 * cancellable progress dialog meanwhile. showImport replaces any earlier import fragment, and
 * newInstance stores the path and the type ordinal as arguments. onCreate checks both, shows the
 * dialog and subscribes a ListImporter on a private "import" HandlerThread, delivering results on
 * the main thread. Either terminal event dismisses the dialog and removes the fragment. The nested
 * dialog's cancel button and its onDismiss call cancel(), and onDestroy unsubscribes and quits the
 * worker looper.
 */
package com.zaldenex.hydrolinkmobile;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldenex.hydrolinkmobile.dialog.ErrorDialogFragment;
import com.zaldenex.hydrolinkmobile.importer.ListImporter;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;

import java.util.concurrent.TimeUnit;

public class ImportFragment extends android.support.v4.app.Fragment {
    /**
     * Also the fragment tag that showImport, the progress dialog's cancel button and onDismiss use
     * to find this fragment.
     */
    public static final String LOG_TAG = ImportFragment.class.toString();
    public static String PATH_KEY = "path";
    public static String TYPE_KEY = "type";
    /**
     * Both stay null if onCreate rejects its arguments, and onDestroy checks for that.
     */
    HandlerThread workerThread;
    Subscription subscription;

    public static ImportFragment newInstance(String path, ListType listType) {
        ImportFragment fragment = new ImportFragment();
        Bundle args = new Bundle();
        args.putString(PATH_KEY, path);
        // The list type travels as its ordinal int; onCreate turns it back into a type with
        // ListType.ofValue.
        args.putInt(TYPE_KEY, listType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Removes any import fragment already registered under LOG_TAG, then adds a fresh one, so a
     * new import replaces an earlier one.
     */
    public static void showImport(FragmentManager manager, ContentResolver cr, String path,
                                  ListType listType) {
        ImportFragment fragment = (ImportFragment) manager
                .findFragmentByTag(ImportFragment.LOG_TAG);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commit();
        }
        fragment = ImportFragment.newInstance(path, listType);
        manager.beginTransaction().add(fragment, ImportFragment.LOG_TAG).commit();
    }

    /**
     * Reuses a dialog already present under its tag and shows it, instead of adding a second one.
     */
    private void showProgressDialog() {
        ImportProgressDialog fragment = (ImportProgressDialog) getFragmentManager()
                .findFragmentByTag(ImportProgressDialog.FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ImportProgressDialog();
            getFragmentManager().beginTransaction().add(fragment, ImportProgressDialog.FRAGMENT_TAG).commit();
        }
        else {
            getFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    /**
     * Does nothing when no dialog is found under the tag.
     */
    private void dismissProgressDialog() {
        ImportProgressDialog fragment = (ImportProgressDialog)
                getActivity().getSupportFragmentManager().findFragmentByTag(ImportProgressDialog.FRAGMENT_TAG);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (workerThread != null) {
            workerThread.getLooper().quit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so the import and its worker thread keep running.
        setRetainInstance(true);

        String path = getArguments().getString(PATH_KEY);
        if (path == null) {     //sanity check
            // the fragment was not initialized properly, remove it and just return
            removeSelf();
        }
        else {
            // -1 is the default for a missing type, since no ordinal is negative.
            int listTypeValue = getArguments().getInt(TYPE_KEY, -1);
            if (listTypeValue == -1) {     //sanity check
                // the fragment was not initialized properly: remove it and just return
                removeSelf();
            }
            else {
                // orNull gives null when ofValue finds no type, and that null is passed on to
                // ListImporter.
                ListType listType = ListType.ofValue(listTypeValue).orNull();
                showProgressDialog();
                workerThread = new HandlerThread("import");
                workerThread.start();

                Scheduler scheduler = rx.android.schedulers.AndroidSchedulers.from(workerThread.getLooper());

                // The importer and a one-second timer are merged. Completion therefore waits for
                // both, so the dialog stays up at least about a second, and the timer's single 0L
                // also reaches onNext. Work runs on the import thread and callbacks on the main
                // thread.
                subscription =
                        Observable.merge(
                                Observable.create(
                                        new ListImporter(getActivity().getContentResolver(), path, listType)),
                                Observable.timer(1000L, TimeUnit.MILLISECONDS))
                                .subscribeOn(scheduler)
                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        new Subscriber<Long>() {
                                            @Override
                                            public void onCompleted() {
                                                // Both terminal paths close the dialog first and
                                                // then remove this fragment, whose onDestroy then
                                                // releases the worker thread.
                                                Log.v(ImportFragment.LOG_TAG, "onCompleted");
                                                dismissProgressDialog();
                                                removeSelf();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                Log.v(ImportFragment.LOG_TAG, "onError");
                                                dismissProgressDialog();
                                                ErrorDialogFragment.showIfNotShown(getFragmentManager(), e);
                                                removeSelf();
                                            }

                                            @Override
                                            public void onNext(Long l) {
                                                Log.v(ImportFragment.LOG_TAG, "onNext: " + l);
                                            }
                                        }
                                );
            }
        }
    }

    public void cancel() {
        // After this, the subscriber above receives no further callbacks.
        subscription.unsubscribe();
    }

    void removeSelf() {
        // Uses the activity's support manager, the one MainActivity passes to showImport.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.beginTransaction().remove(this).commit();
    }

    public static class ImportProgressDialog extends android.support.v4.app.DialogFragment {
        public static final String FRAGMENT_TAG = ImportProgressDialog.class.toString();

        /**
         * Creates the indeterminate import progress dialog with a cancel button.
         *
         * @return a new Dialog instance to be displayed by the Fragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable, so back or an outside touch cannot close it. Only the cancel button
            // does, and it reaches the import through the ImportFragment tag.
            ProgressDialog dialog =
                    new ProgressDialog(getActivity());
            dialog.setTitle(R.string.import_progress_title);
            dialog.setMessage(getString(R.string.import_progress_message));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ImportFragment) getFragmentManager()
                                    .findFragmentByTag(ImportFragment.LOG_TAG)).cancel();
                        }
                    });
            setShowsDialog(true);
            return dialog;
        }

        /**
         * When the dialog is dismissed, cancels the running import, if any.
         *
         * @param dialog the DialogInterface which was dismissed.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Also runs when dismissProgressDialog closes the dialog after the import ends; a
            // repeated unsubscribe on a finished subscription has no further effect in RxJava.
            super.onDismiss(dialog);

            // in case we are dismissing after a cancellation...
            FragmentActivity activity = getActivity();
            // The activity is null once the dialog is detached, and the lookup is skipped then.
            if (null != activity) {
                ImportFragment importFragment = (ImportFragment)
                        activity.getSupportFragmentManager().findFragmentByTag(ImportFragment.LOG_TAG);
                if (null != importFragment) {
                    importFragment.cancel();
                }
            }
        }
    }
}
