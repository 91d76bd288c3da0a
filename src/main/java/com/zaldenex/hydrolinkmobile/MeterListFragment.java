/*
 * Lists the stored meter lists from the provider, opens a list on tap, and runs rename, delete and
 * two export actions from a long-press menu. Dialogs report back through the listener methods,
 * which write the change through the repository, and the list loader then hands a new cursor to
 * the adapter. The .15t export shares its file, writer and progress dialog through static fields:
 * exportList chooses the file and may ask before replacing it, writeListFile opens the writer and
 * starts a thread that fills the file, and that thread dismisses the dialog and closes the writer
 * when it ends.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldenex.hydrolinkmobile.dialog.ConfirmDialogFragment;
import com.zaldenex.hydrolinkmobile.dialog.RenameDialogFragment;
import com.zaldenex.hydrolinkmobile.dialog.WillListenEverythingDialog;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Shows the lists, with rename, delete and export actions in the context menu.
 */
public class MeterListFragment extends ListFragment implements
		ConfirmDialogFragment.ConfirmListener,
		RenameDialogFragment.RenameListener, WillListenEverythingDialog.WillListenEverythingListener {

	private static final String TAG = MeterListFragment.class.getSimpleName();
	/**
	 * Created in onActivityCreated with no cursor; the loader callbacks swap cursors in and out.
	 */
	SimpleCursorAdapter adapter;
	/**
	 * Static, so an export's state is shared by every instance and read by the dialog and thread
	 * callbacks instead of being passed to them.
	 */
	static File exportFile;
	static BufferedWriter exportWriter;
	static AlertDialog exportProgressDialog;

	/**
	 * Exports one list to "<name>.15t" in the app folder. If that file already exists, the user is
	 * asked first and the file is only replaced after a yes. The rows themselves are written on a
	 * background thread started by writeListFile.
	 */
	public static void exportList(final Activity activity, final long listId) {
		Toast.makeText(activity, listId + "", Toast.LENGTH_LONG);
		String listName = MeterRepository.getListName(activity.getContentResolver(), listId);
		// Characters other than letters, digits and underscore are removed, so a list named Block
		// A-2 is written to BlockA2.15t.
		listName = listName.replaceAll("[^\\w]", "");
		// This is a static field that the dialog callback and writeListFile read later, so it
		// must be set before either of them runs.
		exportFile = new File(MainActivity.getAppFolderPath(), listName + ".15t");
		if (exportFile.exists()) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.export_ask_deletion_title)
					.setMessage(R.string.export_ask_deletion_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
														 @Override
														 public void onClick(DialogInterface dialog, int which) {
															 try {
																 exportFile.delete();
																 writeListFile(activity, listId);
															 } catch (Exception ex) {
															 }
														 }
													 }
					)
					.setNegativeButton(android.R.string.no, null).show();
		} else {
			writeListFile(activity, listId);
		}
	}

	/**
	 * Null column values become empty strings, so a missing city writes nothing between its
	 * semicolons instead of the word null.
	 */
	private static String getStringOrEmpty(Cursor cursor, String fieldName) {
		String value = cursor.getString(cursor.getColumnIndex(fieldName));
		if (value == null) {
			value = "";
		}
		return value;
	}

	private static void showMessageDialog(final Activity activity, final String title, final String message) {
		// The writer thread reports its errors here too, so the dialog is built on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	/**
	 * Opens the writer on the calling thread, so a file that cannot be created shows the error
	 * dialog and no thread is started; otherwise a thread writes the rows while the progress
	 * dialog is shown.
	 */
	private static void writeListFile(final Activity activity, final long listId) {
		try {
			exportWriter = new BufferedWriter(new FileWriter(exportFile));
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
					.setTitle(R.string.import_progress_title)
					.setMessage(R.string.import_progress_message);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
							// The list row supplies the password line, and the list's meters are
							// read sorted by radio_serial.
							Cursor listCursor = activity.getContentResolver().query(HydrolinkContract.ListColumns.CONTENT_URI, new String[]{}, "_id = ?", new String[]{String.valueOf(listId)}, null);
							Cursor meterCursor = activity.getContentResolver().query(HydrolinkContract.MeterColumns.CONTENT_URI, new String[]{}, "list_id = ?", new String[]{String.valueOf(listId)}, "radio_serial");
							listCursor.moveToFirst();
							// File layout: a line with a bar and the list password, a header line
							// of column titles separated by three spaces, then one line per meter.
							exportWriter.write("|" + getStringOrEmpty(listCursor, "password"));
							exportWriter.newLine();
							exportWriter.write("ID" + "   " + "Meter n°" + "   " + "Module n°" + "   " + "Notes" + "   " + "Street Address" + "   " + "Flat" + "   " + "Surname" + "   " + "Name" + "   " + "City" + "   " + "LatLon");
							exportWriter.newLine();
							// A list without meters gets the two header lines only.
							if (meterCursor.moveToFirst()) {
							// Ten fields joined by semicolons in the order ident, meter serial,
							// radio serial, water, street, unit, surname, name, city, latlon.
							String info =
									getStringOrEmpty(meterCursor, "ident") + ";" +
											getStringOrEmpty(meterCursor, "meter_serial") + ";" +
											getStringOrEmpty(meterCursor, "radio_serial") + ";" +
											getStringOrEmpty(meterCursor, "water") + ";" +
											getStringOrEmpty(meterCursor, "street") + ";" +
											getStringOrEmpty(meterCursor, "unit") + ";" +
											getStringOrEmpty(meterCursor, "holder_surname") + ";" +
											getStringOrEmpty(meterCursor, "holder_name") + ";" +
											getStringOrEmpty(meterCursor, "city") + ";" +
											getStringOrEmpty(meterCursor, "latlon");
							exportWriter.write(info);
							while (meterCursor.moveToNext()) {
								// The newline comes before each later row, so the file ends
								// without a line break: two meters give four lines, the last being
								// the second meter.
								exportWriter.newLine();
								info =
										getStringOrEmpty(meterCursor, "ident") + ";" +
												getStringOrEmpty(meterCursor, "meter_serial") + ";" +
												getStringOrEmpty(meterCursor, "radio_serial") + ";" +
												getStringOrEmpty(meterCursor, "water") + ";" +
												getStringOrEmpty(meterCursor, "street") + ";" +
												getStringOrEmpty(meterCursor, "unit") + ";" +
												getStringOrEmpty(meterCursor, "holder_surname") + ";" +
												getStringOrEmpty(meterCursor, "holder_name") + ";" +
												getStringOrEmpty(meterCursor, "city") + ";" +
												getStringOrEmpty(meterCursor, "latlon");
								exportWriter.write(info);
							}
							}
							listCursor.close();
							meterCursor.close();
					} catch (IOException ioe) {
						showMessageDialog(activity, activity.getResources().getString(R.string.export_cannot_write_file_title), activity.getResources().getString(R.string.export_cannot_write_file_message));
					} finally {
						try {
							// This is posted to the UI thread. It cannot run until writeListFile
							// has returned on that thread, and by then exportProgressDialog has
							// been assigned.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									exportProgressDialog.dismiss();
								}
							});
						} catch (Exception ex) {
						}
						try {
							exportWriter.flush();
							exportWriter.close();
						} catch (Exception ex) {
							showMessageDialog(activity, activity.getResources().getString(R.string.export_cannot_write_file_title), activity.getResources().getString(R.string.export_cannot_write_file_message));
						}
					}
				}
			}).start();
			exportProgressDialog = dialogBuilder.show();
		} catch (IOException ioe) {
			showMessageDialog(activity, activity.getResources().getString(R.string.export_cannot_write_file_title), activity.getResources().getString(R.string.export_cannot_write_file_message));
		}
	}

	@Override
	public void onConfirmed(int requestCode, boolean result, Bundle extras) {
		if (result) {
			// item_id is the row id the delete menu action put in the extras; a false result
			// leaves the list in place.
			MeterRepository.deleteList(getActivity().getContentResolver(), extras.getLong("item_id"));
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		try {
			// id is the row _id the cursor adapter reports for the tapped item.
			startActivity(SingleListActivity.createIntent(getActivity(), id));
		} catch (ActivityNotFoundException e) {
			/* no existing activity */
		}
	}

	@Override
	public void onRenamed(String newName, long itemId) {
		// A null name leaves the list unchanged.
		if (newName != null)
			MeterRepository.renameList(getActivity().getContentResolver(), itemId, newName);
	}

	@Override
	public void onTextEntered(String value) {
		// A non-null name creates a new list of type ALL.
		if (value != null)
			MeterRepository.createList(getActivity().getContentResolver(), value, HydrolinkContract.ListColumns.ListType.ALL, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.i(TAG, "selected: " + item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The adapter cursor is moved to the long-pressed row so its name can prefill the rename
		// dialog; info.id is that row's id.
		Cursor cursor = ((SimpleCursorAdapter) getListAdapter()).getCursor();
		cursor.moveToPosition(info.position);

		switch (item.getItemId()) {
			case R.id.main_activity_context_rename:
				RenameDialogFragment renameDialogFragment = RenameDialogFragment.newInstance(cursor.getString(cursor.getColumnIndex("name")), info.id);
				// The target fragment routes the dialog result to onRenamed; the delete branch
				// does the same for onConfirmed.
				renameDialogFragment.setTargetFragment(this, 0);
				renameDialogFragment.show(getActivity().getSupportFragmentManager(), RenameDialogFragment.TAG);
				break;

			case R.id.main_activity_context_delete:
				Bundle extras = new Bundle();
				extras.putLong("item_id", info.id);
				ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(0, R.string.list_delete_dialog_fragment_title, R.string.list_delete_dialog_fragment_message, extras);
				confirmDialogFragment.setTargetFragment(this, 0);
				confirmDialogFragment.show(getActivity().getSupportFragmentManager(), ConfirmDialogFragment.TAG);
				break;

			case R.id.main_activity_context_export_15:
				//Function to Export in 15t
				exportList(getActivity(), info.id);
				break;

			case R.id.main_activity_context_export:
				// This export hands the list id and the app folder to ExportFragment, separate
				// from the .15t writer above.
				ExportFragment.showExport(this, getActivity().getContentResolver(), info.id, MainActivity.getAppFolderPath());
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getString(R.string.fragment_main_no_data));
		// context menu for the list rows
		registerForContextMenu(getListView());

		int layout = android.R.layout.simple_list_item_2;
		final String[] fields = new String[]{"name", "meter_type"};
		final int[] views = new int[]{android.R.id.text1, android.R.id.text2};
		// Starts without a cursor; name fills the first line of each row and meter_type the
		// second.
		adapter = new SimpleCursorAdapter(getActivity(), layout, null, fields, views, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean handled = false;
				// meter_type holds a number that is shown as the list type's name, and a number
				// with no matching type becomes null through orNull before naming; returning false
				// for other columns leaves them to the adapter's default text binding.
				if (columnIndex == cursor.getColumnIndex("meter_type")) {
					TextView text = (TextView) view;
					HydrolinkContract.ListColumns.ListType listType = HydrolinkContract.ListColumns.ListType.ofValue(cursor.getInt(columnIndex)).orNull();
					text.setText(HydrolinkContract.ListColumns.getListTypeName(listType));
					handled = true;
				}
				return handled;
			}
		});
		setListAdapter(adapter);
		// Shows the progress indicator until the first load finishes.
		setListShown(false);

		getLoaderManager().initLoader(0, null, new ListLoaderCallbacks());
	}

	public void showWillListenEverythingDialog() {
		WillListenEverythingDialog willListenEverythingDialog = WillListenEverythingDialog.newInstance();
		// The dialog's result comes back through onTextEntered.
		willListenEverythingDialog.setTargetFragment(this, 0);
		willListenEverythingDialog.show(getActivity().getSupportFragmentManager(), RenameDialogFragment.TAG);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.main_activity_context, menu);
	}

	/**
	 * Queries every column of every list with no filter or sort order.
	 */
	private class ListLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new android.support.v4.content.CursorLoader(getActivity(), HydrolinkContract.ListColumns.CONTENT_URI, null, null, null, null);
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
			// Drops the adapter's hold on the cursor the loader is about to close.
			adapter.swapCursor(null);
		}

		@Override
		public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
			adapter.swapCursor(data);

			// Animates the list in only when the fragment is resumed.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}


}
