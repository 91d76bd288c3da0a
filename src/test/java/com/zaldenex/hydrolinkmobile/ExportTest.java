/*
 * Drives list exports end to end under Robolectric. It seeds lists, meters and telegrams through
 * MeterRepository and Host, then starts an export from the meter list or through
 * ExportFragment.showExport. It answers the questions the export asks and compares the written
 * dump and CSV files with expected text. The helpers share one Host.Listening and keep the order
 * start, answer, wait for the end. Some cases run MeterDataExporter directly as an Observable to
 * check CSV rows per list type, and its errors, without the UI.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import com.zaldenex.hydrolinkmobile.dialog.ErrorDialogFragment;
import com.zaldenex.hydrolinkmobile.importer.MeterDataExporter;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.telegram.TelegramUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * A fixed reading time; WHEN renders it as dd-MM-yyyy HH:mm in the JVM's default zone, the
     * form the date column of the expected rows takes.
     */
    static final long DATE = 1700000000000L;
    static final String WHEN = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(DATE));
    /**
     * The doubled backslashes are Java escapes, so the header holds single backslashes, as in S\N.
     */
    static final String WATER_HEADER = "ID; Seriale Radio(Radio S\\N); Data e ora lettura (Reading Date and hour); "
            + "Seriale Contatore(Water Met. S\\N); Tipologia contatore(Water type); Cognome(Surname); Nome(name); Consumo (Comsumption)[m3]; "
            + "Codice allarme(Status byte code); Tipo dispositivo(Device type)";

    private ContentResolver resolver;
    private Host.Listening host;
    private File folder;

    @Before
    public void setUp() {
        // Each case starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        folder = new File(MainActivity.getAppFolderPath());
        host = new Host.Listening();
    }

    private static String read(File file) throws Exception {
        // Platform line separators become \n so expectations can use \n everywhere.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    private MeterListActivity_ exportFromTheMeterList(long listId) throws Exception {
        MeterListActivity_ activity = Robolectric.buildActivity(MeterListActivity_.class,
                SingleListActivity.createIntent(RuntimeEnvironment.getApplication(), listId)).setup().get();
        host.waitFor(() -> true);
        // The export starts from the activity's own menu, for the list id the intent carries.
        shadowOf(activity).clickMenuItem(R.id.action_single_list_export);
        return activity;
    }

    /** Waits for the worker's question and answers it. */
    private void answer(final AlertDialog previous, int messageId, int button) throws Exception {
        // A dialog counts only if it differs from previous, so a question answered earlier is
        // never matched again; null accepts any showing dialog.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The message check proves which question is being answered before the button is pressed.
        assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(question).getMessage());
        question.getButton(button).performClick();
    }

    private void waitForTheEnd(final FragmentActivity activity) throws Exception {
        // The export is over when its fragment exists, no progress dialog is shown and its private
        // subscriptions field, read by reflection, is unsubscribed.
        host.waitFor(() -> {
            ExportFragment export = (ExportFragment) activity.getSupportFragmentManager().findFragmentByTag(ExportFragment.LOG_TAG);
            return export != null && activity.getSupportFragmentManager().findFragmentByTag(
                    com.zaldenex.hydrolinkmobile.dialog.ProgressDialogFragment.TAG) == null
                    && ((rx.subscriptions.CompositeSubscription) org.robolectric.util.ReflectionHelpers.getField(export, "subscriptions")).isUnsubscribed();
        });
    }

    @Test
    public void waterListExportsReadingsAndManualMeasures() throws Exception {
        long listId = MeterRepository.createList(resolver, "Block 1", ListType.WATER, false);
        byte[] reading = Telegrams.tx3(11111111, 0x04, 12345);
        // Three meters: A has a reading, B only a manual measure1 of 77, and C nothing, so the
        // export first asks about incomplete readings.
        Host.telegram(Host.meter(listId, 11111111, "ident", "A", "holder_surname", "Rossi", "water", "cold"), reading, DATE);
        Host.meter(listId, 22222222, "ident", "B", "measure1", "77");
        Host.meter(listId, 33333333, "ident", "C");

        MeterListActivity_ activity = exportFromTheMeterList(listId);
        // Yes continues with the incomplete list.
        answer(null, R.string.misurazione_incompleta_message, AlertDialog.BUTTON_POSITIVE);
        waitForTheEnd(activity);

        // The dump holds the raw telegram as hex, and the list name Block 1 loses its space in
        // both file names.
        assertEquals(TelegramUtils.bytesToHex(reading) + "\n", read(new File(folder, "Block1.dump.txt")));
        // Meter C has neither a reading nor a measure and gets no row; A's status 0x04 appears as
        // 4 and its reading 12345 as 12.345.
        assertEquals(WATER_HEADER + "\n"
                + "A;11111111;" + WHEN + ";0;cold;Rossi;;12.345;4;TX3/TX4\n"
                + "B;22222222;;0;;;;77;;\n", read(new File(folder, "Block1.csv")));
    }

    @Test
    public void existingFilesAreReplacedOnlyAfterYes() throws Exception {
        long listId = MeterRepository.createList(resolver, "Heat", ListType.HEAT, false);
        Host.telegram(Host.meter(listId, 22222222, "ident", "H"), Telegrams.pcbRcu(22222222, 0x08, 1234), DATE);
        File csv = new File(folder, "Heat.csv");
        // A CSV with this list's name already exists, so the export asks before replacing it.
        Files.write(csv.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        final ListFragment lists = (ListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);

        ExportFragment.showExport(lists, resolver, listId, folder.getAbsolutePath());
        // No leaves the old CSV as it was and writes no dump.
        answer(null, R.string.export_ask_deletion_message, AlertDialog.BUTTON_NEGATIVE);
        waitForTheEnd(main);
        assertEquals("old", read(csv));
        assertFalse(new File(folder, "Heat.dump.txt").exists());

        // The declined dialog is remembered so the second run waits for a new question instead of
        // matching this one.
        AlertDialog declined = ShadowAlertDialog.getLatestAlertDialog();
        ExportFragment.showExport(lists, resolver, listId, folder.getAbsolutePath());
        answer(declined, R.string.export_ask_deletion_message, AlertDialog.BUTTON_POSITIVE);
        waitForTheEnd(main);
        // Only the end is compared, because the header comes first; PCB-RCU status 0x08 appears as
        // 8 and the heat energy as 1234.0Kwh.
        assertTrue(read(csv).endsWith("\nH;22222222;" + WHEN + ";0;;;1234.0Kwh;--;8;PCB RCU\n"));
    }

    @Test
    public void decliningMissingReadingsWritesNothing() throws Exception {
        long listId = MeterRepository.createList(resolver, "Unread", ListType.WATER, false);
        Host.meter(listId, 1);
        MeterListActivity_ activity = exportFromTheMeterList(listId);
        // Declining the incomplete-reading question ends the export before either file is created.
        answer(null, R.string.misurazione_incompleta_message, AlertDialog.BUTTON_NEGATIVE);
        waitForTheEnd(activity);
        assertFalse(new File(folder, "Unread.dump.txt").exists());
        assertFalse(new File(folder, "Unread.csv").exists());
    }

    /**
     * Starts an export from a fresh main activity and returns the message resource the error
     * dialog was opened with.
     */
    private int errorAfter(long listId, String path) throws Exception {
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListFragment lists = (ListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ExportFragment.showExport(lists, resolver, listId, path);
        host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG) != null);
        return main.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG).getArguments().getInt("message");
    }

    @Test
    public void errorsEndInTheErrorDialog() throws Exception {
        long empty = MeterRepository.createList(resolver, "Empty", ListType.WATER, false);
        // An existing but empty list, an id with no list, a null folder and a regular file used as
        // the folder each map to their own message.
        assertEquals(R.string.export_unrecoverable_error_message, errorAfter(empty, folder.getAbsolutePath()));
        assertEquals(R.string.export_list_name_problem_message, errorAfter(999, folder.getAbsolutePath()));
        assertEquals(R.string.export_directory_unavailable_message, errorAfter(empty, null));
        File notAFolder = new File(folder, "plain");
        Files.write(notAFolder.toPath(), new byte[0]);
        assertEquals(R.string.export_cannot_write_file_message, errorAfter(empty, notAFolder.getAbsolutePath()));

        // a dump file that cannot be deleted after "yes"
        long locked = MeterRepository.createList(resolver, "Locked", ListType.WATER, false);
        Host.meter(locked, 1);
        File dump = new File(folder, "Locked.dump.txt");
        // A non-empty directory sits at the dump path, which File.delete cannot remove, so
        // replacing it after yes fails.
        new File(dump, "inside").mkdirs();
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ExportFragment.showExport((ListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content),
                resolver, locked, folder.getAbsolutePath());
        // The latest dialog, left over from the earlier cases, is passed as previous so that only
        // the new question is answered.
        answer(ShadowAlertDialog.getLatestAlertDialog(), R.string.export_ask_deletion_message, AlertDialog.BUTTON_POSITIVE);
        host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG) != null);
        assertEquals(R.string.export_cannot_write_file_message,
                main.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG).getArguments().getInt("message"));
    }

    private String exportRows(long listId) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Files are named after the list id, and the exporter runs synchronously on this thread,
        // so assertCompleted can check at once.
        File raw = new File(folder, listId + ".dump.txt");
        File csv = new File(folder, listId + ".csv");
        TestSubscriber<Void> subscriber = new TestSubscriber<>();
        Observable.create(new MeterDataExporter(activity, listId, raw, csv, null)).subscribe(subscriber);
        subscriber.assertCompleted();
        String report = read(csv);
        // The header line is dropped, so callers compare data rows only.
        return report.substring(report.indexOf('\n') + 1);
    }

    @Test
    public void anUndeletableRawFileEndsTheExportWithAnError() throws Exception {
        long listId = MeterRepository.createList(resolver, "R", ListType.WATER, false);
        Host.meter(listId, 1);
        File raw = new File(folder, "R.dump.txt");
        // A non-empty directory at the raw path cannot be deleted, and the exporter reports this
        // as IllegalStateException.
        new File(raw, "inside").mkdirs();
        TestSubscriber<Void> subscriber = new TestSubscriber<>();
        Observable.create(new MeterDataExporter(Robolectric.buildActivity(FragmentActivity.class).setup().get(), listId, raw,
                new File(folder, "R.csv"), null)).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(subscriber);
        // The export runs on the io scheduler, so the wait lasts up to 5 seconds for the error.
        subscriber.awaitTerminalEvent(5, java.util.concurrent.TimeUnit.SECONDS);
        subscriber.assertError(IllegalStateException.class);
    }

    @Test
    public void aQuestionRecreatedWithoutItsExportClosesQuietly() {
        org.robolectric.android.controller.ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        // as the system brings it back after the app was stopped: the dialog alone, nobody waiting for the answer
        com.zaldenex.hydrolinkmobile.importer.ConfirmDialog question = new com.zaldenex.hydrolinkmobile.importer.ConfirmDialog();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("message", R.string.export_ask_deletion_message);
        question.setArguments(args);
        main.get().getSupportFragmentManager().beginTransaction().add(question, "question").commitNow();
        main.pause().stop().destroy(); // must not throw
    }

    @Test
    public void rowRulesPerListType() throws Exception {
        long dividers = MeterRepository.createList(resolver, "D", ListType.DIVIDER, false);
        long allocator = Host.meter(dividers, 44444444, "ident", "R", "notes", "kitchen");
        Host.telegram(allocator, Telegrams.rkn(44444444, 0x11, 9, 0, 0, 0, 0, 50, 0, 0, 0, 120, 0), DATE);
        Host.telegram(allocator, Telegrams.rkn(44444444, 0x13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 0), DATE);
        // Two RKN telegrams of the same allocator merge into one row whose last field lists both,
        // RKN1 RKN3, and the notes value kitchen fills its column.
        assertEquals("R;44444444;" + WHEN + ";;;kitchen;12.0;5.0;7.0;0.0;0.0;2304;2.6; RKN1 RKN3\n", exportRows(dividers));

        long rooms = MeterRepository.createList(resolver, "S", ListType.ROOM_SENSOR, false);
        // Room sensor values 2345 and 550 appear as 23.45 and 55.0.
        Host.telegram(Host.meter(rooms, 33333333, "ident", "S1"), Telegrams.amb(33333333, 0, 2345, 550), DATE);
        byte[] broken = Telegrams.amb(33333334, 0, 0, 0);
        // Byte 14 of the second sensor's frame is overwritten so that it parses as encrypted.
        broken[14] = 0x05;
        Host.telegram(Host.meter(rooms, 33333334, "ident", "S2"), broken, DATE);
        // an encrypted telegram without its key drops its row
        assertEquals("S1;33333333;" + WHEN + ";0;;;23.45;55.0\n", exportRows(rooms));
    }
}
