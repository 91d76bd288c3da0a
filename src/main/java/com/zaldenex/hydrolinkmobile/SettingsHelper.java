/*
 * Static entry points taking a Context, for startup, release, menu setup, loading lists and
 * deleting all lists. None of the bodies contain statements, so each call has no effect.
 */
package com.zaldenex.hydrolinkmobile;

import android.content.Context;
import android.view.Menu;

public class SettingsHelper {
    public static void initialize(Context context) {
    }

    public static void release(Context context) {
    }

    public static void initMenu(Context context, long currentListId, Menu menu) {
    }

    public static void loadLists(Context context) {
    }

    public static void deleteAllLists(Context context) {
    }
}
