/*
 * Robolectric tests that drive the meter-lists start screen through its options menu, its row
 * context menu and its dialogs, then check the provider rows and exported files that result.
 * start() launches a fresh MainActivity_ before each test, with external storage reported as
 * mounted. newList and newMeter insert data straight through the activity's ContentResolver, and
 * count reads row totals back. contextAction imitates a long-press followed by a menu pick.
 * latestDialog lets pending work run before it fetches the newest AlertDialog, so each dialog step
 * must come after the action that opens that dialog. The last two tests call the content provider
 * directly, without any UI.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsScreenTest {

    /**
     * Launched again for every test by start(), so no screen state carries over between tests.
     */
    private MainActivity_ activity;
    /**
     * This is the activity's own resolver, so rows inserted here are the same rows the lists
     * screen queries.
     */
    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        // The storage state is set before launch so that the activity starts with external storage
        // available; the export test writes into MainActivity.getAppFolderPath().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, and launching it with the
        // MAIN/LAUNCHER intent makes it start the way the home screen would.
        activity = Robolectric.buildActivity(MainActivity_.class, launcher).setup().get();
        resolver = activity.getContentResolver();
        // Pending work is run here so that every test begins after the screen's first load.
        Host.settle();
    }

    /**
     * The id is android.R.id.list, so the list is found anywhere in the activity's view tree,
     * including inside the fragment.
     */
    private ListView listView() {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Dialogs can be shown from posted work, so waiting first is what makes the newest dialog the
     * one the preceding action opened.
     */
    private AlertDialog latestDialog() throws Exception {
        Host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Long-presses the row of the list with this id and picks a context menu item. */
    private void contextAction(final long listId, int itemId) throws Exception {
        // The loop below needs rows to search; on an empty list the position would stay -1.
        Host.waitFor(() -> listView().getCount() > 0);
        int position = -1;
        // The loop keeps the last position whose row id equals listId, and -1 when no row shows
        // that list.
        for (int i = 0; i < listView().getCount(); i++) {
            if (listView().getItemIdAtPosition(i) == listId) position = i;
        }
        // No target view is passed; the menu info only carries the position and the id of the
        // list.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, listId);
        // The override hands the prepared info to the handler, in the way a real context-menu item
        // carries the pressed row.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // Passing FEATURE_CONTEXT_MENU makes Activity route the item to the context-item handlers
        // rather than the options menu.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    /**
     * Creates an imported WATER list and returns its id, which is parsed from the last path
     * segment of the URI returned by insert; the password may be null.
     */
    private long newList(String name, String password) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("password", password);
        values.put("imported", true);
        values.put("meter_type", ListColumns.ListType.WATER.getValue());
        return Long.parseLong(resolver.insert(ListColumns.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Adds a meter to listId and returns the new row id, taken from the last path segment of the
     * returned URI.
     */
    private long newMeter(long listId, int radio, String ident) {
        ContentValues values = new ContentValues();
        values.put("list_id", listId);
        values.put("radio_serial", radio);
        values.put("ident", ident);
        return Long.parseLong(resolver.insert(MeterColumns.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Counts every row behind the URI by querying with no projection or selection, then closes the
     * cursor.
     */
    private int count(android.net.Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void launcherShowsTheListsScreen() throws Exception {
        // The title and the empty-state text are read from the fresh launch, before any list
        // exists, so the first text under the content view is the no-data message.
        assertEquals("Meter lists", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MeterListFragment);
        assertEquals(activity.getString(R.string.fragment_main_no_data),
                Host.texts(activity.findViewById(android.R.id.content)).get(0));
        // the debug items stay hidden and the overflow item is dropped
        assertEquals("[Import list, Create sniff list, Allocator password, OMS password, About]",
                Host.visibleTitles(Host.optionsMenu(activity)).toString());
    }

    @Test
    public void createSniffListAddsAnAllList() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_create_sniff_list);
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Street 5");
        // The positive button saves the typed name as a new list, which the list view then shows
        // together with the ALL type label.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Host.waitFor(() -> listView().getCount() == 1);
        Host.waitFor(() -> Host.texts(listView()).contains("Street 5"));
        assertTrue(Host.texts(listView()).contains(activity.getString(R.string.list_type_all)));
        // Row 0 is the only list, so its id is the one that was just created.
        assertEquals(ListColumns.ListType.ALL, MeterRepository.getListType(resolver, listView().getItemIdAtPosition(0)));

        // Cancel creates nothing
        shadowOf(activity).clickMenuItem(R.id.action_create_sniff_list);
        dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Other");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        // Still 1: the cancelled dialog added no second list.
        assertEquals(1, count(ListColumns.CONTENT_URI));
    }

    @Test
    public void renameFromTheContextMenu() throws Exception {
        // The name set here is expected as the message of the rename dialog.
        long listId = newList("Old", null);
        contextAction(listId, R.id.main_activity_context_rename);
        AlertDialog dialog = latestDialog();
        assertEquals("Old", shadowOf(dialog).getMessage());
        ((EditText) shadowOf(dialog).getView()).setText("New");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.texts(listView()).contains("New"));
        // The check is made against the provider as well as the row text, so the new name has
        // really been stored.
        assertEquals("New", MeterRepository.getListName(resolver, listId));
    }

    @Test
    public void deleteRemovesTheListWithItsMetersAndTelegrams() throws Exception {
        long listId = newList("Gone", null);
        // The second list and its meter must survive the deletion of the first, which shows that
        // the cascade is limited to listId.
        long kept = newList("Kept", null);
        long meterId = newMeter(listId, 12345, "A");
        newMeter(kept, 777, "B");
        ContentValues telegram = new ContentValues();
        telegram.put("type", "*");
        telegram.put("telegram_blob", new byte[]{1, 2, 3});
        // The telegram hangs off the first list's meter, so it should disappear only through the
        // cascade.
        resolver.insert(TelegramColumns.getTelegramsUriForMeterId(String.valueOf(meterId)), telegram);

        contextAction(listId, R.id.main_activity_context_delete);
        AlertDialog dialog = latestDialog();
        // Answering no to the confirmation must leave both lists in place.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(2, count(ListColumns.CONTENT_URI));

        contextAction(listId, R.id.main_activity_context_delete);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, 1 list, 1 meter (the one in the kept list) and 0 telegrams remain.
        Host.waitFor(() -> listView().getCount() == 1);
        assertEquals(1, count(ListColumns.CONTENT_URI));
        assertEquals(1, count(MeterColumns.CONTENT_URI));
        assertEquals(0, count(TelegramColumns.CONTENT_URI));
    }

    @Test
    public void export15tWritesTheFileAndAsksBeforeReplacingIt() throws Exception {
        long listId = newList("Block A-1", null);
        // The meters are inserted with 300 before 200, but the expected file lists A;;200 before
        // B;;300.
        newMeter(listId, 300, "B");
        newMeter(listId, 200, "A");
        // The file name is the list name with its space and hyphen dropped, so "Block A-1" becomes
        // BlockA1.15t.
        final File file = new File(MainActivity.getAppFolderPath(), "BlockA1.15t");
        final String expected = "|\n"
                + "ID   Meter n°   Module n°   Notes   Street Address   Flat   Surname   Name   City   LatLon\n"
                + "A;;200;;;;;;;\n"
                + "B;;300;;;;;;;";

        contextAction(listId, R.id.main_activity_context_export_15);
        // The export runs on a writer thread, so the test waits until the file exists and its
        // content matches.
        Host.waitFor(() -> file.exists() && expected.equals(read(file)));

        // Overwriting the file with a marker makes the next export find an existing file and ask
        // before replacing it.
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        contextAction(listId, R.id.main_activity_context_export_15);
        AlertDialog ask = latestDialog();
        assertEquals(activity.getString(R.string.export_ask_deletion_message), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        // Declining the question leaves the marker content untouched.
        assertEquals("old", read(file));

        contextAction(listId, R.id.main_activity_context_export_15);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the question rewrites the file with the full expected content.
        Host.waitFor(() -> expected.equals(read(file)));

        // a list without meters gets the header lines only, and the writer thread ends normally
        final List<Throwable> crashes = new ArrayList<>();
        // Exceptions thrown on the writer thread would otherwise go unseen, so the default handler
        // collects them until it is reset below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        long empty = newList("Empty", null);
        final File emptyFile = new File(MainActivity.getAppFolderPath(), "Empty.15t");
        contextAction(empty, R.id.main_activity_context_export_15);
        // The expected header is everything before "A;": the "|" line and the column line, each
        // followed by a newline.
        Host.waitFor(() -> emptyFile.exists() && expected.substring(0, expected.indexOf("A;")).equals(read(emptyFile)));
        Host.settle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    /**
     * Line separators are normalised to "\n", so the expected strings match on any platform.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    @Test
    public void exportOpensTheExportFragment() throws Exception {
        long listId = newList("L", null);
        contextAction(listId, R.id.main_activity_context_export);
        Host.settle();
        // The export fragment is looked up by its LOG_TAG, and its arguments must carry the list
        // id and the app folder path.
        ExportFragment export = (ExportFragment) activity.getSupportFragmentManager().findFragmentByTag(ExportFragment.LOG_TAG);
        assertEquals(listId, export.getArguments().getLong(ExportFragment.LIST_ID_KEY));
        assertEquals(MainActivity.getAppFolderPath(), export.getArguments().getString(ExportFragment.PATH_KEY));
    }

    @Test
    public void tapOpensTheMeterListOfThatList() throws Exception {
        long listId = newList("Tap", null);
        Host.waitFor(() -> listView().getCount() == 1);
        View row = listView().getChildAt(0);
        // Row 0 is the only list, so clicking it with listId should start MeterListActivity_ with
        // that id in the "list_id" extra.
        listView().performItemClick(row, 0, listId);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeterListActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(listId, next.getLongExtra("list_id", -1));
    }

    @Test
    public void aboutOpensTheInfoPage() {
        // The started activity is checked by class name only.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void providerDeletesMetersWithTheirTelegramsAndTellsTheirWatchers() {
        long listId = newList("P", null);
        long meterId = newMeter(listId, 1, "A");
        ContentValues telegram = new ContentValues();
        telegram.put("type", "*");
        telegram.put("telegram_blob", new byte[]{1});
        resolver.insert(TelegramColumns.getTelegramsUriForMeterId(String.valueOf(meterId)), telegram);
        final List<String> told = new ArrayList<>();
        // A ContentObserver created with a null handler has onChange called directly, so told is
        // already filled when the provider call returns.
        android.database.ContentObserver watcher = new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, android.net.Uri uri) {
                told.add(uri.getPath());
            }
        };
        // Both registrations pass true, so changes to descendant URIs are reported as well.
        resolver.registerContentObserver(MeterColumns.CONTENT_URI, true, watcher);
        resolver.registerContentObserver(TelegramColumns.NOTIFICATION_URI, true, watcher);

        ContentValues hidden = new ContentValues();
        hidden.put("no_show", 1);
        // Hiding the list's telegrams updates exactly one row, the single telegram, and must
        // notify the telegrams notification URI.
        assertEquals(1, resolver.update(TelegramColumns.getTelegramsUriForList(String.valueOf(listId)), hidden, null, null));
        assertTrue(told.toString(), told.contains(TelegramColumns.NOTIFICATION_URI.getPath()));

        // Deleting the meter by its id must also delete its telegram, leaving 0 rows in the
        // telegram table.
        assertEquals(1, resolver.delete(MeterColumns.getMeterUriForId(meterId), null, null));
        assertEquals(0, count(TelegramColumns.CONTENT_URI));

        newMeter(listId, 2, "B");
        // The list is cleared before the delete by list, so only the notification from that delete
        // is checked.
        told.clear();
        // Deleting by the list's meters URI removes the one new meter and must notify the meters
        // URI.
        assertEquals(1, resolver.delete(MeterColumns.getMetersUriForList(String.valueOf(listId)), null, null));
        assertTrue(told.toString(), told.contains(MeterColumns.CONTENT_URI.getPath()));
    }

    @Test
    public void providerRefusesAListWithoutName() {
        ContentValues values = new ContentValues();
        values.put("imported", false);
        values.put("meter_type", 3);
        // An insert without "name" must throw IllegalArgumentException with this exact message and
        // store nothing.
        try {
            resolver.insert(ListColumns.CONTENT_URI, values);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Missing column name", expected.getMessage());
        }
        assertFalse(count(ListColumns.CONTENT_URI) > 0);
    }
}
