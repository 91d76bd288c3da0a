/*
 * Shows one meter list in a single fragment and, from onStart to onStop, stays bound to
 * ListenService so it can follow the service's listen state. A ListenServiceConnection subscribes
 * to the service's state stream on connection and drops it on disconnect, completion or error; on
 * completion or error it rebinds, which subscribes again. Each report feeds setSubtitle and,
 * through supportInvalidateOptionsMenu, onPrepareOptionsMenu, which swaps the listen and stop menu
 * items. The static selectedIds, loadedIds and listenGaveUp are shared with other classes and are
 * reset here on create and when listening starts or stops. onCreate must build the connection
 * before onStart binds it.
 */
package com.zaldenex.hydrolinkmobile;

import rx.Subscriber;
import rx.Subscription;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zaldenex.hydrolinkmobile.dialog.ErrorDialogFragment;
import com.zaldenex.hydrolinkmobile.dialog.WillListenDialog;
import com.zaldenex.hydrolinkmobile.meterlist.MeterListAdapter;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;

import java.util.ArrayList;
import java.util.List;

public class SingleListActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, WillListenDialog.WillListenListener {
    /**
     * Set by setSubtitle once more than three non-null subtitles arrive without a reset to null.
     */
    public static boolean listenGaveUp;
    public static List<Long> loadedIds;
    public static List<Long> selectedIds;
    MeterListAdapter adapter;
    private ListenServiceConnection connection;
    private HydrolinkContract.ListColumns.ListType meterType;
    /**
     * Counts non-null setSubtitle calls since the last null one; setSubtitle compares it with 3.
     */
    int retryCount = 0;
    private static final String TAG = SingleListActivity.class.getSimpleName();

    /**
     * Owns the binder and the single live subscription to the service state stream; the subscribed
     * flag becomes true on the first report and false when the stream ends, fails or is
     * unsubscribed.
     */
    private class ListenServiceConnection implements ServiceConnection {
        private ListenService.ListenBinder service;
        private rx.Observable<ListenService.ListenState> observable;
        private boolean subscribed;
        private Subscription subscription;

        /**
         * Unbinding first drops the subscription, so the next onServiceConnected finds it gone and
         * subscribes afresh.
         */
        private void rebind() {
            Log.v(SingleListActivity.TAG, "rebindListenService");
            unbindListenService();
            bindListenService();
        }

        public void unbindListenService() {
            Log.v(SingleListActivity.TAG, "unbindListenService");
            unsubscribe();
            SingleListActivity.this.unbindService(this);
        }

        /**
         * When subscription.isUnsubscribed() is already true, the reference is kept. onServiceConnected treats
         * that the same as null.
         */
        private void unsubscribe() {
            if (subscription != null) {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                    subscription = null;
                }
            }
        }

        public boolean isSubscribed() {
            return subscribed;
        }

        public void bindListenService() {
            Log.v(SingleListActivity.TAG, "bindListenService");
            Intent intent = new Intent(SingleListActivity.this, ListenService.class);
            SingleListActivity.this.bindService(intent, this, BIND_AUTO_CREATE);
        }

