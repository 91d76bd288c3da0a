/*
 * Extends SingleListFragment with its options menu, handling of its menu items, saving and
 * restoring of listId, running clearMeasures off the main thread and view lookup through a cached
 * root view. onCreate restores listId from the saved state before the parent's onCreate runs, and
 * onSaveInstanceState writes the same key back. The root view is held from onCreateView until
 * onDestroyView, and the notifier is told about the view once the parent has finished
 * onViewCreated.
 */
package com.zaldenex.hydrolinkmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;

public final class SingleMeterListFragment extends SingleListFragment implements org.androidannotations.api.view.HasViews {

    private final org.androidannotations.api.view.OnViewChangedNotifier injector = new org.androidannotations.api.view.OnViewChangedNotifier();

    private View rootView;

    private void initFromBundle(final Bundle args) {
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
        restoreListId(args);
    }

    /**
     * Reads the key written in onSaveInstanceState(Bundle). Args are null on a first start, which leaves listId as
     * it was.
     */
    private void restoreListId(final Bundle args) {
        if (args != null) {
            listId = (Long) args.getSerializable("mListID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous injector is put back after super.onCreate, so the swap covers only this call.
        final org.androidannotations.api.view.OnViewChangedNotifier prev = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(injector);
        // Runs before super.onCreate so the parent already sees the restored listId.
        initFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are inflated before the parent's hook so it can find them in the menu.
        inflater.inflate(R.menu.meter_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The four list actions are consumed here; any other item is left to the parent.
        boolean consumed = true;
        final int id = item.getItemId();
        if (id == R.id.action_single_list_rename) {
            showRenameDialog();
        } else if (id == R.id.action_single_list_delete) {
            showDeleteDialog();
        } else if (id == R.id.action_single_list_remove_data) {
            showCleanMeasuresDialog();
        } else if (id == R.id.action_single_list_export) {
            exportList();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    void clearMeasures() {
        // Moves the parent's clearMeasures onto a BackgroundExecutor thread; the caller returns at
        // once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SingleMeterListFragment.super.clearMeasures();
                } catch (Throwable e) {
                    // Any failure goes to the default uncaught-exception handler rather than being
                    // lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Returns null before the view exists and after onDestroyView() has cleared rootView.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(resId);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Key read back by restoreListId when the fragment is recreated.
        bundle.putSerializable("mListID", listId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Makes internalFindViewById return null once the view is gone.
        rootView = null;
    }

}
