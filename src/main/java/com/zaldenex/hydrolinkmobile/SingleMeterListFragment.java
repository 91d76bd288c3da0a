package com.zaldenex.hydrolinkmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public final class SingleMeterListFragment extends MeterListFragment2 implements org.a.a.b.a_2 {

    private final org.a.a.b.c injector = new org.a.a.b.c();

    private View rootView;

    private void initFromBundle(final Bundle args) {
        f(true);
        restoreListId(args);
    }

    /**
     * Reads the key written in e(Bundle). Args are null on a first start, which leaves listId as
     * it was.
     */
    private void restoreListId(final Bundle args) {
        if (args != null) {
            listId = (Long) args.getSerializable("mListID");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.a(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        // The previous injector is put back after super.a, so the swap covers only this call.
        final org.a.a.b.c prev = org.a.a.b.c.a(injector);
        initFromBundle(savedInstanceState);
        super.a(savedInstanceState);
        org.a.a.b.c.a(prev);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.meter_list_fragment, menu);
        super.a(menu, inflater);
    }

    @Override
    public void a(final View view, final Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        injector.a(this);
    }

    @Override
    public boolean a(MenuItem item) {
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
            // The four list actions are consumed here. Other ids go to the superclass.
            consumed = super.a(item);
        }
        return consumed;
    }

    @Override
    void clearMeasures() {
        org.a.a.a_2.a(new org.a.a.a_2.a_3("", 0L, "") {
            @Override
            public void a() {
                try {
                    // Any Throwable from the delete goes to the thread's default uncaught
                    // exception handler.
                    SingleMeterListFragment.super.clearMeasures();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public <T extends View> T c(int resId) {
        // Returns null before the view exists and after j() has cleared rootView.
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(resId);
    }

    @Override
    public void e(Bundle bundle) {
        super.e(bundle);
        bundle.putSerializable("mListID", listId);
    }

    @Override
    public void j() {
        super.j();
        rootView = null;
    }

}