        /**
         * Does nothing until onServiceConnected has stored a binder; otherwise clears the
         * selection before the service stops.
         */
        public void stopListening() {
            if (service != null) {
                selectedIds = new ArrayList<>();
                service.stopListening();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.v(SingleListActivity.TAG, "onServiceConnected");
            service = (ListenService.ListenBinder) binder;
            // Prevents a second subscription when the service reconnects while the current one is
            // still live.
            if (subscription == null || subscription.isUnsubscribed()) {

                Log.v(SingleListActivity.TAG, "subscribing");

                observable = service.getStateObservable();
                // Runs on every unsubscribe, including those from unsubscribe(), so the menu and
                // subtitle return to the idle state whoever ends the stream.
                observable = observable.doOnUnsubscribe(new rx.functions.Action0() {
                    @Override
                    public void call() {
                        ListenServiceConnection.this.subscribed = false;
                        SingleListActivity.this.supportInvalidateOptionsMenu();
                        SingleListActivity.this.setSubtitle(null);
                    }
                });
                // Reports are delivered on the main thread because the callbacks touch the action
                // bar and menu.
                subscription = observable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<ListenService.ListenState>() {
                    @Override
                    public void onCompleted() {
                        Log.v(SingleListActivity.TAG, "onCompleted");
                        ListenServiceConnection.this.subscribed = false;
                        ListenServiceConnection.this.unsubscribe();
                        // Rebinding here starts a new connection cycle, which subscribes again
                        // through onServiceConnected.
                        ListenServiceConnection.this.rebind();
                        SingleListActivity.this.supportInvalidateOptionsMenu();
                        SingleListActivity.this.setSubtitle(null);
                    }

                    @Override
                    public void onNext(ListenService.ListenState state) {
                        Log.v(SingleListActivity.TAG, "* report from service: " + state.toString());
                        // Only the first report of a subscription flips the flag and calls supportInvalidateOptionsMenu().
                        // Later reports only update the subtitle.
                        if (!ListenServiceConnection.this.subscribed) {
                            ListenServiceConnection.this.subscribed = true;
                            SingleListActivity.this.supportInvalidateOptionsMenu();
                        }
                        if (state == ListenService.ListenState.CONNECTING) {
                            SingleListActivity.this.setSubtitle(SingleListActivity.this.getString(R.string.subtitle_connecting));
                        } else if (state == ListenService.ListenState.LISTENING || state == ListenService.ListenState.TELEGRAM_RECEIVED) {
                            SingleListActivity.this.setSubtitle(SingleListActivity.this.getString(R.string.subtitle_listening));
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.v(SingleListActivity.TAG, "onError: " + throwable);
                        ListenServiceConnection.this.subscribed = false;
                        ListenServiceConnection.this.unsubscribe();
                        // Same reset as onCompleted, plus an error dialog that showIfNotShown
                        // keeps from stacking.
                        ListenServiceConnection.this.rebind();
                        SingleListActivity.this.supportInvalidateOptionsMenu();
                        SingleListActivity.this.setSubtitle(null);
                        ErrorDialogFragment.showIfNotShown(SingleListActivity.this.getSupportFragmentManager(), throwable);
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.v(SingleListActivity.TAG, "onServiceDisconnected");
            unsubscribe();
        }
    }

    public static Intent createIntent(Context c, Long listId) {
        Intent i = new Intent(c, MeterListActivity_.class);
        i.putExtra("list_id", listId);
        return i;
    }

    public void setAdapter(MeterListAdapter a) {
        adapter = a;
    }

    /**
     * A null subtitle clears the bar and resets the counter; each non-null call counts. Example:
     * onCreate's " " takes retryCount from 0 to 1, two LISTENING reports take it to 3 and show the
     * text, and the next report sees 3 >= 3, sets listenGaveUp and leaves the subtitle unchanged.
     */
    public void setSubtitle(String subtitle) {
        if (subtitle == null) {
            getSupportActionBar().setSubtitle(null);
            retryCount = 0;
        } else if (retryCount++ >= 3) {
            listenGaveUp = true;
        } else {
            listenGaveUp = false;
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    public void onListenChoice(boolean proceedWithListen) {
        // Starts only when the user agreed and onCreate found a list type for the intent's list
        // id; a missing id is passed as -1.
        if (proceedWithListen && meterType != null) {
            selectedIds = new ArrayList<>();
            ListenService.start(this, getIntent().getLongExtra("list_id", -1L));
        }
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops one fragment if any are stacked; otherwise leaves the activity, the same rule as
        // the home item and the back key.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
        return true;
    }

    /**
     * Rebinding after stopping makes the stream end through unsubscribe, which resets the menu and
     * subtitle, and starts a fresh subscription.
     */
    void stopListening() {
        connection.stopListening();
        connection.rebind();
    }

    void showWillListenDialog() {
        WillListenDialog.newInstance().show(getSupportFragmentManager(), WillListenDialog.TAG);
    }

    @Override
    public void onBackPressed() {
        if ((getSupportFragmentManager().getBackStackEntryCount()) > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared selection and loaded-id lists and the adapter filter are emptied on each
        // creation.
        selectedIds = new ArrayList<>();
        loadedIds = new ArrayList<>();
        MeterListAdapter.filterText = "";

        // Adds the list fragment only when findFragmentById(R.id.container) returns null, so a recreated
        // activity does not stack a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            final SingleListFragment meters = new SingleMeterListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, meters, SingleListFragment.TAG).commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Leaves retryCount at 1 after creation.
        setSubtitle(" ");
        meterType = MeterRepository.getListType(getContentResolver(), getIntent().getLongExtra("list_id", -1L));
        // Created here and not in onStart, so the same connection, and its subscription reference,
        // outlives each bind and unbind.
        connection = new ListenServiceConnection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if ("prod".equals("devel")) {
            SettingsHelper.initMenu(this, getIntent().getLongExtra("list_id", -1L), menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        connection.stopListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu state follows the subscription: the listen action shows only while idle, stop only
        // while subscribed, and the normal group hides while subscribed.
        boolean isSubscribed = connection.isSubscribed();
        MenuItem item = menu.findItem(R.id.action_single_list_listen);
        if (item != null)
            item.setVisible(!isSubscribed);
        item = menu.findItem(R.id.menu_action_stop);
        if (item != null)
            item.setVisible(isSubscribed);
        menu.setGroupVisible(R.id.menu_group_normal, !isSubscribed);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, so the activity is bound only while started.
        connection.bindListenService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        connection.unbindListenService();
    }

}
