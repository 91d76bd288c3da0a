/*
 * Checks ListenService and the telegram reader. One path starts the service unbound on a file of
 * telegrams built by Telegrams and waits for its end-of-work notification. The other pairs a
 * shadow Bluetooth receiver, opens the meter list screen with Host.Listening bound, and feeds
 * bytes through the socket. Results are read back as one string per stored telegram, joined with
 * its meter's serial. In the Bluetooth tests, pairReceiver and Host.Listening must exist before
 * the screen is built, and listen delivers the start command by hand.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.zaldenex.hydrolinkmobile.dialog.ErrorDialogFragment;
import com.zaldenex.hydrolinkmobile.importer.TelegramReader;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.telegram.Telegram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.Receiver.class)
public class ListenTest {

    /** The paired receiver: its RFCOMM socket is the shadow socket whose input the test feeds. */
    @Implements(BluetoothDevice.class)
    public static class Receiver extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * The UUID that pairReceiver creates the socket with, to reach its input feeder.
     */
    static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long list(ListType type, long... serials) {
        // The list is named L, which is the title the notification-tap test waits for.
        long listId = MeterRepository.createList(resolver, "L", type, false);
        for (long serial : serials) {
            Host.meter(listId, serial);
        }
        return listId;
    }

    /** "serial type blob-length" per stored telegram, in meter and insertion order. */
    private List<String> stored(long listId) {
        List<String> rows = new ArrayList<>();
        // The selection drops rows of meters that have no telegram. Each kept row is read as
        // serial, type, and the byte at index 12 of the blob; for example, 1 and 2 for
        // tx3(11111111, 1, 500) and tx3(11111111, 2, 600).
        Cursor c = resolver.query(TelegramColumns.getTelegramsUriForList(String.valueOf(listId)),
                new String[]{"meter_radio_serial", "telegram_type", "telegram_telegram_blob"}, "telegram._id IS NOT NULL", null, "telegram._id");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getBlob(2)[12]);
        }
        c.close();
        return rows;
    }

    private ListenService listenToFile(long listId, byte[] input) throws Exception {
        // Each call gets a fresh temporary file.
        File file = File.createTempFile("telegrams", ".bin");
        Files.write(file.toPath(), input);
        return listenToPath(listId, file.getAbsolutePath());
    }

    /** Starts the service unbound on a mock file and waits for its end-of-work notification. */
    private ListenService listenToPath(long listId, String path) throws Exception {
        // No binding happens here, so the service runs only from this start command and must stop
        // itself once the mock file is read.
        final ListenService service = Robolectric.setupService(ListenService.class);
        service.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), ListenService.class)
                .putExtra(ListenService.EXTRA_LIST_ID, listId)
                .putExtra(ListenService.EXTRA_MOCK_FILE, path), 0, 1);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Any notification counts as the end; the test then checks that the service stopped
        // itself.
        Host.waitFor(() -> shadowOf(notifications).size() > 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void allListTakesEveryBmtAndBmpMeter() throws Exception {
        // The ALL list starts with no meters, yet three telegrams are expected under it; the LUG
        // telegram is the one left out.
        long listId = list(ListType.ALL);
        listenToFile(listId, com.google.common.primitives.Bytes.concat(
                Telegrams.tx3(11111111, 1, 500),
                Telegrams.rkn(22222222, 0x11),
                Telegrams.build(Telegrams.LUG, 33333333, 1, 4, 0, 0, 3, 0, 1, 2, 3, 4, 5),
                Telegrams.tx3(11111111, 2, 600)));

        assertEquals("[11111111 * 1, 22222222 * 0, 11111111 * 2]", stored(listId).toString());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_completed_title),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        // tapping the notification opens this list's meters
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final Host.Listening host = new Host.Listening();
        final MeterListActivity_ activity = Robolectric.buildActivity(MeterListActivity_.class, tapped).setup().get();
        host.waitFor(() -> "L".equals(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void aFailedListenIsReportedAsAnErrorOnly() throws Exception {
        // A path that does not exist must still end the service, with a single error notification
        // and no completed one.
        listenToPath(list(ListType.WATER), "/missing/telegrams.bin");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Host.settle();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_error_title),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void waterListReplacesTelegramsOfKnownMetersOnly() throws Exception {
        // Only meter 11111111 is in the list, so 44444444's telegram is dropped and the second
        // telegram of 11111111 replaces the first.
        long listId = list(ListType.WATER, 11111111);
        listenToFile(listId, com.google.common.primitives.Bytes.concat(
                Telegrams.tx3(11111111, 1, 500),
                Telegrams.tx3(44444444, 1, 500),
                Telegrams.tx3(11111111, 2, 600)));
        assertEquals("[11111111 * 2]", stored(listId).toString());
    }

    @Test
    public void dividerListKeepsOneTelegramPerStatusMask() throws Exception {
        // Of four telegrams for the same meter, only the two BMP ones built with 0x12 and 0x11 are
        // kept. They show as types 18 and 17, in insertion order; the rkn and tx3 telegrams are
        // not stored.
        long listId = list(ListType.DIVIDER, 22222222);
        listenToFile(listId, com.google.common.primitives.Bytes.concat(
                Telegrams.rkn(22222222, 0x11),
                Telegrams.tx3(22222222, 1, 1),
                Telegrams.build(Telegrams.BMP, 22222222, 0x30, 8, 0xB2, 0x12, 5, 0, new int[23]),
                Telegrams.build(Telegrams.BMP, 22222222, 0x30, 8, 0xB2, 0x11, 7, 0, new int[23])));
        assertEquals("[22222222 18 5, 22222222 17 7]", stored(listId).toString());
    }

    private MeterListActivity_ listScreen(long listId) throws Exception {
        // Opens the meter list screen with the intent SingleListActivity builds for a list.
        Intent intent = SingleListActivity.createIntent(RuntimeEnvironment.getApplication(), listId);
        return Robolectric.buildActivity(MeterListActivity_.class, intent).setup().get();
    }

    private OutputStream pairReceiver(String name) throws Exception {
        // Bluetooth is turned on and the named device is made bonded, and its name decides whether
        // listening goes ahead. The names used in listensOverBluetoothAndUpdatesTheRows and
        // stopEndsListening are accepted; Headset is not.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // beside it, a bonded device whose name is not known yet
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), device)));
        // Bytes written to the returned stream become the socket's input, and closing the stream
        // ends that input.
        return shadowOf(device.createRfcommSocketToServiceRecord(SERIAL)).getInputStreamFeeder();
    }

    private void listen(MeterListActivity_ activity, Host.Listening host) throws Exception {
        // Tapping listen brings up a confirmation, and its positive button makes the app start the
        // service. Idling queues that start before deliverStart hands it to the bound service.
        shadowOf(activity).clickMenuItem(R.id.action_single_list_listen);
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStart();
    }

    @Test
    public void listensOverBluetoothAndUpdatesTheRows() throws Exception {
        long listId = list(ListType.WATER, 11111111);
        OutputStream receiver = pairReceiver("RFM-RBT");
        final Host.Listening host = new Host.Listening();
        final MeterListActivity_ activity = listScreen(listId);

        listen(activity, host);
        // While listening, the subtitle changes and the menu shows only Stop.
        host.waitFor(() -> activity.getString(R.string.subtitle_listening).equals(activity.getSupportActionBar().getSubtitle()));
        assertEquals("[Stop]", Host.visibleTitles(Host.optionsMenu(activity)).toString());

        // One telegram is written and the stream is closed. The row is expected to show 12.345m3
        // for the value 12345, and the menu to return to Listen once the stream ends.
        receiver.write(Telegrams.tx3(11111111, 0, 12345));
        receiver.close();
        host.waitFor(() -> Host.texts(activity.findViewById(android.R.id.list)).contains("12.345m3"));
        host.waitFor(() -> Host.visibleTitles(Host.optionsMenu(activity)).contains("Listen"));
        assertEquals("[11111111 * 0]", stored(listId).toString());
    }

    @Test
    public void stopEndsListening() throws Exception {
        long listId = list(ListType.WATER, 11111111);
        pairReceiver("ZALDENEX RFM-RXBT");
        final Host.Listening host = new Host.Listening();
        final MeterListActivity_ activity = listScreen(listId);
        listen(activity, host);
        // The instance is captured now because host.service is replaced after the service stops
        // itself.
        final ListenService service = host.service;
        host.waitFor(() -> Host.visibleTitles(Host.optionsMenu(activity)).contains("Stop"));

        // Stop must end the service without storing anything.
        shadowOf(activity).clickMenuItem(R.id.menu_action_stop);
        host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        host.waitFor(() -> Host.visibleTitles(Host.optionsMenu(activity)).contains("Listen"));
        assertTrue(stored(listId).isEmpty());
    }

    @Test
    public void aMissingReceiverIsShownAsAnError() throws Exception {
        long listId = list(ListType.WATER, 11111111);
        // A device named Headset is not taken as a receiver, so the screen shows the
        // no-paired-device error dialog.
        pairReceiver("Headset");
        final Host.Listening host = new Host.Listening();
        final MeterListActivity_ activity = listScreen(listId);
        listen(activity, host);
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG) != null);
        ErrorDialogFragment error = (ErrorDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG);
        assertEquals(R.string.dialog_no_paired_device_title, error.getArguments().getInt("title"));
        assertEquals(R.string.dialog_no_paired_device_message, error.getArguments().getInt("message"));
    }

    @Test
    public void readerResynchronisesOnGarbageAndUnknownManufacturers() {
        byte[] first = Telegrams.tx3(11111111, 0, 1);
        byte[] unknown = Telegrams.build(0x1234, 55555555, 1, 7, 0, 0, 0, 0, 1, 2, 3, 4, 5);
        byte[] second = Telegrams.rkn(22222222, 0x11);
        byte[] badSerial = Telegrams.tx3(11111111, 0, 1);
        badSerial[4] = (byte) 0xAB;
        // The input holds junk bytes, a valid tx3, a telegram with the unknown manufacturer code
        // 0x1234, and a tx3 with byte 4 overwritten. Then come a stray 0x44, a valid rkn and a
        // trailing fragment. The reader must skip everything but the two valid telegrams and
        // return those byte for byte.
        byte[] input = com.google.common.primitives.Bytes.concat(new byte[]{0x00, 0x44, 0x13, 0x7F}, first, unknown, badSerial, new byte[]{0x44}, second,
                new byte[]{0x30, 0x44, (byte) 0xB4});
        List<Telegram> telegrams = TelegramReader.readTelegrams(new ByteArrayInputStream(input)).toList().toBlocking().single();
        assertEquals(2, telegrams.size());
        assertArrayEquals(first, telegrams.get(0).getBytes());
        assertArrayEquals(second, telegrams.get(1).getBytes());
    }
}
