package com.zaldenex.hydrolinkmobile;

import a.a_2;
import a.d_2;
import a.e_2;
import a.f_2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.h;
import android.support.v4.app.l;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldenex.hydrolinkmobile.dialog.ErrorDialogFragment;
import com.zaldenex.hydrolinkmobile.importer.ListImporter;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;

import java.util.concurrent.TimeUnit;

/**
 * Headless fragment that runs one import of a list file on its own worker thread while
 * ImportProgressDialog is shown.
 */
public class ImportFragment extends android.support.v4.app.g {
    public static final String LOG_TAG = ImportFragment.class.toString();
    public static String PATH_KEY = "path";
    public static String TYPE_KEY = "type";
    HandlerThread workerThread;
    f_2 subscription;

    public static ImportFragment newInstance(String path, ListType listType) {
        ImportFragment fragment = new ImportFragment();
        Bundle args = new Bundle();
        args.putString(PATH_KEY, path);
        // The list type is stored by its ordinal and read back with a -1 default, so a missing
        // value never collides with a real type.
        args.putInt(TYPE_KEY, listType.ordinal());
        fragment.g(args);
        return fragment;
    }

    public static void showImport(l manager, ContentResolver cr, String path,
                                  ListType listType) {
        // Any earlier import fragment is removed first. The progress dialog's Cancel button finds
        // the fragment by this same LOG_TAG.
        ImportFragment fragment = (ImportFragment) manager
                .a(ImportFragment.LOG_TAG);
        if (fragment != null) {
            manager.a().a(fragment).b();
        }
        fragment = ImportFragment.newInstance(path, listType);
        manager.a().a(fragment, ImportFragment.LOG_TAG).b();
    }

    private void showProgressDialog() {
        // Reuses a dialog already registered under FRAGMENT_TAG, for example one restored after
        // recreation, instead of adding a second one.
        ImportProgressDialog fragment = (ImportProgressDialog) s()
                .a(ImportProgressDialog.FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ImportProgressDialog();
            s().a().a(fragment, ImportProgressDialog.FRAGMENT_TAG).b();
        }
        else {
            s().a().b(fragment);
        }
    }

    private void dismissProgressDialog() {
        ImportProgressDialog fragment = (ImportProgressDialog)
                q().f().a(ImportProgressDialog.FRAGMENT_TAG);
        if (fragment != null) {
            fragment.c();
        }
    }

    @Override
    public void F() {
        // Both fields stay null when a sanity check removed the fragment before setup. Quitting
        // the looper ends the "import" HandlerThread.
        super.F();
        if (subscription != null) {
            subscription.c();
        }
        if (workerThread != null) {
            workerThread.getLooper().quit();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(true);

        String path = l().getString(PATH_KEY);
        if (path == null) {     //sanity check
            // the fragment was not initialized properly, remove it and just return
            removeSelf();
        }
        else {
            int listTypeValue = l().getInt(TYPE_KEY, -1);
            if (listTypeValue == -1) {     //sanity check
                // the fragment was not initialized properly: remove it and just return
                removeSelf();
            }
            else {
                ListType listType = ListType.ofValue(listTypeValue).d();
                // The dialog is shown before the worker thread starts, so it is up before any
                // result can arrive.
                showProgressDialog();
                workerThread = new HandlerThread("import");
                workerThread.start();

                d_2 scheduler = a.a.a.a_2.a(new Handler(workerThread.getLooper()));

                subscription =
                        a_2.a(
                                a_2.a(
                                        new ListImporter(q().getContentResolver(), path, listType)),
                                a_2.a(1000L, TimeUnit.MILLISECONDS))
                                .b(scheduler)
                                .a(a.a.a.a_2.a())
                                .b(
                                        new e_2<Long>() {
                                            @Override
                                            public void a() {
                                                Log.v(ImportFragment.LOG_TAG, "onCompleted");
                                                // Completion and error both dismiss the dialog and
                                                // remove this fragment, so a finished import leaves
                                                // nothing attached.
                                                dismissProgressDialog();
                                                removeSelf();
                                            }

                                            @Override
                                            public void a(Throwable e) {
                                                Log.v(ImportFragment.LOG_TAG, "onError");
                                                dismissProgressDialog();
                                                ErrorDialogFragment.showIfNotShown(s(), e);
                                                removeSelf();
                                            }

                                            @Override
                                            public void a(Long l) {
                                                Log.v(ImportFragment.LOG_TAG, "onNext: " + l);
                                            }
                                        }
                                );
            }
        }
    }

    /**
     * Reached from the dialog's Cancel button and again from its onDismiss, so it can run more
     * than once per import.
     */
    public void cancel() {
        subscription.c();
    }

    void removeSelf() {
        l manager = q().f();
        ImportProgressDialog fragment = (ImportProgressDialog)
                manager.a(ImportProgressDialog.FRAGMENT_TAG);
        manager.a().a(this).b();
    }

    /**
     * Indeterminate progress dialog for ImportFragment. Cancelling or dismissing it stops the
     * running import.
     */
    public static class ImportProgressDialog extends android.support.v4.app.f {
        public static final String FRAGMENT_TAG = ImportProgressDialog.class.toString();

        /**
         * Creates the indeterminate import progress dialog with a cancel button.
         *
         * @return a new Dialog instance to be displayed by the Fragment.
         */
        @Override
        public Dialog c(Bundle savedInstanceState) {
            ProgressDialog dialog =
                    new ProgressDialog(q());
            dialog.setTitle(R.string.import_progress_title);
            dialog.setMessage(a(R.string.import_progress_message));
            dialog.setIndeterminate(true);
            // Back and outside touches do not close it. The Cancel button is the user's only way
            // out.
            dialog.setCancelable(false);
            dialog.setButton(Dialog.BUTTON_NEGATIVE, a(android.R.string.cancel),
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ImportFragment) s()
                                    .a(ImportFragment.LOG_TAG)).cancel();
                        }
                    });
            c(true);
            return dialog;
        }

        /**
         * When the dialog is dismissed, cancels the running import, if any.
         *
         * @param dialog the DialogInterface which was dismissed.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // in case we are dismissing after a cancellation...
            h activity = q();
            // On dismissal the activity may already be gone, or the import fragment already
            // removed after completing.
            if (null != activity) {
                ImportFragment cf = (ImportFragment)
                        activity.f().a(ImportFragment.LOG_TAG);
                if (null != cf) {
                    cf.cancel();
                }
            }
        }
    }
}
