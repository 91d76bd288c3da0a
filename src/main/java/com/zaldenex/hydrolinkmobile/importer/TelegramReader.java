/*
 * Cuts a raw byte stream into telegrams and publishes them as an Observable. findTelegramLength
 * scans forward one byte at a time until it finds a length byte of at least 10, the expected
 * control byte and one of three accepted two-byte manufacturer codes, leaving a mark on the length
 * byte. emitTelegrams then resets to that mark, reads the whole frame with readBytes, parses it
 * with TelegramFactory and emits it. End of stream completes the Observable, an IOException ends
 * it with a DialogErrorException, and unsubscribing stops the loop between frames.
 */
package com.zaldenex.hydrolinkmobile.importer;

import rx.Observable;
import rx.Subscriber;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.dialog.DialogErrorException;
import com.zaldenex.telegram.Telegram;
import com.zaldenex.telegram.TelegramException;
import com.zaldenex.telegram.TelegramFactory;
import com.zaldenex.telegram.TelegramUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class TelegramReader {
    private static final String TAG = TelegramReader.class.getSimpleName();

    private TelegramReader() {

    }

    /**
     * Returns the total frame size including the length byte, or -1 at end of stream. On success
     * the stream sits four bytes past the mark, so the caller must reset before reading the frame.
     */
    private static int findTelegramLength(BufferedInputStream bis) throws IOException {
        int lfield = -1;
        while (true) {
            // LIMIT 256 BYTES TO TELEGRAM
            bis.mark(256);

            // Only four bytes are read after each mark before a reset, well within the mark limit.
            lfield = bis.read();
            int cfield = bis.read();

            if ((lfield == -1) || (cfield == -1)) {
                Log.e(TAG, "EOF");
                return -1;
            }

            // A frame is accepted only with the expected control value in its second byte and a
            // length byte of at least 10; otherwise the scan restarts one byte later.
            if (cfield != 0X44 || lfield < 10) {
                Log.e(TAG, "** SKIPPING 1 byte, wrong cfield (" + cfield + ") or telegram too short (lField = " + lfield + ")");
                // Resetting and then reading one byte moves the scan start forward by one
                // position, so a frame that begins partway through unmatched bytes is still found.
                bis.reset(); long skipped = bis.read();
                if (skipped == -1) {
                    Log.d(TAG, "cannot skip 1 byte (cfield): " + skipped);
                    return -1;
                } else {
                    continue;
                }
            }

            // We now know the cfield is correct and the telegram is (at least) 10 bytes long
            byte[] manufBytes = readBytes(bis, 2);
            if (manufBytes == null) {
                Log.e(TAG, "null from readAllBytesFromInputStream");
                return -1;
            }

            // Each of the three accepted manufacturer codes gives a length of lfield + 1, e.g. a
            // length byte of 10 means an 11-byte frame.
            if (manufBytes[0] == (byte) 0XB4 && manufBytes[1] == 0X09) {
                return lfield + 1;
            } else if (manufBytes[0] == (byte) 0XB0 && manufBytes[1] == 0X09) {
                return lfield + 1;
            } else if (manufBytes[0] == (byte) 0XA7 && manufBytes[1] == 0x32) {
                return lfield + 1;
            } else {
                Log.e(TAG, "** SKIPPING 1 byte, unrecognized manufacturer");
                bis.reset();
                // skip one byte; stop at the end of the stream
                if (bis.read() == -1) {
                    return -1;
                }
            }
        }
    }

    public static Observable<Telegram> readTelegrams(final InputStream inputStream) {
        return Observable.create(new Observable.OnSubscribe<Telegram>() {
            @Override
            public void call(Subscriber<? super Telegram> emitter) {
                emitTelegrams(inputStream, emitter);
            }
        });
    }

    /**
     * Loops because read may return fewer bytes than asked for; returns null if the stream ends
     * before length bytes arrive, dropping the partial data.
     */
    private static byte[] readBytes(BufferedInputStream bis, int length) throws IOException {
        byte[] buffer = new byte[length];

        int offset = 0;
        while (offset < length) {
            int n = bis.read(buffer, offset, length-offset);
            if (n == -1) {
                return null;
            }

            offset += n;
        }

        Log.e("FABREAD", "READ: " + TelegramUtils.bytesToHex(buffer));

        return buffer;
    }

    private static void emitTelegrams(InputStream inputStream, Subscriber<? super Telegram> emitter) {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        while (!emitter.isUnsubscribed()) {
            try {
                int currentLength = findTelegramLength(bis);
                if (currentLength == -1) {

                    if (!emitter.isUnsubscribed()) {
                        emitter.onCompleted();
                    }

                    break;
                }
                // Rewinds to the length byte so that the frame read below starts at its first
                // byte.
                bis.reset();

                byte[] buffer = readBytes(bis, currentLength);

                if (buffer != null) {
                    byte[] truncatedBuffer = Arrays.copyOf(buffer, currentLength);

                    Telegram currentTelegram;
                    try {
                        // If parsing fails, the frame is logged and skipped; the stream already
                        // sits past it, so the next scan starts after that frame.
                        currentTelegram = TelegramFactory.create(truncatedBuffer, Optional.absent());
                    } catch (TelegramException e) {
                        Log.e("Telegramma", e.getMessage());
                        Log.e("Telegramma", "Error creating Telegram class, skipping telegram.");
                        Log.e("Telegramma", Joiner.on(": ").skipNulls().join("  Illegal telegram exception", e.getMessage()));
                        Log.e("Telegramma", "  Buffer Dump: " + TelegramUtils.bytesToHex(buffer));
                        continue;
                    }

                    Log.e("FABREAD", "" +  currentTelegram.getSerial());

                    if (!emitter.isUnsubscribed()) {
                        emitter.onNext(currentTelegram);
                    }

                } else {
                    // A frame cut short by the end of the stream completes the Observable just
                    // like a clean end.
                    if (!emitter.isUnsubscribed()) {
                        emitter.onCompleted();
                    }

                    break;
                }
            } catch (IOException e) {
                Log.e("FABREAD", e.getMessage());
                // An I/O failure ends the Observable with an error and no completion.
                emitter.onError(new DialogErrorException(R.string.bluetooth_error_interrupted, e));
                return;
            }

        }

    }
}
