/*
 * Opens a serial-port RFCOMM connection to a bonded receiver and delivers its input stream as one
 * RxJava item. call() checks the adapter, picks the matching bonded device, stores the new socket
 * in mSocket, and registers an unsubscribe hook that calls close(). It then retries connect()
 * before it emits the stream and completes. close() can run from that hook or from any outside
 * caller, and it only acts once call() has created a socket.
 */
package com.zaldenex.hydrolinkmobile.importer;

import rx.Subscriber;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.dialog.DialogErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Opens an RFCOMM link to a bonded receiver named "ZALDENEX RFM-RXBT" or "RFM-RBT" and hands its
 * InputStream to the emitter. close() releases the socket.
 */
public class BluetoothConnector implements rx.Observable.OnSubscribe<InputStream> {
    private static final String TAG = BluetoothConnector.class.getSimpleName();

    /**
     * Stays null until call() creates the socket. close() reads this field, so close() before
     * call() only logs.
     */
    private BluetoothSocket mSocket = null;

    final private String deviceName = "ZALDENEX RFM-RXBT";
    final private String altDeviceName = "RFM-RBT";
    /**
     * Ten attempts with a 1000 ms sleep after each failure add up to about ten seconds of waiting,
     * because the sleep also runs after the tenth failed attempt.
     */
    final private int maxConnectAttempts = 10;
    final private int retryDelayMillis = 1000;

    /**
     * Errors from closing are logged and swallowed, so close() never throws to its caller.
     */
    public void close() {
        if (mSocket == null) {
            Log.d(TAG, "Socket is null, never opened?");
        } else {
            try {
                Log.d(TAG, "Closing socket... ");
                mSocket.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception closing socket: " + e + "\n");
            }
            Log.d(TAG, "closed\n");
        }
    }

    @Override
    public void call(final Subscriber<? super InputStream> emitter) {

        // check bluetooth status
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter and a disabled adapter give different dialog errors, and either one
        // ends call() before any bonded device is read.
        if (mAdapter == null) {
            // device with no bluetooth
            emitter.onError(new DialogErrorException(R.string.bluetooth_error_device_with_no_bluetooth));
            return;
        } else {
            if (!mAdapter.isEnabled()) {
                emitter.onError(new DialogErrorException(R.string.dialog_bluetooth_not_active_title,
                        R.string.dialog_bluetooth_not_active_message));
                return;
            }
        }

        // get paired device
        BluetoothDevice openedDevice = null;
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        Log.d(TAG, "number of paired devices: " + pairedDevices.size());

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Log.d(TAG, "paired device: " + device);
                Log.d(TAG, "paired device name: " + device.getName());
                // Names must match exactly. When several bonded devices match, the last one
                // iterated wins.
                // A device whose name is not known yet (null) matches neither.
                if (deviceName.equals(device.getName()) || altDeviceName.equals(device.getName())) {
                    openedDevice = device;
                }
            }
        }

        if (openedDevice != null) {

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard
            // SerialPortService
            // ID
            mAdapter.cancelDiscovery();
            try {
                synchronized (this) {
                    // Creating the socket does not connect it. If this throws, mSocket keeps its
                    // old value and the unsubscribe hook below is never registered.
                    mSocket = openedDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                }
            } catch (final IOException e) {
                emitter.onError(new DialogErrorException(R.string.bluetooth_error_cannot_connect, e));
                return;
            }


            // The anonymous rx.functions.Action0 calls close() on this connector, so the socket created above
            // is closed through it.
            emitter.add(rx.subscriptions.Subscriptions.create(new rx.functions.Action0() {
                @Override
                public void call() {
                    synchronized (this) {
                        BluetoothConnector.this.close();
                    }
                }
            }));

            boolean connected = false;

            // tryNumber is only incremented inside the body. An InterruptedException only ends the
            // current wait early, and the remaining attempts still run.
            for (int tryNumber = 0; tryNumber < maxConnectAttempts; ) {
                int tries = ++tryNumber;
                try {
                    Log.d(TAG, "\nConnecting, try #" + tries + "...\n");
                    mSocket.connect();
                    connected = true;
                    break;
                } catch (final Exception e) {
                    Log.d(TAG, "Exception connecting, wait...\n" + "   " + e + "\n");
                }
                try {
                    Thread.sleep(retryDelayMillis);
                } catch (InterruptedException ie) {
                    continue;
                }
            }

            // Being unsubscribed does not stop the retry loop. It only decides whether the failure
            // is sent at the end.
            if (!connected) {
                Log.d(TAG, "Max numbers of tries reached, not connected, failing.\n");
                // The failure is reported only when emitter.isUnsubscribed() returns false.
                if (! emitter.isUnsubscribed()) {
                    emitter.onError(new DialogErrorException(R.string.bluetooth_error_cannot_connect));
                }
                return;
            }

            Log.d(TAG, "Connected.\n");

            InputStream inputStream;
            try {
                // The stream belongs to mSocket, so it stops delivering data once close() runs,
                // whether through the hook or from outside.
                inputStream = mSocket.getInputStream();
            } catch (IOException e) {
                Log.d(TAG, "exception from imputstream.\n");
                emitter.onError(new DialogErrorException(R.string.bluetooth_error_cannot_connect, e));
                return;
            }
            // Exactly one item is emitted, followed by completion. No stream is emitted on any
            // error path.
            emitter.onNext(inputStream);
            emitter.onCompleted();
            return;

        } else {
            // This is reached when no bonded device has either accepted name, including when there
            // are no bonded devices at all.
            emitter.onError(new DialogErrorException(R.string.dialog_no_paired_device_title,
                    R.string.dialog_no_paired_device_message));
        }
    }
}
