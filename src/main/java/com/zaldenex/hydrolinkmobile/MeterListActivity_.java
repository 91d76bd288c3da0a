/*
 * Extends SingleListActivity in the AndroidAnnotations pattern, with the meter-list layout and
 * menu. onCreate puts in its own OnViewChangedNotifier while the superclass creates, then restores
 * the previous one and sets the layout. Each setContentView overload notifies the helper. Two menu
 * items are routed: stop calls stopListening, and listen calls showWillListenDialog.
 */
package com.zaldenex.hydrolinkmobile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeterListActivity_
    extends SingleListActivity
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
    public void onCreate(Bundle savedInstanceState) {
        // Registrations made during super.onCreate go to initializationHelper, and the previous
        // notifier is put back right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(initializationHelper);
        initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, so the notification that follows comes once the superclass has
        // finished creating.
        setContentView(R.layout.activity_meter_from_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before the superclass call, so the superclass sees these items.
        getMenuInflater().inflate(R.menu.meter_list_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_action_stop:
                stopListening();
                result = true;
                break;
            case R.id.action_single_list_listen:
                showWillListenDialog();
                result = true;
                break;
            default:
                // Other items, such as home, fall through to the superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tells the helper that the views exist, so registered listeners can bind them.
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
