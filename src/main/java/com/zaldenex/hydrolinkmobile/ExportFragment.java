package com.zaldenex.hydrolinkmobile;

import a.a_2;
import a.c.b_2;
import a.c.e;
import a.d_2;
import a.e_2;
import a.f_2;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.u;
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

/**
 * Headless fragment: it inflates no view and runs one export of a meter list into files under a
 * given directory. It asks the user before overwriting files or exporting a list with missing
 * readings.
 */
public class ExportFragment extends android.support.v4.app.g {
    public static String LIST_ID_KEY = "listID";
    public static String PATH_KEY = "path";
    public static final String LOG_TAG = ExportFragment.class.toString();
    public static String DUMP_FILE_SUFFIX = ".dump.txt";
    private HandlerThread workerThread;

    public static ExportFragment newInstance(long listID, String path) {
        ExportFragment fragment = new ExportFragment();
        Bundle args = new Bundle();
        args.putLong(LIST_ID_KEY, listID);
        args.putString(PATH_KEY, path);
        fragment.g(args);
        return fragment;
    }

    private File dumpFile;
    private File csvFile;

    /**
     * Any earlier export fragment under the same tag is removed first, so at most one export
     * fragment is attached at a time.
     */
    public static void showExport(android.support.v4.app.g parent, ContentResolver cr, final Long listID,
                                  final String path) {
        ExportFragment prevFragment = (ExportFragment) parent.s().a(ExportFragment.LOG_TAG);
        if (prevFragment != null) {
            parent.s().a().a(prevFragment).b();
        }
        ExportFragment fragment = ExportFragment.newInstance(listID, path);
        fragment.a(parent, 0);
        parent.s().a().a(fragment, ExportFragment.LOG_TAG).b();
    }

    private File xlsFile;

