/*
 * Shows the meters of one list and the actions on that list. onActivityCreated reads the list id
 * and starts loader 0. Its callback reads the list row, builds a MeterListAdapter with the list
 * and preference passwords, hands it to the host and restarts loader 2. Loader 2 fills that
 * adapter with the list's joined meter and telegram rows and sets the subtitle counts. The scroll
 * saved in onPause and the row remembered before an address edit are put back when the loaders
 * deliver. Dialog answers come back through the listener methods, keyed by codes 0, 1 and 150.
 */
package com.zaldenex.hydrolinkmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaldenex.hydrolinkmobile.dialog.ConfirmDialogFragment;
import com.zaldenex.hydrolinkmobile.dialog.RenameDialogFragment;
import com.zaldenex.hydrolinkmobile.meterlist.MeterGroupAdapter;
import com.zaldenex.hydrolinkmobile.meterlist.MeterListAdapter;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.hydrolinkmobile.vt.MapActivity;
import com.zaldenex.hydrolinkmobile.vt.SetAddressActivity;

/**
 * Each dialog shown here gets this fragment as its target, and its answers arrive in onConfirmed
 * and onRenamed.
 */
public class SingleListFragment extends ListFragment implements ConfirmDialogFragment.ConfirmListener, RenameDialogFragment.RenameListener {
    public static final String TAG = SingleListFragment.class.getSimpleName();
    /**
     * Boxed so that null can mean no list. It is set from the "list_id" extra in onActivityCreated
     * and read by every query and dialog below. The dialog helpers unbox it with putLong, so they
     * need it non-null.
     */
    Long listId;

    /**
     * Set by the list-info load. orNull leaves it null for an unknown type code, and the subtitle
     * code treats null like any type other than ALL.
     */
    ListColumns.ListType meterType;
    String listName;

    /**
     * Together with savedTopOffset, this is the scroll to restore; INVALID_POSITION means nothing
     * is pending.
     */
    private int savedFirstPosition;
    private int savedTopOffset;

    /**
     * Row to select after the next list-info load; it is set just before the address editor opens.
     */
    int pendingSelection = 0;

    @Override
    public void onPause() {
        // Saves the first visible row and its pixel offset below the list padding, so
        // setSelectionFromTop can restore the exact scroll. With no child view the offset is 0.
        savedFirstPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        savedTopOffset = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());
        // 2 is the loader id used for MeterListLoaderCallbacks.
        getLoaderManager().destroyLoader(2);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The meter list loader that onPause destroyed loads again, once the adapter exists.
        if (getListAdapter() != null) {
            getLoaderManager().restartLoader(2, null, new MeterListLoaderCallbacks());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 150 is the request code of the SetAddressActivity launch. Reloading list info also
        // restarts the meter list loader.
        if (requestCode == 150) {
            getLoaderManager().restartLoader(0, null, new MeterInfoLoaderCallbacks());
        }

    }

