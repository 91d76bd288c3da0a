/*
 * Exercises list import end to end and in parts. Files are written into the emulated downloads
 * folder, then picked through MainActivity's menu and HYFileChooserActivity, with the chooser's
 * result passed back by hand. The resulting list and meter rows are read back through the content
 * resolver. The UI steps must run in order: chooseFile, then pickType on the dialog it leaves,
 * then waitForImport. Other tests drive ListImporter directly through an RxJava TestSubscriber to
 * check the header, title, key and comment rules without the UI.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.zaldenex.hydrolinkmobile.dialog.ErrorDialogFragment;
import com.zaldenex.hydrolinkmobile.importer.ListImporter;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Ten columns split by three spaces; the WATER tests pair this header with ten-field data
     * rows.
     */
    static final String WATER_HEADER = "ID   Meter n°   Module n°   Notes   Street Address   Flat   Surname   Name   City   LatLon";

    private File downloads;
    private ContentResolver resolver;

    @Before
    public void storage() {
        // Storage is reported as mounted before anything resolves the downloads path or lists
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = new File(MainActivity.getDownloadsPath());
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private File write(String name, String... lines) throws Exception {
        File file = new File(downloads, name);
        // Lines are joined with \n and get no trailing newline. A name with a slash writes into a
        // subfolder, which must already exist.
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Rows of a table as "column=value" strings of the asked columns, in _id order. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = resolver.query(uri, columns, null, null, "_id");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                // A SQL NULL reaches StringBuilder.append as a null String and prints as "null".
                // So password=null below means no value, while latlon= means an empty string.
                row.append(i == 0 ? "" : " ").append(columns[i]).append('=').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    /** Menu "import list", then the chooser as Android runs it, tapping the file named. */
    private MainActivity_ chooseFile(String name) throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_import_list);
        // The chooser must be started for a result with the asserted request code, and pointed at
        // the downloads folder.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4687, request.requestCode);
        assertEquals(downloads.getAbsolutePath(), request.intent.getStringExtra("path"));

        ActivityController<HYFileChooserActivity> chooser = Robolectric.buildActivity(HYFileChooserActivity.class, request.intent).setup();
        final ListView list = chooser.get().findViewById(android.R.id.list);
        // The file list fills in asynchronously, so entries are only searched once the adapter has
        // rows.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int position = -1;
        // The loop keeps the position of the last entry whose file name equals the asked name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) position = i;
        }
        list.performItemClick(null, position, position);
        // A tap on a file is expected to finish the chooser at once.
        assertTrue(chooser.get().isFinishing());
        // The chooser's result code and intent are handed to main as Android would deliver them.
        // The settle afterwards lets main show its next dialog.
        shadowOf(main).receiveResult(request.intent, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        Host.settle();
        return main;
    }

    private void pickType(int which) throws Exception {
        // The newest dialog must be the list-type picker, checked by its title, before item
        // `which` is tapped.
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.import_select_list_type_title), shadowOf(types).getTitle());
        shadowOf(types).clickOnItem(which);
    }

    private void waitForImport(final MainActivity_ main) throws Exception {
        // The import runs under a fragment tagged ImportFragment.LOG_TAG. Its removal marks the
        // end of the import, whether it succeeded or failed.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ImportFragment.LOG_TAG) == null);
    }

    @Test
    public void importsA15tFileWithItsKeys() throws Exception {
        // The first line gives the list name and password, split by |. The keys file beside it
        // maps radio serial 12345 to a key, so meter 12345T, stored without its T, gets that key
        // and 12346 gets none.
        write("block.15t", "Block 7|abc", WATER_HEADER,
                "1;M1;12345T;cold;Via Roma;3;Rossi;Mario;Milano;45.1,9.2",
                "2;M2;12346;hot;Via Po;4;Bianchi;Anna;Torino;");
        write("block.15t.keys", "12345;00112233445566778899AABBCCDDEEFF");

        MainActivity_ main = chooseFile("block.15t");
        pickType(0);
        waitForImport(main);

        // Type index 0 is expected to store meter_type 0. An empty LatLon field is stored as an
        // empty string, not NULL.
        assertEquals("[name=Block 7 password=abc meter_type=0 imported=1]",
                rows(ListColumns.CONTENT_URI, "name", "password", "meter_type", "imported").toString());
        assertEquals("[radio_serial=12345 water=cold latlon=45.1,9.2 password=00112233445566778899AABBCCDDEEFF, "
                        + "radio_serial=12346 water=hot latlon= password=null]",
                rows(MeterColumns.CONTENT_URI, "radio_serial", "water", "latlon", "password").toString());
        final ListView lists = main.findViewById(android.R.id.list);
        Host.waitFor(() -> Host.texts(lists).contains("Block 7"));
    }

    @Test
    public void otherFilesAreImportedAfterConfirmation() throws Exception {
        write("rooms.txt", "ignored first line", "ID   Module n°   Street   Flat   Surname   Name   City",
                "R1;555;Via Roma;1;Verdi;Luca;Pavia");

        MainActivity_ main = chooseFile("rooms.txt");
        // A file without the .15t extension gets a confirmation dialog first. The type picker
        // appears only after its positive button is clicked and the looper settles.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.import_confirm_strange_file_message), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        pickType(3);
        waitForImport(main);

        // Type index 3 is expected to store meter_type 4, and the list takes the file name without
        // its extension.
        assertEquals("[name=rooms meter_type=4]", rows(ListColumns.CONTENT_URI, "name", "meter_type").toString());
        assertEquals("[ident=R1 radio_serial=555 city=Pavia]", rows(MeterColumns.CONTENT_URI, "ident", "radio_serial", "city").toString());
    }

    @Test
    public void aRejectedFileEndsInTheErrorDialog() throws Exception {
        // A header with no data rows: the import fails with list_import_io_error and leaves no
        // list row behind.
        write("short.15t", "Title|pw", WATER_HEADER);

        MainActivity_ main = chooseFile("short.15t");
        pickType(0);
        waitForImport(main);
        // An extra settle lets the error dialog fragment be added after the import fragment goes
        // away.
        Host.settle();

        ErrorDialogFragment error = (ErrorDialogFragment) main.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG);
        assertEquals(R.string.list_import_io_error, error.getArguments().getInt("message"));
        assertTrue(rows(ListColumns.CONTENT_URI, "name").isEmpty());
    }

    @Test
    public void chooserListsFoldersFirstAndNavigatesBack() throws Exception {
        // Sets up a file, a visible folder and a hidden dot-folder, with one file inside the
        // visible folder.
        write("a.15t", "x");
        new File(downloads, "zeta").mkdir();
        new File(downloads, ".hidden").mkdir();
        write("zeta/inner.15t", "y");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HYFileChooserActivity.class)
                .putExtra("path", downloads.getAbsolutePath());
        final HYFileChooserActivity chooser = Robolectric.buildActivity(HYFileChooserActivity.class, intent).setup().get();
        Host.waitFor(() -> Host.texts(chooser.findViewById(android.R.id.content)).contains("a.15t"));
        // Folders are listed before files and the dot-folder is not listed. The subtitle shows the
        // current folder relative to the parent of the downloads folder.
        assertEquals("[zeta, a.15t]", Host.texts(chooser.findViewById(android.R.id.content)).toString());
        assertEquals("Download", chooser.getSupportActionBar().getSubtitle());

        ListView list = chooser.findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        Host.waitFor(() -> Host.texts(chooser.findViewById(android.R.id.content)).contains("inner.15t"));
        assertEquals("Download/zeta", chooser.getSupportActionBar().getSubtitle());

        // Both the home button and back move up one folder; each is tested after entering zeta
        // again.
        shadowOf(chooser).clickMenuItem(android.R.id.home);
        Host.waitFor(() -> Host.texts(chooser.findViewById(android.R.id.content)).contains("a.15t"));
        assertEquals("Download", chooser.getSupportActionBar().getSubtitle());

        ((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Host.waitFor(() -> Host.texts(chooser.findViewById(android.R.id.content)).contains("inner.15t"));
        chooser.onBackPressed();
        Host.waitFor(() -> Host.texts(chooser.findViewById(android.R.id.content)).contains("a.15t"));
        assertEquals("Download", chooser.getSupportActionBar().getSubtitle());

        // removing the storage cancels the chooser
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(downloads)));
        Host.settle();
        assertTrue(chooser.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());

        // a root that links to a folder elsewhere opens too
        File elsewhere = Files.createTempDirectory("elsewhere").toFile();
        Files.write(new File(elsewhere, "b.15t").toPath(), new byte[0]);
        File linked = new File(downloads.getParentFile(), "Linked");
        Files.createSymbolicLink(linked.toPath(), elsewhere.toPath());
        final HYFileChooserActivity linkedChooser = Robolectric.buildActivity(HYFileChooserActivity.class,
                new Intent(intent).putExtra("path", linked.getAbsolutePath())).setup().get();
        Host.waitFor(() -> Host.texts(linkedChooser.findViewById(android.R.id.content)).contains("b.15t"));
    }

    private TestSubscriber<Long> importFile(File file, ListType type) {
        // The asserts right after subscribe expect the importer to have finished, so ListImporter
        // has to emit on the subscribing thread.
        TestSubscriber<Long> subscriber = new TestSubscriber<>();
        Observable.create(new ListImporter(resolver, file.getAbsolutePath(), type)).subscribe(subscriber);
        return subscriber;
    }

    @Test
    public void headerColumnsMustFitTheListType() throws Exception {
        // Eight columns suit HEAT and DIVIDER but not WATER or ROOM_SENSOR, and six columns do not
        // suit GENERIC. Each rejection raises DialogErrorException and writes no list.
        File heat = write("heat.15t", "Heat|", "ID   Meter   Module   Street   Flat   Surname   Name   City", "1;M;9;S;F;Su;Na;Ci");
        importFile(heat, ListType.WATER).assertError(com.zaldenex.hydrolinkmobile.dialog.DialogErrorException.class);
        importFile(heat, ListType.ROOM_SENSOR).assertError(com.zaldenex.hydrolinkmobile.dialog.DialogErrorException.class);
        File six = write("six.15t", "Six|", "A   B   C   D   E   F", "1;2;3;4;5;6");
        importFile(six, ListType.GENERIC).assertError(com.zaldenex.hydrolinkmobile.dialog.DialogErrorException.class);
        assertTrue(rows(ListColumns.CONTENT_URI, "name").isEmpty());

        // In HEAT the second field becomes meter_serial. In DIVIDER it does not, and the third
        // field, 9, lands in notes.
        importFile(heat, ListType.HEAT).assertCompleted();
        importFile(heat, ListType.DIVIDER).assertCompleted();
        // an empty password is stored as none; DIVIDER takes its title from the file name
        assertEquals("[name=Heat password=null, name=heat password=null]", rows(ListColumns.CONTENT_URI, "name", "password").toString());
        assertEquals("[meter_serial=M notes=null, meter_serial=null notes=9]", rows(MeterColumns.CONTENT_URI, "meter_serial", "notes").toString());
    }

    @Test
    public void titleNeedsTheBarOnlyForTypesThatReadIt() throws Exception {
        // Without a | in the title line, WATER rejects the file. An empty title before the bar
        // makes the list take the file name, untitled.
        File noBar = write("nobar.15t", "Only title", WATER_HEADER, "1;M;9;w;S;F;Su;Na;Ci;");
        importFile(noBar, ListType.WATER).assertError(com.zaldenex.hydrolinkmobile.dialog.DialogErrorException.class);

        File untitled = write("untitled.15t", "|pw", WATER_HEADER, "1;M;9;w;S;F;Su;Na;Ci;");
        importFile(untitled, ListType.WATER).assertCompleted();
        assertEquals("[name=untitled password=pw]", rows(ListColumns.CONTENT_URI, "name", "password").toString());
    }

    @Test
    public void keysAreReadBesideTheListWhateverItsFolderAndNameHold() throws Exception {
        // The list file here has no extension and sits in a folder whose name has a dot. Its keys
        // are still read from block.15t.keys beside it.
        new File(downloads, "site.v2").mkdir();
        File list = write("site.v2/block", "B|", WATER_HEADER, "1;M1;12345;cold;S;F;Su;Na;Ci;");
        write("site.v2/block.15t.keys", "12345;00112233445566778899AABBCCDDEEFF");
        importFile(list, ListType.WATER).assertCompleted();
        assertEquals("[password=00112233445566778899AABBCCDDEEFF]", rows(MeterColumns.CONTENT_URI, "password").toString());
    }

    @Test
    public void commentsAreSkippedAndTheRadioSerialLosesItsT() throws Exception {
        // Lines starting with #, after optional spaces, are skipped, and so are empty lines. 4567T
        // is stored as 4567, while 1T is kept as written.
        File rooms = write("r.15t", "x", "A   B   C   D   E   F   G",
                "# a comment", "R1;4567T;S;F;Su;Na;Ci", "", "  #another", "R2;1T;S;F;Su;Na;Ci");
        importFile(rooms, ListType.ROOM_SENSOR).assertCompleted();
        assertEquals("[ident=R1 radio_serial=4567, ident=R2 radio_serial=1T]",
                rows(MeterColumns.CONTENT_URI, "ident", "radio_serial").toString());
    }
}
