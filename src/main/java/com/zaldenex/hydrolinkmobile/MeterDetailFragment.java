/*
 * Shows one meter's record followed by its stored radio telegrams in a single text view, and
 * offers actions that edit the meter's address, open it on a map or replace its reading by hand.
 * Loader 0 reads the meter row. When it finishes, it fills the view, keeps the cursor in
 * meterCursor, takes the meter's password and restarts loader 1, whose callback appends one
 * decoded block per telegram, newest first. The view field is supplied by a subclass, and the
 * action methods read meterCursor, so they rely on the meter load having finished.
 */
package com.zaldenex.hydrolinkmobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.widget.TextView;

import com.zaldenex.hydrolinkmobile.dialog.ManualMessageDialogFragment;
import com.zaldenex.hydrolinkmobile.display.AlarmDisplay;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.hydrolinkmobile.vt.MapActivity;
import com.zaldenex.hydrolinkmobile.vt.SetAddressActivity;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.PasswordException;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;
import com.zaldenex.telegram.TelegramException;
import com.zaldenex.telegram.TelegramFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MeterDetailFragment extends Fragment implements ManualMessageDialogFragment.ManualMessageListener {

	/**
	 * Meter row from the last finished meter load, positioned on its first row, and null until
	 * then; the address and reading actions read from it, so they must not run before that load
	 * completes.
	 */
	Cursor meterCursor;

	public static final String TAG = MeterDetailFragment.class.getSimpleName();
	/**
	 * Meter-specific password from the meter row; when non-empty it is chosen before any
	 * preference or list password while decoding telegrams.
	 */
	private String password = null;

	/**
	 * Loads all telegrams stored for the meter in the arguments, sorted by date descending, and
	 * appends a text block for each after the meter block.
	 */
	class TelegramLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

			Long meter_id = getArguments().getLong("meter_id");
			String[] projection = {"type", "date", "telegram_blob"};
			return new android.support.v4.content.CursorLoader(getActivity(),
					TelegramColumns.getTelegramsUriForMeterId(String.valueOf(meter_id)),
					projection,
					null,
					null,
					"date DESC");
		}


		@Override
		public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

		}

		@Override
		public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
			int i = 1;
			String text;
			data.moveToFirst();
			Telegram telegram = null;
			Long listId = getArguments().getLong("list_id");
			// Both preferences default to empty strings, which the selection below treats the same
			// as no password.
			SharedPreferences prefs = getActivity().getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
			String dividerPassword = prefs.getString("bmp_p","");
			String listPassword = MeterRepository.getListPassword(getContext().getContentResolver(), getContext(), listId);
			String omsPassword = prefs.getString("oms_p","");
			String usedPass;

			// An empty cursor leaves the view with only the meter block.
			if (data.getCount() != 0){
				do {

					// A lone telegram gets an unnumbered heading; with three rows the headings
					// read #1, #2, #3 in date-descending order, so #1 is the newest, and the
					// counter advances in both branches.
					if (data.getCount() == 1) {
						text = "";
						text += String.format("\n\nTelegram\n", i++);
						text += "--------\n\n";
					} else {
						text = "";
						text += String.format("\n\nTelegram #%d\n", i++);
						text += "-----------\n\n";
					}
					//Read telegram field
					byte[] telegramBytes = data.getBlob(data.getColumnIndex("telegram_blob"));
					String str_date = data.getString(data.getColumnIndex("date"));

					try {
						// A row whose bytes fail to parse gets a broken-telegram note and is
						// skipped; continue inside a do-while still evaluates moveToNext, so the
						// loop goes on with the next row.
						telegram = TelegramFactory.create(telegramBytes, com.google.common.base.Optional.absent());
					} catch (TelegramException e) {
						text += getString(R.string.info_broken_telegram);
						infoView.append(text);
						telegram = null;
						continue;
					}

					/* check which pass can be used for wrapping */
					usedPass = null;
					String passName = "none";


					/* if we have an overriding password it always goes first for any telegram */
					if (com.google.common.base.Strings.isNullOrEmpty(password) == false) {
						usedPass = password;
						passName = "from .keys file\n";
					} else if (telegram.isEncrypted() && com.google.common.base.Strings.isNullOrEmpty(omsPassword) == false) {
						usedPass = omsPassword;
						passName = "OMS Global\n";
					} else if (SecuredTelegram.isBmtTelegram(telegram) && com.google.common.base.Strings.isNullOrEmpty(listPassword) == false) {
						usedPass = listPassword;
						passName = "list\n";
					} else if (BmpTelegram.isBmp(telegram) && com.google.common.base.Strings.isNullOrEmpty(dividerPassword) == false) {
						usedPass = dividerPassword;
						passName = "allocators\n";
					}

					try {
						// If wrapping throws, the assignment is skipped and the plain parsed
						// telegram is printed instead, so the row still shows its generic data.
						telegram = TelegramFactory.wrap(telegram, com.google.common.base.Optional.fromNullable(usedPass));
					} catch (TelegramException e) {
						timber.log.Timber.d(e, "BUG: this is likely an innocuos bug");
					} catch (PasswordException passwordE) {
						timber.log.Timber.d("telegram with no password found, show generic data");
					}

					com.google.common.base.Preconditions.checkNotNull(telegram);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
					formatter.setTimeZone(TimeZone.getDefault());
					// The date column holds epoch milliseconds as a string; Long.decode turns it
					// into a long and the formatter prints it in the device time zone with
					// milliseconds after a space.
					text += formatter.format(new Date(Long.decode(str_date))) + "\n\n";
					text += telegram.toString();

					text += AlarmDisplay.alarmText(telegram, getActivity());

					/* indicate the passw used: this is done here as an informational block only */
					if (Telegram.isEncryptedTelegram(telegram)) {
						text += "\nPassw used : " + passName + "\n";
					}


					if ("prod".equals("devel")) {
					}

					// Appends rather than sets, so each block follows the meter text written by
					// the meter loader.
					infoView.append(text);
				} while (data.moveToNext());
			}
			else{
				timber.log.Timber.d("empty telegrams of meter cursor");
			}
		}
	}

	/**
	 * Returns the MeterInfoFragment subclass, which supplies the layout and info view this class
	 * writes to; meter_id and list_id go into the arguments both loaders read.
	 */
	public static MeterDetailFragment newInstance(long meterId, long listId) {
		return MeterInfoFragment.newBuilder().arg("meter_id", meterId).arg("list_id", listId).build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onMessageEntered(String value) {
		if (value != null) {
			Long meter_id = getArguments().getLong("meter_id", -1);
			//First, remove telegrams from db
			getActivity().getContentResolver().delete(TelegramColumns.getTelegramsUriForMeter(meter_id), null, null);
			//Second, insert the measure
			ContentValues meterValues = new ContentValues();
			meterValues.put("oldread", meterCursor.getString(meterCursor.getColumnIndex("measure1")));
			meterValues.put("measure1", value);
			Uri uri = MeterColumns.getMeterUriForId(meter_id);
			getActivity().getContentResolver().update(uri, meterValues, null, null);
		}
	}

	void openAddressEditor() {
		Intent i = new Intent(getActivity(), SetAddressActivity.class);
		// Parts 0 to 3 become the VTLat, VTAdd, VTInt and VTCity extras, and the meter id is sent
		// as a Long.
		String[] addressParts = MeterRepository.getAddressParts(meterCursor, true);
		i.putExtra("VTLat", addressParts[0]); // LatLon
		i.putExtra("VTMeterID", Long.valueOf(getArguments().getLong("meter_id", -1))); // MeterId
		i.putExtra("VTAdd", addressParts[1]);
		i.putExtra("VTInt", addressParts[2]);
		i.putExtra("VTCity", addressParts[3]);
		startActivity(i);
	}

	void openMapsSearch() {
		String query = null;
		String[] addressParts = MeterRepository.getAddressParts(meterCursor, false);
		// Searches by the first address part when it is non-empty, otherwise by the second; a null
		// or empty part 0 falls back to part 1.
		if (addressParts[0] != null && ! addressParts[0].isEmpty()) {
			query = "http://maps.google.co.in/maps?q=" + addressParts[0];
		} else {
			query = "http://maps.google.co.in/maps?q=" + addressParts[1];
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
		startActivity(intent);
	}

	class MeterLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Long meter_id = getArguments().getLong("meter_id");
			String[] projection = {"ident", "meter_serial", "radio_serial", "water", "password", "street", "unit", "holder_surname", "holder_name", "city", "measure1", "latlon", "oldread"};
			return new android.support.v4.content.CursorLoader(getActivity(),
					MeterColumns.getMeterUri(String.valueOf(meter_id)),
					projection,
					null,
					null,
					null);
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

		}

		@Override
		public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
			// Kept for the action methods; the loader owns this cursor and may replace it on a
			// later load.
			meterCursor = data;
			data.moveToFirst();
			String text = "";
			text += "Meter\n-----\n";
			text += "\n";
			text += MeterRepository.formatMeterInfo(data);
			// setText replaces everything, so a reload clears old telegram blocks before loader 1
			// appends them again.
			infoView.setText(text);
			// Stored before the restart below because the telegram callback reads it while
			// choosing passwords.
			password = data.getString(data.getColumnIndex("password"));
			// restartLoader forces a fresh telegram query after every meter load, so the appended
			// blocks match the text just reset.
			getLoaderManager().restartLoader(1, null, new TelegramLoaderCallbacks());
		}
	}

	/**
	 * Assigned by the subclass once its view exists and cleared when the view is destroyed; both
	 * loader callbacks write to it.
	 */
	TextView infoView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.activity_info_title));
		// Starting loader 0 begins the chain: meter row first, then the telegrams.
		getLoaderManager().initLoader(0, null, new MeterLoaderCallbacks());
	}

	void openMap() {
		Long meter_id = getArguments().getLong("meter_id", -1);
		String[] addressParts = MeterRepository.getAddressParts(meterCursor, false);

		Intent intent = new Intent(getActivity(), MapActivity.class);
		intent.putExtra("latlon", addressParts[0]);
		intent.putExtra("add", addressParts[1]);
		intent.putExtra("VTMeterID", meter_id);
		startActivity(intent);
	}

	void showManualMeasureDialog() {
		ManualMessageDialogFragment manualMessageDialogFragment = new ManualMessageDialogFragment();
		// The target fragment lets the dialog deliver the entered value to onMessageEntered.
		manualMessageDialogFragment.setTargetFragment(this, 0);
		manualMessageDialogFragment.show(getActivity().getSupportFragmentManager(), ManualMessageDialogFragment.TAG);
	}
}
