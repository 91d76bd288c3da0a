/*
 * Test helpers that stand in for what Android does on a device under Robolectric. Rows are
 * inserted through the app's content resolver, and the main looper is pumped by hand while
 * background work finishes. View trees and menus are read back as plain strings. waitFor and
 * settle are the two ways to let asynchronous work land before asserting. Listening keeps a
 * ListenService bound for the app and swaps in a fresh instance whenever the current one stops
 * itself, so later binds still reach a live service.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does on a device: running the main looper while the app's worker
 * threads and loaders finish, and showing what is on screen.
 */
final class Host {

    private Host() {
    }

    /** Adds a meter to a list, with other columns given as name, value pairs. */
    static long meter(long listId, long serial, String... columnsAndValues) {
        // Pairs are read two at a time, so an odd count of varargs throws
        // ArrayIndexOutOfBoundsException, and every value is put as a String. The new row id is
        // parsed from the last path segment of the URI that the insert returns.
        ContentValues values = new ContentValues();
        values.put("list_id", listId);
        values.put("radio_serial", serial);
        for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MeterColumns.CONTENT_URI, values).getLastPathSegment());
    }

    /** Stores a telegram of a meter as listening does, received at the given time. */
    static void telegram(long meterId, byte[] blob, long date) {
        ContentValues values = new ContentValues();
        // The type is always "*", which is what ListenTest's stored rows show in their type
        // column.
        values.put("type", "*");
        values.put("date", date);
        values.put("telegram_blob", blob);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(TelegramColumns.getTelegramsUriForMeterId(String.valueOf(meterId)), values);
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle pass and before the deadline test, so a
        // condition that turns true on the last pass still succeeds. The 20 ms sleep gives worker
        // threads time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    /** Lets queued work on the main looper and the loaders' threads settle. */
    static void settle() throws Exception {
        // Ten rounds of idling plus a 30 ms sleep give loader threads at least 300 ms. The final
        // idle runs whatever they posted during the last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are left out. The walk is depth-first, parent before
        // children, which gives layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The options menu as the action bar builds it, fragments' items included: created, then prepared. */
    static Menu optionsMenu(android.app.Activity activity) {
        Menu menu = new MenuBuilder(activity);
        // Creating and then preparing follows the panel's own order, so items hidden in the
        // prepare step are reported as hidden.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Only top-level items are read, in menu order; the contents of submenus are not walked.
     */
    static List<String> visibleTitles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                titles.add(item.getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Android's side of ListenService: binds clients to the running service, hands it the app's
     * start commands, and replaces a service that stopped itself once its clients come back, as
     * Android creates a new one then.
     */
    static final class Listening {
        /**
         * Replaced on every rebind, so a reference taken earlier may point at an instance that has
         * stopped.
         */
        ListenService service;

        Listening() {
            bindNew();
        }

        private void bindNew() {
            Application app = RuntimeEnvironment.getApplication();
            ServiceController<ListenService> controller = Robolectric.buildService(ListenService.class);
            service = controller.get();
            // The binder is registered for the service's component before create runs, so any
            // bindService call from the app for ListenService receives this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ListenService.class),
                    service.onBind(new Intent(app, ListenService.class)));
            controller.create();
        }

        /** Delivers the start command that the app sent (binding intents are recorded beside it). */
        void deliverStart() {
            Intent start;
            // Intents without EXTRA_LIST_ID, such as the recorded binding intents, are discarded.
            // If none carries it, the queue runs out and the null result throws.
            do {
                start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!start.hasExtra(ListenService.EXTRA_LIST_ID));
            service.onStartCommand(start, 0, 1);
        }

        void waitFor(Callable<Boolean> condition) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            // Main-looper tasks run one at a time, so a self-stop is noticed right after the task
            // that caused it, and a new service is bound before the next task binds again. The
            // deadline is only checked while the looper is idle, so a looper that never drains
            // keeps this loop running.
            while (!condition.call()) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("condition not reached");
                    }
                    Thread.sleep(20);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    if (shadowOf(service).isStoppedBySelf()) {
                        bindNew();
                    }
                }
            }
        }
    }
}
