package com.zaldenex.hydrolinkmobile.importer;

import rx.Observable;
import rx.Subscriber;

import android.content.Context;

import java.io.InputStream;

public class StreamLoader implements Observable.OnSubscribe<InputStream> {
    private static final String TAG = StreamLoader.class.getSimpleName();

    public StreamLoader(Context context, int resourceId) {

    }

    public StreamLoader(Context context, String filename) {

    }

    @Override
    public void call(Subscriber<? super InputStream> emitter) {
    }
}
