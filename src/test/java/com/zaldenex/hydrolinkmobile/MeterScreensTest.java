/*
 * Robolectric tests for the single-list meter screen, the meter detail view, the address editor
 * and the map screen. Lists come from MeterRepository.createList, and meters and telegrams are
 * stored through the Host helpers into the application's resolver. open() then launches
 * MeterListActivity_ for a list and waits until the expected number of rows has loaded. row()
 * builds each row fresh from the adapter so that texts and colours can be checked, and column()
 * reads single meter columns back from the provider. Places stands in for Geocoder only in the
 * test configured with it, so map lookups give fixed answers.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.hydrolinkmobile.vt.MapActivity;
import com.zaldenex.hydrolinkmobile.vt.SetAddressActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeterScreensTest {

    /**
     * The same key encrypts test telegrams and, when stored as a meter password, lets the app
     * decrypt them; a meter holding any other password gets the bad-password text.
     */
    static final String KEY = "000102030405060708090A0B0C0D0E0F";

    /** The geocoding service: one known place, found by its address or its point. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * A new Address is built on every call, with coordinates 45.5 and 9.25 and a street,
         * number and locality, so a caller can change the returned object without affecting the
         * next lookup.
         */
        static Address place() {
            Address address = new Address(Locale.ITALY);
            address.setLatitude(45.5);
            address.setLongitude(9.25);
            address.setThoroughfare("Via Roma");
            address.setSubThoroughfare("7");
            address.setLocality("Milano");
            return address;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The match is on the prefix of the street name, so a full address line with a number
            // and city finds the place, and anything else, such as "Nowhere", gets an empty list.
            return name.startsWith("Via Roma") ? Collections.singletonList(place()) : Collections.<Address>emptyList();
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates are compared exactly, so only 45.5, 9.25 finds the place and a point
            // such as 10,10 gets no address.
            return latitude == 45.5 && longitude == 9.25 ? Collections.singletonList(place()) : Collections.<Address>emptyList();
        }
    }

    private ContentResolver resolver;
    /**
     * A new Host.Listening is created for each test, and most waits in this file go through it.
     */
    private Host.Listening host;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        host = new Host.Listening();
    }

    /** Lets the screens' loaders finish before the next test starts. */
    @After
    public void quiet() throws Exception {
        Host.settle();
    }

    private long list(ListType type) {
        // Every list is named "Block", which is why the meter screen's title is "Block"; only the
        // type changes between tests.
        return MeterRepository.createList(resolver, "Block", type, false);
    }

    private MeterListActivity_ open(long listId, final int rows) throws Exception {
        final MeterListActivity_ activity = Robolectric.buildActivity(MeterListActivity_.class,
                SingleListActivity.createIntent(RuntimeEnvironment.getApplication(), listId)).setup().get();
        // The adapter can still be null right after setup, so the wait checks for it before
        // counting rows.
        host.waitFor(() -> listView(activity).getAdapter() != null && listView(activity).getCount() == rows);
        return activity;
    }

    private static ListView listView(MeterListActivity_ activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The row as the list builds it for this position. */
    private static View row(MeterListActivity_ activity, int position) {
        // A null convertView makes the adapter build a new row, so the checks do not depend on
        // which rows are on screen or scrolled away.
        return listView(activity).getAdapter().getView(position, null, listView(activity));
    }

    private static int background(View row) {
        // This cast fails if a row's background is not a plain ColorDrawable.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private void contextAction(MeterListActivity_ activity, int position, int itemId) {
        // The menu info carries the freshly built row and the position, with id 0, so the handler
        // has to find the meter from the position.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(activity, position), position, 0);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Long-presses the row that the list shows and picks the titled item of the menu that opens. */
    private void longPress(MeterListActivity_ activity, int position, int titleId) {
        ListView list = listView(activity);
        // The child index is the position minus the first visible position, and the assert fails
        // if no context menu could be shown.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // The opened context menu is read back as the newest AlertDialog, whose list entries are
        // the menu items.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(titleId).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no item carries the title, so a missing menu entry fails with the
        // title's text.
        throw new AssertionError("no item " + activity.getString(titleId));
    }

    private String column(long meterId, String column) {
        Cursor cursor = resolver.query(MeterColumns.getMeterUri(String.valueOf(meterId)), new String[]{column}, null, null, null);
        // Returns null when the meter row no longer exists, which the deletion checks rely on.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void rowsShowEachTelegramFamily() throws Exception {
        long listId = list(ListType.GENERIC);
        // The raw value 12345 is expected as "12.345m3", and this telegram's status gives the row
        // the module-removed alarm colour.
        Host.telegram(Host.meter(listId, 11111111, "holder_surname", "Rossi", "holder_name", "Mario", "water", "cold"), Telegrams.tx3(11111111, 0x0C, 12345), System.currentTimeMillis());
        Host.telegram(Host.meter(listId, 22222222), Telegrams.pcbRcu(22222222, 0, 1234), System.currentTimeMillis());
        Host.telegram(Host.meter(listId, 33333333), Telegrams.amb(33333333, 0x04, 2345, 550), System.currentTimeMillis());
        Host.telegram(Host.meter(listId, 44444444), Telegrams.rkn(44444444, 0x11, 0, 0, 0, 0, 0, 50, 0, 0, 0, 120, 0), System.currentTimeMillis());
        // The meter's password differs from the key the telegram was encrypted with, so row 4
        // shows the bad-password text.
        Host.telegram(Host.meter(listId, 55555555, "password", "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"), Telegrams.tx3Encrypted(55555555, 1, KEY), System.currentTimeMillis());
        // This meter gets no telegram, only a manual measure, so row 5 shows "321".
        Host.meter(listId, 66666666, "measure1", "321");
        byte[] invalid = Telegrams.tx3(77777777, 0, 1);
        // Overwriting byte 1 leaves a telegram the app cannot decode; row 6 reads "INVALID" on the
        // no-alarm colour.
        invalid[1] = 0x46;
        Host.telegram(Host.meter(listId, 77777777), invalid, System.currentTimeMillis());

        MeterListActivity_ activity = open(listId, 7);
        assertEquals("Block", activity.getSupportActionBar().getTitle());
        // The subtitle counts meters with a telegram over all meters: six of the seven have one.
        assertEquals("6/7", activity.getSupportActionBar().getSubtitle());

        List<String> water = Host.texts(row(activity, 0));
        assertTrue(water.toString(), water.containsAll(java.util.Arrays.asList("Rossi Mario", "12.345m3", " TX3/TX4", " cold")));
        assertEquals(color(R.color.alarm_module_removed), background(row(activity, 0)));
        assertTrue(Host.texts(row(activity, 1)).containsAll(java.util.Arrays.asList("1234.0Kwh", "--", "PCB RCU")));
        assertEquals(color(R.color.alarm_ok), background(row(activity, 1)));
        assertTrue(Host.texts(row(activity, 2)).containsAll(java.util.Arrays.asList("23.45\u00b0C", "55.0% RH", "AMB")));
        assertEquals(color(R.color.alarm_battery), background(row(activity, 2)));
        List<String> allocator = Host.texts(row(activity, 3));
        // In the 0x11 frame the values 120 and 50 are shown as "12.0 [C]" and "5.0 [U]", that is,
        // divided by ten.
        assertTrue(allocator.toString(), allocator.containsAll(java.util.Arrays.asList("v2.6", "12.0 [C]", "5.0 [U]", "--")));
        TextView rkn1 = row(activity, 3).findViewById(R.id.digit_rkn1);
        TextView rkn2 = row(activity, 3).findViewById(R.id.digit_rkn2);
        assertEquals(color(R.color.bmp_digit_present), rkn1.getCurrentTextColor());
        // The digit colours tell which of the allocator's flags the telegram carries: rkn1 is
        // marked present and rkn2 is not.
        assertEquals(color(R.color.bmp_digit_not_present), rkn2.getCurrentTextColor());
        // a meter without telegram shows its manual measure, undecodable ones say why
        assertTrue(Host.texts(row(activity, 4)).contains(activity.getString(R.string.errore_badpwd)));
        assertTrue(Host.texts(row(activity, 5)).contains("321"));
        assertTrue(Host.texts(row(activity, 6)).contains("INVALID"));
        assertEquals(color(R.color.alarm_none), background(row(activity, 6)));
    }

    @Test
    public void allocatorRowCombinesItsFrames() throws Exception {
        long listId = list(ListType.DIVIDER);
        long meterId = Host.meter(listId, 44444444);
        // Two telegrams for one meter still give one row; the 0x13 frame carries the 70 that must
        // appear as "7.0".
        Host.telegram(meterId, Telegrams.rkn(44444444, 0x13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 0), System.currentTimeMillis());
        Host.telegram(meterId, Telegrams.rkn(44444444, 0x11, 0, 0, 0, 0, 0, 50, 0, 0, 0, 120, 0), System.currentTimeMillis());
        MeterListActivity_ activity = open(listId, 1);
        // the frame-19 value and both frames' digits, whichever of the two the row is built on
        View row = row(activity, 0);
        assertEquals("7.0", ((TextView) row.findViewById(R.id.ucn_textview)).getText().toString());
        assertEquals(color(R.color.bmp_digit_present), ((TextView) row.findViewById(R.id.digit_rkn1)).getCurrentTextColor());
        // rkn1 and rkn3 are both expected as present, so the row takes digits from both frames.
        assertEquals(color(R.color.bmp_digit_present), ((TextView) row.findViewById(R.id.digit_rkn3)).getCurrentTextColor());
    }

    @Test
    public void listMenuRenamesClearsAndDeletes() throws Exception {
        long listId = list(ListType.ALL);
        long meterId = Host.meter(listId, 11111111);
        Host.telegram(meterId, Telegrams.tx3(11111111, 0, 1), System.currentTimeMillis());
        Host.meter(listId, 22222222);
        MeterListActivity_ activity = open(listId, 2);
        // An ALL list's subtitle is a plain count of meters, without the read/total form.
        assertEquals("2", activity.getSupportActionBar().getSubtitle());

        shadowOf(activity).clickMenuItem(R.id.action_single_list_rename);
        // The rename dialog can appear after posted work, so the test waits for it before typing.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Renamed");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> "Renamed".equals(MeterRepository.getListName(resolver, listId)));

        shadowOf(activity).clickMenuItem(R.id.action_single_list_remove_data);
        // Waiting until the newest dialog is no longer the rename dialog makes sure the
        // confirmation for removing data is the one that gets clicked.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != rename);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // an ALL list loses its meters
        host.waitFor(() -> listView(activity).getCount() == 0);
        // The meter row itself is gone, so its column reads null.
        assertNull(column(meterId, "radio_serial"));

        final AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.action_single_list_delete);
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the list finishes the screen, and the list's type can no longer be read.
        host.waitFor(activity::isFinishing);
        assertNull(MeterRepository.getListType(resolver, listId));
    }

    @Test
    public void clearingAReadListKeepsItsMeters() throws Exception {
        long listId = list(ListType.WATER);
        long meterId = Host.meter(listId, 11111111);
        Host.telegram(meterId, Telegrams.tx3(11111111, 0, 1), System.currentTimeMillis());
        MeterListActivity_ activity = open(listId, 1);
        // A WATER list shows read/total; clearing data drops the read count to 0/1 while the meter
        // stays.
        assertEquals("1/1", activity.getSupportActionBar().getSubtitle());
        shadowOf(activity).clickMenuItem(R.id.action_single_list_remove_data);
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> "0/1".equals(activity.getSupportActionBar().getSubtitle()));
        assertEquals("11111111", column(meterId, "radio_serial"));
    }

    @Test
    public void meterContextMenuEditsTheAddressAndOpensMaps() throws Exception {
        long listId = list(ListType.WATER);
        // The first meter has only street, unit and city, and the second has only coordinates, so
        // the two map cases take different paths.
        long meterId = Host.meter(listId, 11111111, "street", "Via Po", "unit", "2", "city", "Torino");
        Host.meter(listId, 22222222, "latlon", "45.1,9.2");
        ActivityController<MeterListActivity_> controller = Robolectric.buildActivity(MeterListActivity_.class,
                SingleListActivity.createIntent(RuntimeEnvironment.getApplication(), listId)).setup();
        final MeterListActivity_ activity = controller.get();
        host.waitFor(() -> listView(activity).getAdapter() != null && listView(activity).getCount() == 2);

        // A real long-press is used once, to check that the menu offers the address item, before
        // the direct contextAction calls below.
        longPress(activity, 0, R.string.action_change_addressVT);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetAddressActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The address editor gets the meter id and its street, unit and city as extras.
        assertEquals(meterId, edit.intent.getLongExtra("VTMeterID", -1));
        assertEquals("Via Po", edit.intent.getStringExtra("VTAdd"));
        assertEquals("2", edit.intent.getStringExtra("VTInt"));
        assertEquals("Torino", edit.intent.getStringExtra("VTCity"));

        contextAction(activity, 0, R.id.action_openMapsVT);
        // Without coordinates the maps query joins street, unit and city with ", ".
        assertEquals("http://maps.google.co.in/maps?q=Via Po, 2, Torino", shadowOf(activity).getNextStartedActivity().getData().toString());
        contextAction(activity, 1, R.id.action_openMapsVT);
        // With coordinates the maps query is the stored latlon as it stands.
        assertEquals("http://maps.google.co.in/maps?q=45.1,9.2", shadowOf(activity).getNextStartedActivity().getData().toString());

        contextAction(activity, 0, R.id.action_changeAddFromMapVT);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map screen receives the same joined address in its "add" extra.
        assertEquals("Via Po, 2, Torino", map.getStringExtra("add"));

        // back from another screen, and after the address editor's result, the rows load again
        controller.pause();
        host.waitFor(() -> listView(activity).getCount() == 0);
        controller.resume();
        host.waitFor(() -> listView(activity).getCount() == 2);
        // Even a cancelled result from the address editor must leave the list with its two rows
        // after the reload.
        shadowOf(activity).receiveResult(edit.intent, android.app.Activity.RESULT_CANCELED, null);
        host.waitFor(() -> listView(activity).getCount() == 2);
    }

    @Test
    public void meterDetailShowsFieldsAndTelegramsAndTakesAManualMeasure() throws Exception {
        long listId = list(ListType.WATER);
        // The password equals KEY, so the encrypted telegram decrypts, and "measure1" gives the
        // manual value 10 that the detail shows.
        long meterId = Host.meter(listId, 55555555, "ident", "P7", "password", KEY, "street", "Via Po", "unit", "2", "measure1", "10");
        Host.telegram(meterId, Telegrams.tx3Encrypted(55555555, 4321, KEY), System.currentTimeMillis());
        byte[] broken = Telegrams.tx3(55555555, 0, 1);
        broken[1] = 0x46;
        // This broken telegram is one second older than the good one, and the detail must still
        // report it as broken.
        Host.telegram(meterId, broken, System.currentTimeMillis() - 1000);
        final MeterListActivity_ activity = open(listId, 1);

        listView(activity).performItemClick(row(activity, 0), 0, meterId);
        // The detail is held under MeterDetailFragment.TAG and must be a MeterInfoFragment.
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MeterDetailFragment.TAG) instanceof MeterInfoFragment);
        final TextView info = activity.findViewById(R.id.meterInfoTextView);
        // The detail text is filled after loading, so the test waits for the line that reports
        // which password was used.
        host.waitFor(() -> info.getText().toString().contains("Passw used : from .keys file"));
        String text = info.getText().toString();
        assertTrue(text, text.contains("ID         : P7\nModule Nr. : 55555555\nStreet     : Via Po, 2\nMeasure    : 10\n"));
        assertTrue(text, text.contains("Data:        4321\n"));
        assertTrue(text, text.contains(activity.getString(R.string.info_broken_telegram)));
        assertEquals(activity.getString(R.string.activity_info_title), activity.getSupportActionBar().getTitle());

        MeterInfoFragment detail = (MeterInfoFragment) activity.getSupportFragmentManager().findFragmentByTag(MeterDetailFragment.TAG);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_manual_measure));
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(cancel).getView()).setText("99");
        // Cancelling the manual-measure dialog must keep the stored measure at 10.
        cancel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("10", column(meterId, "measure1"));

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_manual_measure));
        // Waiting until the newest dialog differs from the cancelled one makes sure the positive
        // button is clicked on the second dialog.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != cancel);
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ok).getView()).setText("25");
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After saving 25, the detail shows 25 as the measure and 10 as the old measure, and the
        // old-measure line ends the text.
        host.waitFor(() -> info.getText().toString().contains("Measure    : 25\nOld measure : 10\n"));
        assertTrue(info.getText().toString().endsWith("Old measure : 10\n"));

        activity.onBackPressed();
        // Going back returns to the list, whose row must now show the new measure 25.
        host.waitFor(() -> listView(activity) != null && Host.texts(listView(activity)).contains("25"));
    }

    @Test
    public void detailMenuOpensTheAddressScreens() throws Exception {
        long listId = list(ListType.WATER);
        long meterId = Host.meter(listId, 11111111, "latlon", "45.1,9.2", "city", "Pavia");
        final MeterListActivity_ activity = open(listId, 1);
        listView(activity).performItemClick(row(activity, 0), 0, meterId);
        // The detail view may not exist yet, so the wait checks for it before reading its text for
        // the city.
        host.waitFor(() -> ((TextView) activity.findViewById(R.id.meterInfoTextView)) != null
                && ((TextView) activity.findViewById(R.id.meterInfoTextView)).getText().toString().contains("Pavia"));
        MeterInfoFragment detail = (MeterInfoFragment) activity.getSupportFragmentManager().findFragmentByTag(MeterDetailFragment.TAG);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_addressVT));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // With the detail open, the address editor gets the meter's coordinates in "VTLat" instead
        // of a street.
        assertEquals("45.1,9.2", edit.getStringExtra("VTLat"));
        assertEquals("Pavia", edit.getStringExtra("VTCity"));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_openMapsVT));
        assertEquals("http://maps.google.co.in/maps?q=45.1,9.2", shadowOf(activity).getNextStartedActivity().getData().toString());
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_changeAddFromMapVT));
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The map screen from the detail gets the coordinates and the meter id, not an address
        // string.
        assertEquals("45.1,9.2", map.getStringExtra("latlon"));
        assertEquals(meterId, map.getLongExtra("VTMeterID", -1));
    }

    @Test
    public void setAddressSavesTheFieldsAndOpensTheMap() throws Exception {
        long meterId = Host.meter(list(ListType.WATER), 11111111);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetAddressActivity.class)
                .putExtra("VTMeterID", meterId).putExtra("VTAdd", "Via Po").putExtra("VTInt", "2")
                .putExtra("VTCity", "Torino").putExtra("VTLat", "45,12,9,34");
        SetAddressActivity activity = Robolectric.buildActivity(SetAddressActivity.class, intent).setup().get();
        EditText street = activity.findViewById(R.id.txtVia);
        assertEquals("Via Po", street.getText().toString());
        // The coordinates extra is shown exactly as it was passed.
        assertEquals("45,12,9,34", ((EditText) activity.findViewById(R.id.txtLt)).getText().toString());
        street.setText("Via Roma");

        activity.openMaps(null);
        Intent map = shadowOf(activity).getNextStartedActivity();
        // openMaps joins street, unit and city with single spaces and uses the edited street, not
        // the one from the intent.
        assertEquals("Via Roma 2 Torino", map.getStringExtra("add"));
        activity.btnsaveClick(null);
        assertTrue(activity.isFinishing());
        // Saving turns "45,12,9,34" into "45.12,9.34", pairing each whole part with its fraction,
        // and stores the edited street with the unit and city.
        assertEquals("45.12,9.34 Via Roma 2 Torino", column(meterId, "latlon") + " " + column(meterId, "street") + " "
                + column(meterId, "unit") + " " + column(meterId, "city"));
    }

    private void map(long meterId, String latLon, String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("latlon", latLon).putExtra("add", address).putExtra("VTMeterID", Long.valueOf(meterId));
        // The map screen must finish during setup, which means it stores a result or shows a toast
        // without user input.
        assertTrue(Robolectric.buildActivity(MapActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    @Config(shadows = Places.class)
    public void mapTakesTheAddressOfThePoint() throws Exception {
        long first = Host.meter(list(ListType.WATER), 1);
        // An address without coordinates is geocoded, and the point and the found street, number
        // and city are all stored.
        map(first, "", "Via Roma 7 Milano");
        assertEquals("45.5,9.25 Via Roma 7 Milano", column(first, "latlon") + " " + column(first, "street") + " "
                + column(first, "unit") + " " + column(first, "city"));

        long second = Host.meter(list(ListType.WATER), 2, "street", "Old");
        // Coordinates written with a space after the comma still parse to exactly 45.5 and 9.25,
        // so the lookup by point replaces the old street.
        map(second, "45.5, 9.25", null);
        assertEquals("Via Roma", column(second, "street"));

        long third = Host.meter(list(ListType.WATER), 3, "street", "Old");
        // Both lookups fail, by name and by point, so the street stays "Old" and each failure
        // shows the no-address toast, giving 2 toasts in all.
        map(third, "", "Nowhere");
        map(third, "10,10", null);
        assertEquals("Old", column(third, "street"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_no_address), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
