/*
 * Extends MainActivity in the AndroidAnnotations pattern, routing the options menu, activity
 * results and content view to methods declared in MainActivity. onCreate puts in its own
 * OnViewChangedNotifier while the superclass creates, then restores the previous one and sets the
 * layout. Every setContentView overload then notifies the helper, so views registered with it get
 * bound. Menu item ids go to MainActivity's handlers, and results for request code 4687 go to
 * onFileChosen.
 */
package com.zaldenex.hydrolinkmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainActivity_
    extends MainActivity
    implements org.androidannotations.api.view.HasViews
{

    private final OnViewChangedNotifier initializationHelper = new OnViewChangedNotifier();

    private void initInjection(Bundle savedInstanceState) {
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    void openOverflowMenu() {
        // Hands the call to UiThreadExecutor with an empty task id and zero delay, so it runs on
        // the UI thread.
        org.androidannotations.api.UiThreadExecutor.runTask("",
            new Runnable() {

                @Override
                public void run() {
                    MainActivity_.super.openOverflowMenu();
                }
            }, 0L
        )
        ;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Results for request code 4687 go to onFileChosen with their result code and data.
            // Other codes do nothing here beyond the superclass handling above.
            case 4687:
                onFileChosen(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While the superclass creates, objects that register for view changes register with
        // initializationHelper. The previous notifier is restored right after, so later
        // registrations do not.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(initializationHelper);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, and the overridden setContentView then notifies the helper
        // that views exist.
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity, menu);
        // The menu is inflated before the superclass runs, so the superclass sees the items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_overflow:
                showOverflowMenu();
                result = true;
                break;
            case R.id.action_import_list:
                openFileChooser();
                result = true;
                break;
            case R.id.action_create_sniff_list:
                createSniffList();
                result = true;
                break;
            case R.id.action_about:
                openAbout();
                result = true;
                break;
            case R.id.action_password:
                showBmpPassword();
                result = true;
                break;
            case R.id.action_oms_password:
                showOmsPassword();
                result = true;
                break;
            case R.id.action_debug_load_lists:
                loadDebugLists();
                result = true;
                break;
            case R.id.action_debug_delete_all_lists:
                deleteAllDebugLists();
                result = true;
                break;
            default:
                // Unmatched items, such as the home button, go to the superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies the helper after the view is in place, so bound listeners can
        // find views.
        initializationHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initializationHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializationHelper.notifyViewChanged(this);
    }

}
