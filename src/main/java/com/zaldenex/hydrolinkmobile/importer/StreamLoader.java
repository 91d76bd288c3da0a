/*
 * Supplies the byte stream that telegrams are read from. Each subscription opens either an Android
 * raw resource or a file on disk, emits that one stream and completes. A file that cannot be
 * opened is reported as a DialogErrorException instead of being emitted. The stream is not closed
 * here, so it passes to the subscriber that receives it.
 */
package com.zaldenex.hydrolinkmobile.importer;

import rx.Observable;
import rx.Subscriber;

import android.content.Context;
import android.util.Log;

import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.dialog.DialogErrorException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Mock input of ListenService: hands a raw resource or a file to the subscriber as the stream to
 * read telegrams from.
 */
public class StreamLoader implements Observable.OnSubscribe<InputStream> {
    private static final String TAG = StreamLoader.class.getSimpleName();

    private final Context context;
    private final int resourceId;
    private final String filename;

    public StreamLoader(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
        this.filename = null;
    }

    public StreamLoader(Context context, String filename) {
        this.context = context;
        this.resourceId = 0;
        this.filename = filename;
    }

    @Override
    public void call(Subscriber<? super InputStream> emitter) {
        InputStream inputStream;
        // A null filename marks an instance from the resource constructor; otherwise resourceId
        // stays 0 and is not used.
        if (filename == null) {
            inputStream = context.getResources().openRawResource(resourceId);
        } else {
            try {
                inputStream = new FileInputStream(filename);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "cannot open " + filename + ": " + e);
                emitter.onError(new DialogErrorException(R.string.bluetooth_error_cannot_connect, e));
                return;
            }
        }
        emitter.onNext(inputStream);
        emitter.onCompleted();
    }
}