    private a.j.b_2 subscriptions;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        boolean granted =
                android.support.v4.app.a_2.a(q(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!granted)
            android.support.v4.app.a_2.a(q(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

        granted =
                android.support.v4.app.a_2.a(q(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!granted)
            android.support.v4.app.a_2.a(q(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);

        e(true);
        final String path = l().getString(PATH_KEY);
        final long listID = l().getLong(LIST_ID_KEY, -1);
        // getLong falls back to -1 only when no list id was stored, so -1 works as the "not
        // initialized" marker.
        if (listID == -1) {     //sanity check
            // the fragment was not initialized properly, remove it and just return
            s().a().a(this).b();
        } else {
            subscriptions = new a.j.b_2();
            workerThread = new HandlerThread("export");
            workerThread.start();
            // Work posted to this Handler runs on the "export" HandlerThread, not the main thread.
            // F() quits that thread's looper.
            final d_2 scheduler = a.a.a.a_2.a(new Handler(workerThread.getLooper()));

            // Same PATH_KEY value as path: the null check below uses path, while the file names
            // are built from dir.
            final String dir = l().getString(PATH_KEY);

            a_2 export =
                    a_2.a(new a_2.a_3<a_2<Void>>() {
                @Override
                public void a(e_2<? super a_2<Void>> emitter) {
                    if (path == null) {
                        emitter.a(new DialogErrorException(
                                R.string.export_directory_unavailable_title,
                                R.string.export_directory_unavailable_message));
                        return;
                    }
                    String listName =
                            com.zaldenex.hydrolinkmobile.provider.MeterRepository.getMeterName(
                                    q().getContentResolver(), listID);
                    if (listName == null) {
                        emitter.a(new DialogErrorException(
                                R.string.export_list_name_problem_title,
                                R.string.export_list_name_problem_message));
                        return;
                    }
                    // Non-word characters are stripped from the list name. By default \w covers
                    // only ASCII letters, digits and underscore, so "Città 1" becomes "Citt1" and
                    // the dump file becomes "Citt1.dump.txt".
                    dumpFile =
                            new File(dir, listName.replaceAll("[^\\w]", "") + DUMP_FILE_SUFFIX);
                    csvFile = new File(dir, listName.replaceAll("[^\\w]", "") + ".csv");
                    xlsFile = new File(dir, listName.replaceAll("[^\\w]", "") + ".xls");
                    // One existing file among the three is enough to ask the user before going on.
                    if (dumpFile.exists() || csvFile.exists() || xlsFile.exists()) {
                        // files already exist
                        boolean deletionConfirmed =
                                (Boolean) ConfirmDialog.showConfirm(ExportFragment.this,
                                        R.string.export_ask_deletion_title,
                                        R.string.export_ask_deletion_message).h().a();

                        // The answer is read as a plain Boolean before the step continues.
                        // Declining returns without passing an item, so the existing files stay
                        // and nothing is exported.
                        if (!deletionConfirmed) {
                            emitter.a();
                            return;
                        } else {
                            dumpFile.delete();
                            while (dumpFile.exists()) {
                                Log.d("prova", String.valueOf(dumpFile.delete()));
                            }
                            csvFile.delete();
                        }
                    }

                    // Counts over the list's telegrams: the number of distinct meters in the list,
                    // and how many of them have at least one reading.
                    Cursor c = q().getContentResolver().query(
                            HydrolinkContract.TelegramColumns.getTelegramsUriForList(String.valueOf(listID)),
                            new String[]{
                              "count(distinct meter._id) AS count_meters",
                              "count(distinct telegram.meter_id) AS count_meters_with_a_read"
                            },
                            null, null, null);
                    c.moveToFirst();

                    int countMeters = c.getInt(0);
                    int countMetersWithRead = c.getInt(1);

                    c.close();

                    // Example: 10 meters with 8 read leaves 2 without a reading, so the user must
                    // confirm an incomplete export. When the counts are equal, no question is
                    // asked.
                    if (countMeters - countMetersWithRead > 0) {
                        boolean confirmIncompleteTelegrams = (Boolean) ConfirmDialog.showConfirm(ExportFragment.this, R.string.misurazione_incompleta_title, R.string.misurazione_incompleta_message).h().a();
                        if (! confirmIncompleteTelegrams) {
                            emitter.a();
                            return;
                        }
                    }

                    // This is the only place an item is passed on. Every earlier return ends
                    // without one, so the steps chained below run only after all checks pass.
                    emitter.a((a_2<Void>) null);
                    emitter.a();
                }
            })
                    .a(new b_2<Object>() {
                        // Shows the progress dialog once the checks have passed. Its callback
                        // calls subscriptions.c(), the same call made on completion, on error and
                        // in F().
                        @Override
                        public void a(Object s) {
                            f_2 subscription = ProgressDialogFragment.showProgress(ExportFragment.this,
                                    com.zaldenex.hydrolinkmobile.R.string.export_progress_title,
                                    R.string.export_progress_message)
                                    .b(a.a.a.a_2.a())
                                    .b((new b_2<Void>() {
                                        @Override
                                        public void a(Void x) {
                                            subscriptions.c();
                                        }
                                    }));
                            subscriptions.a(subscription);
                        }
                    })
                    .b((new e<Object, a_2<?>>() {
                        @Override
                        public a_2<?> b(Object s) {
                            // The exporter is built only here, after the first step has assigned
                            // dumpFile, csvFile and xlsFile. Building it earlier would capture
                            // null files.
                            MeterDataExporter exporter =
                                    new MeterDataExporter(q(), listID, dumpFile, csvFile,
                                            xlsFile);
                            return a_2.a(exporter)
                                    .b(scheduler);
                        }
                    }))
                    .b(a_2.a(1000L, TimeUnit.MILLISECONDS)
                            .d());

            // Kept in subscriptions so that F() and each terminal callback release it together.
            subscriptions.a(export.b(scheduler).a(a.a.a.a_2.a()).b(
                    new e_2<Boolean>() {
                        @Override
                        public void a() {
                            Log.v(ExportFragment.LOG_TAG, "onCompleted");
                            subscriptions.c();
                        }

                        @Override
                        public void a(Boolean s) {
                            Log.v(ExportFragment.LOG_TAG, "onNext: " + s);
                        }

                        @Override
                        public void a(Throwable e) {
                            // A DialogErrorException raised by the checks carries its own title
                            // and message resources for the dialog shown here.
                            Log.v(ExportFragment.LOG_TAG, "onError " + e.getStackTrace());
                            e.printStackTrace();
                            u activity = (u) n();
                            ErrorDialogFragment.showIfNotShown(s(), e);
                            subscriptions.c();
                        }
                    }));
        }
    }

    @Override
    public void F() {
        // subscriptions and workerThread stay null when the -1 check removed the fragment before
        // setup, hence the guards.
        super.F();
        if (subscriptions != null) {
            subscriptions.c();
        }
        if (workerThread != null) {
            workerThread.getLooper().quit();
        }
    }
}
