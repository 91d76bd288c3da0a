package com.zaldenex.hydrolinkmobile.importer;

import a.a_2;
import a.e_2;

import android.content.Context;

import java.io.InputStream;

public class StreamLoader implements a_2.a_3<InputStream> {
    private static final String TAG = StreamLoader.class.getSimpleName();

    public StreamLoader(Context context, int resourceId) {

    }

    public StreamLoader(Context context, String filename) {

    }

    @Override
    public void a(e_2<? super InputStream> emitter) {
    }
}