    @Override
    public void onConfirmed(int code, boolean confirmed, Bundle data) {
        // Code 0 comes from showDeleteDialog and code 1 from showCleanMeasuresDialog. In both
        // cases data holds the list id under "item_id".
        if (code == 0 && confirmed) {
            MeterRepository.deleteList(getActivity().getContentResolver(), data.getLong("item_id"));
            // The activity closes, since the list it shows no longer exists.
            getActivity().finish();
        } else if (code == 1 && confirmed) {
            // clearMeasures deletes synchronously on this thread between hiding and showing the
            // list; the row contents are not reloaded here.
            setListShown(false);
            clearMeasures();
            setListShown(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVALID_POSITION marks "no saved scroll", so the first load does not jump.
        savedFirstPosition = ListView.INVALID_POSITION;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Pushed under the back-stack name "info"; the activity's back and home handling pop it
        // before finishing.
        MeterDetailFragment meterDetail = MeterDetailFragment.newInstance(id, listId);
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, meterDetail, MeterDetailFragment.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("info").commit();
    }

    @Override
    public void onRenamed(String name, long itemId) {
        // A null name changes nothing. notifyChange makes observers of MeterColumns.CONTENT_URI
        // reload after the rename.
        if (name != null) {
            MeterRepository.renameList(getActivity().getContentResolver(), itemId, name);
            getActivity().getContentResolver().notifyChange(MeterColumns.CONTENT_URI, null);
        }
    }

    void clearMeasures() {
        // Lists of type ALL delete their meter rows. Other lists delete only their telegrams.
        if (MeterRepository.getListType(getActivity().getContentResolver(), listId) == ListColumns.ListType.ALL) {
            getActivity().getContentResolver().delete(MeterColumns.getMetersUriForList(String.valueOf(listId)), null, null);
        } else {
            getActivity().getContentResolver().delete(TelegramColumns.getTelegramsUriForList(String.valueOf(listId)), null, null);
        }
    }

    public void showCleanMeasuresDialog() {

        // The list id travels in the dialog's extras and comes back as data in onConfirmed, where
        // code 1 runs clearMeasures.
        final Bundle extras = new Bundle();
        extras.putLong("item_id", listId);
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(1, R.string.dialog_list_clean_measures_title, R.string.dialog_list_clean_measures_message, extras);
        dialog.setTargetFragment(this, 0);
        dialog.show(getActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    void exportList() {
        // Takes the id from the host's intent extra rather than from listId, so a missing extra
        // reaches ExportFragment as -1.
        final android.support.v4.app.FragmentActivity activity = getActivity();
        ExportFragment.showExport(this, activity.getContentResolver(), activity.getIntent().getLongExtra("list_id", -1L), MainActivity.getAppFolderPath());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.position is the long-pressed row; long presses reach here because onActivityCreated
        // registered the list for context menus.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int position = info.position;
        // Reads the address columns of the long-pressed meter. The row must exist, because
        // moveToFirst's result is not checked.
        final Long meterId = ((MeterGroupAdapter) getListAdapter()).getItemId(position);
        // The cursor is opened before the action is known, and it is closed after whichever branch
        // runs.
        final Cursor cursor = getContext().getContentResolver().query(MeterColumns.getMeterUriForId(meterId), new String[]{"street", "unit", "city", "latlon"}, null, null, null);
        cursor.moveToFirst();

        if (item.getItemId() == R.id.action_change_addressVT) {
            Intent intent = new Intent(getActivity(), SetAddressActivity.class);

            // The true and false flags give different layouts. Here index 0 goes out as "VTLat"
            // and 1 to 3 as address, unit and city.
            String[] data = MeterRepository.getAddressParts(cursor, true);

            intent.putExtra("VTLat", data[0]);
            intent.putExtra("VTMeterID", meterId);
            intent.putExtra("VTAdd", data[1]);
            intent.putExtra("VTInt", data[2]);
            intent.putExtra("VTCity", data[3]);

            // Remembered so the reload after result 150 scrolls back to this row.
            pendingSelection = position;
            // Request code 150 ties this launch to the reload in onActivityResult.
            startActivityForResult(intent, 150);

        } else if (item.getItemId() == R.id.action_openMapsVT) {

            // In the false layout, data[0] and data[1] are the same two values the map action
            // below passes as "latlon" and "add".
            String[] data = MeterRepository.getAddressParts(cursor, false);

            String gURI;
            // Searches the map by data[0] when it is present, and otherwise by data[1].
            if (data[0] == null || data[0].isEmpty()) {
                gURI = "http://maps.google.co.in/maps?q=" + data[1];
            } else {
                gURI = "http://maps.google.co.in/maps?q=" + data[0];
            }
            // ACTION_VIEW lets the system pick an app that handles the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gURI)));

        } else if (item.getItemId() == R.id.action_changeAddFromMapVT) {

            String[] data = MeterRepository.getAddressParts(cursor, false);

            Intent mapIntent = new Intent(getActivity(), MapActivity.class);

            mapIntent.putExtra("latlon", data[0]);
            mapIntent.putExtra("add", data[1]);
            mapIntent.putExtra("VTMeterID", meterId);
            // Started without a request code, so no reload follows when the map activity closes.
            startActivity(mapIntent);

        }
        cursor.close();
        // Always false, whichever action ran.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle bundle = getActivity().getIntent().getExtras();
        // Extras are null when the host was started without any. Bundle.getLong returns 0 when
        // "list_id" is absent, and 0 passes the negative-id check below.
        if (bundle != null) {
            // Intent extras override any listId restored from saved state.
            listId = bundle.getLong("list_id");
        }

        setEmptyText(getString(R.string.meter_list_no_data));
        // Long presses inflate meter_list_vt in onCreateContextMenu and are handled in
        // onContextItemSelected.
        registerForContextMenu(getListView());
        // A null or negative id shows the empty-list text and starts no loader.
        if (listId == null || listId < 0L) {
            setListShown(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.meter_list_no_data_title));
        } else {
            getListView().setFastScrollEnabled(true);
            // The list stays hidden until the meter loader delivers and calls setListShown.
            setListShown(false);
            // Loader 0 reads the list row first, because the adapter that loader 2 fills is only
            // created in that callback.
            getLoaderManager().initLoader(0, null, new MeterInfoLoaderCallbacks());
        }
    }

    public void showRenameDialog() {

        // The current name is read synchronously to prefill the dialog, and listId comes back as
        // itemId in onRenamed.
        final RenameDialogFragment dialog = RenameDialogFragment.newInstance(MeterRepository.getListName(getActivity().getContentResolver(), listId), listId);
        dialog.setTargetFragment(this, 0);
        dialog.show(getActivity().getSupportFragmentManager(), RenameDialogFragment.TAG);
    }

    public void showDeleteDialog() {

        final Bundle extras = new Bundle();
        extras.putLong("item_id", listId);
        // Code 0 sends a positive answer to deleteList and finish in onConfirmed.
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(0, R.string.list_delete_dialog_fragment_title_short, R.string.list_delete_dialog_fragment_message, extras);
        dialog.setTargetFragment(this, 0);
        dialog.show(getActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        // Uses the host activity's inflater; each item of the menu is handled in
        // onContextItemSelected.
        inflater.inflate(R.menu.meter_list_vt, menu);
    }

    /**
     * Loads the one list row that decides adapter kind, passwords and title. It runs on create and
     * again after an address edit.
     */
    private class MeterInfoLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
            // Queries a single list row by _id.
            return new CursorLoader(getActivity(), ListColumns.CONTENT_URI,
                    new String[]{"meter_type", "name", "password"},
                    "_id = ?", new String[]{Long.toString(listId)}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // With no matching row, the adapter and title are left as they were, but the meter
            // loader still restarts below.
            if (data.moveToFirst()) {
                meterType = ListColumns.ListType.ofValue(data.getInt(data.getColumnIndex("meter_type"))).orNull();

                // The adapter is handed to the host, so this fragment only works inside
                // SingleListActivity.
                MeterListAdapter adapter = new MeterListAdapter(getActivity());
                ((SingleListActivity) getActivity()).setAdapter(adapter);


                adapter.setMeterKind(meterType);
                // Kept in the field as well as shown as the title.
                listName = data.getString(data.getColumnIndex("name"));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(listName);

                // The divider and OMS passwords are app-wide values from HLPrefs, applied to every
                // list.
                final SharedPreferences preferences = getActivity().getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
                String predefDividerPass;
                // Missing preferences fall back to empty strings. The list password comes from the
                // list row itself.
                predefDividerPass = preferences.getString("bmp_p", "");

                String predefListPass = data.getString(data.getColumnIndex("password"));
                String predefOmsPass = preferences.getString("oms_p", "");

                adapter.setDividerPassword(predefDividerPass);
                adapter.setListPassword(predefListPass);
                adapter.setOmsGlobalPassword(predefOmsPass);

                // Replaces any earlier adapter, so each info reload starts from a fresh, empty
                // adapter.
                SingleListFragment.this.setListAdapter(adapter);

                // 0 doubles as "nothing pending". Failures of setSelection are ignored, and the
                // marker is cleared either way.
                if (pendingSelection != 0) {
                    try {
                        getListView().setSelection(pendingSelection);
                    } catch (Exception ignored) {

                    }
                    pendingSelection = 0;
                }

            }
            // Restarted after the adapter is installed, since the list callback fills whatever
            // adapter getListAdapter() returns.
            getLoaderManager().restartLoader(2, null, new MeterListLoaderCallbacks());
            // Destroying loader 0 inside its own callback stops it from delivering this row again
            // on later changes; onActivityResult creates it anew with restartLoader.
            getLoaderManager().destroyLoader(0);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
        }

    }

    /**
     * Loads the list's meters with their telegrams into whatever adapter the info load installed.
     * It also runs again on every resume.
     */
    private class MeterListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            MeterGroupAdapter adapter = (MeterGroupAdapter) getListAdapter();
            // The adapter groups the joined rows by meter, so getCount below counts meters, not
            // telegrams.
            adapter.swapCursor(data);

            // The saved scroll is applied once, on the first load after onPause(), and then cleared.
            if (savedFirstPosition != ListView.INVALID_POSITION) {
                getListView().setSelectionFromTop(savedFirstPosition, savedTopOffset);
                savedFirstPosition = ListView.INVALID_POSITION;
            }

            // Animates only when resumed; during creation the list appears at once.
            if (isResumed()) {
                SingleListFragment.this.setListShown(true);
            } else {
                SingleListFragment.this.setListShownNoAnimation(true);
            }

            // ALL lists show only the row count. Others show read/total, e.g. 12 read of 40 shows
            // "12/40".
            if (meterType == ListColumns.ListType.ALL) {
                final String subtitle = String.format("%d", adapter.getCount());

                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
            } else {
                // getTelegramCount counts the meters whose newest telegram carries data.
                final String subtitle = String.format("%d/%d", adapter.getTelegramCount(), adapter.getCount());
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Columns carry meter_ and telegram_ prefixes from the joined telegram query. Rows are
            // ordered by radio serial.
            String[] projection = new String[]{
                    "_id",
                    "telegram__id",
                    "meter__id",
                    "meter_ident",
                    "meter_meter_serial",
                    "meter_radio_serial",
                    "meter_water",
                    "meter_password",
                    "meter_holder_name",
                    "meter_holder_surname",
                    "meter_notes",
                    "meter_measure1",
                    "meter_street",
                    "meter_city",
                    "meter_unit",
                    "telegram_type",
                    "telegram_date",
                    "telegram_telegram_blob",
                    "telegram_no_show"
            };

            // The list id picks which list's telegrams the provider returns.
            Uri meterUri = TelegramColumns.getTelegramsUriForList(String.valueOf(listId));
            return new CursorLoader(getActivity(), meterUri, projection, null, null, "radio_serial ASC");
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the old cursor so the adapter stops reading it after reset.
            final MeterListAdapter meterListAdapter = (MeterListAdapter) getListAdapter();
            meterListAdapter.swapCursor(null);
        }
    }
}
