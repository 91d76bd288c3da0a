/*
 * Application subclass whose onCreate only runs the default platform startup.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.Application;

public class HYApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
