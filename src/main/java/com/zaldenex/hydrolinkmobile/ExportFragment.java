/*
 * Runs an export of one meter list into files of a chosen directory from a headless, retained
 * fragment. showExport replaces any earlier export fragment, and newInstance passes the list id
 * and path as arguments. onCreate builds one Rx chain on a private HandlerThread. It first checks
 * the path, the list name, any existing files and any unread meters, and blocking confirm dialogs
 * can stop it there; after that come a progress dialog and MeterDataExporter, with results
 * observed on the main thread. All subscriptions sit in one CompositeSubscription, which
 * completion, error, the progress dialog callback and onDestroy unsubscribe; onDestroy also quits
 * the worker looper.
 */
package com.zaldenex.hydrolinkmobile;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldenex.hydrolinkmobile.dialog.DialogErrorException;
import com.zaldenex.hydrolinkmobile.dialog.ErrorDialogFragment;
import com.zaldenex.hydrolinkmobile.dialog.ProgressDialogFragment;
import com.zaldenex.hydrolinkmobile.importer.ConfirmDialog;
import com.zaldenex.hydrolinkmobile.importer.MeterDataExporter;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ExportFragment extends android.support.v4.app.Fragment {
    /**
     * newInstance stores the list id and the output directory under these argument keys, and
     * onCreate reads them back with the same keys.
     */
    public static String LIST_ID_KEY = "listID";
    public static String PATH_KEY = "path";
    /**
     * Also serves as the fragment tag, so showExport can find and replace an earlier export
     * fragment.
     */
    public static final String LOG_TAG = ExportFragment.class.toString();
    public static String DUMP_FILE_SUFFIX = ".dump.txt";
    /**
     * Runs both the pre-export checks and the exporter. It is created only when a valid list id is
     * present and stays null otherwise.
     */
    private HandlerThread workerThread;

    public static ExportFragment newInstance(long listID, String path) {
        ExportFragment fragment = new ExportFragment();
        Bundle args = new Bundle();
        args.putLong(LIST_ID_KEY, listID);
        args.putString(PATH_KEY, path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The check step sets these once the list name is known, and the export step reads them later,
     * so the check must run first.
     */
    private File dumpFile;
    private File csvFile;

    /**
     * Removes any export fragment already attached under LOG_TAG before adding the new one, so a
     * new export replaces an earlier one instead of running beside it.
     */
    public static void showExport(android.support.v4.app.Fragment parent, ContentResolver cr, final Long listID,
                                  final String path) {
        ExportFragment prevFragment = (ExportFragment) parent.getFragmentManager().findFragmentByTag(ExportFragment.LOG_TAG);
        if (prevFragment != null) {
            parent.getFragmentManager().beginTransaction().remove(prevFragment).commit();
        }
        ExportFragment fragment = ExportFragment.newInstance(listID, path);
        fragment.setTargetFragment(parent, 0);
        parent.getFragmentManager().beginTransaction().add(fragment, ExportFragment.LOG_TAG).commit();
    }

    private File xlsFile;

    private rx.subscriptions.CompositeSubscription subscriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view: the fragment only hosts the export work and its dialogs.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission requests are asynchronous; the setup below goes on without waiting for the
        // user's answer.
        boolean granted =
                android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!granted)
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

        granted =
                android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!granted)
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);

        // Keeps this instance, and with it the running chain and worker thread, across
        // configuration changes.
        setRetainInstance(true);
        final String path = getArguments().getString(PATH_KEY);
        // -1 marks a missing list id. In that case the fragment removes itself, and subscriptions
        // and workerThread stay null, which onDestroy checks for.
        final long listID = getArguments().getLong(LIST_ID_KEY, -1);
        if (listID == -1) {     //sanity check
            // the fragment was not initialized properly, remove it and just return
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            subscriptions = new rx.subscriptions.CompositeSubscription();
            workerThread = new HandlerThread("export");
            workerThread.start();
            // Work posted to this Handler runs on the "export" HandlerThread, not the main thread.
            // onDestroy() quits that thread's looper.
            final Scheduler scheduler = rx.android.schedulers.AndroidSchedulers.from(workerThread.getLooper());

            // Emits one item only when every check passes; that item then shows the progress
            // dialog and is flat-mapped into the exporter. Ending with onCompleted alone, as on a
            // declined confirmation, skips both.
            Observable export =
                    Observable.create(new Observable.OnSubscribe<Observable<Void>>() {
                @Override
                public void call(Subscriber<? super Observable<Void>> emitter) {
                    // A null path means there is no output directory; it is reported as a dialog
                    // error before any file is touched.
                    if (path == null) {
                        emitter.onError(new DialogErrorException(
                                R.string.export_directory_unavailable_title,
                                R.string.export_directory_unavailable_message));
                        return;
                    }
                    // This runs on the worker thread because the whole chain is subscribed on
                    // scheduler; a null name means the list name could not be read.
                    String listName =
                            com.zaldenex.hydrolinkmobile.provider.MeterRepository.getListName(
                                    getActivity().getContentResolver(), listID);
                    if (listName == null) {
                        emitter.onError(new DialogErrorException(
                                R.string.export_list_name_problem_title,
                                R.string.export_list_name_problem_message));
                        return;
                    }
                    // Non-word characters are stripped from the name. For example, "Via Roma 12/B"
                    // becomes "ViaRoma12B", giving ViaRoma12B.dump.txt, ViaRoma12B.csv and
                    // ViaRoma12B.xls in the target directory.
                    dumpFile =
                            new File(path, listName.replaceAll("[^\\w]", "") + DUMP_FILE_SUFFIX);
                    csvFile = new File(path, listName.replaceAll("[^\\w]", "") + ".csv");
                    xlsFile = new File(path, listName.replaceAll("[^\\w]", "") + ".xls");
                    // toBlocking().single() blocks the worker thread until the user answers the
                    // confirm dialog; a refusal completes the stream without exporting.
                    if (dumpFile.exists() || csvFile.exists() || xlsFile.exists()) {
                        // files already exist
                        boolean deletionConfirmed =
                                ConfirmDialog.showConfirm(ExportFragment.this,
                                        R.string.export_ask_deletion_title,
                                        R.string.export_ask_deletion_message).toBlocking().single();

                        if (!deletionConfirmed) {
                            emitter.onCompleted();
                            return;
                        } else {
                            dumpFile.delete();
                            // A dump file that cannot be deleted cannot be written either.
                            if (dumpFile.exists()) {
                                emitter.onError(new DialogErrorException(R.string.export_cannot_write_file_title,
                                        R.string.export_cannot_write_file_message));
                                return;
                            }
                            csvFile.delete();
                        }
                    }

                    // Counts all meters of the list and those with at least one telegram. For
                    // example, 10 meters with 8 read leaves 2 without a reading, which triggers a
                    // second confirmation.
                    Cursor c = getActivity().getContentResolver().query(
                            HydrolinkContract.TelegramColumns.getTelegramsUriForList(String.valueOf(listID)),
                            new String[]{
                              "count(distinct meter._id) AS count_meters",
                              "count(distinct telegram.meter_id) AS count_meters_with_a_read"
                            },
                            null, null, null);
                    // The aggregate query yields a single row, which is read before the cursor is
                    // closed.
                    c.moveToFirst();

                    int countMeters = c.getInt(0);
                    int countMetersWithRead = c.getInt(1);

                    c.close();

                    if (countMeters - countMetersWithRead > 0) {
                        // Blocks the worker thread again, as with the deletion question; declining
                        // ends the stream with no export.
                        boolean confirmIncompleteTelegrams = ConfirmDialog.showConfirm(ExportFragment.this, R.string.misurazione_incompleta_title, R.string.misurazione_incompleta_message).toBlocking().single();
                        if (! confirmIncompleteTelegrams) {
                            emitter.onCompleted();
                            return;
                        }
                    }

                    // The null item is only a go signal; neither doOnNext nor flatMap reads its
                    // value.
                    emitter.onNext(null);
                    emitter.onCompleted();
                }
            })
                    .doOnNext(new Action1<Object>() {
                        // Shows the progress dialog once the checks have passed. Its callback
                        // calls subscriptions.unsubscribe(), the same call made on completion, on error and
                        // in onDestroy().
                        @Override
                        public void call(Object s) {
                            Subscription subscription = ProgressDialogFragment.showProgress(ExportFragment.this,
                                    com.zaldenex.hydrolinkmobile.R.string.export_progress_title,
                                    R.string.export_progress_message)
                                    .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe((new Action1<Void>() {
                                        @Override
                                        public void call(Void x) {
                                            subscriptions.unsubscribe();
                                        }
                                    }));
                            subscriptions.add(subscription);
                        }
                    })
                    .flatMap((new Func1<Object, Observable<?>>() {
                        @Override
                        public Observable<?> call(Object s) {
                            // Built from the file fields set by the check step. The exporter is
                            // subscribed on the same worker scheduler, and the merged one-second
                            // timer adds no items but holds completion until at least a second has
                            // passed, while an error still ends the chain at once.
                            MeterDataExporter exporter =
                                    new MeterDataExporter(getActivity(), listID, dumpFile, csvFile,
                                            xlsFile);
                            return Observable.create(exporter)
                                    .subscribeOn(scheduler);
                        }
                    }))
                    .mergeWith(Observable.timer(1000L, TimeUnit.MILLISECONDS)
                            .ignoreElements());

            // Kept in subscriptions so that onDestroy() and each terminal callback release it together.
            subscriptions.add(export.subscribeOn(scheduler).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                    new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                            // Completion, whether after the export or after a declined
                            // confirmation, releases every subscription, including the progress
                            // dialog's.
                            Log.v(ExportFragment.LOG_TAG, "onCompleted");
                            subscriptions.unsubscribe();
                        }

                        @Override
                        public void onNext(Boolean s) {
                            // Logs whatever the exporter emits; the items drive no further step.
                            Log.v(ExportFragment.LOG_TAG, "onNext: " + s);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.v(ExportFragment.LOG_TAG, "onError " + e.getStackTrace());
                            e.printStackTrace();
                            // The error is passed on as is, including a DialogErrorException with
                            // its title and message resources from the checks.
                            ErrorDialogFragment.showIfNotShown(getFragmentManager(), e);
                            subscriptions.unsubscribe();
                        }
                    }));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both may be null when onCreate found no list id.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        if (workerThread != null) {
            // The chain is unsubscribed first, then the looper is quit so the export HandlerThread
            // can end.
            workerThread.getLooper().quit();
        }
    }
}
