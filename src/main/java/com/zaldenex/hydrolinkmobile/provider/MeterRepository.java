/*
 * Static helpers that read and write list, meter and telegram rows through a ContentResolver using
 * the HydrolinkContract URIs, and that turn meter cursor rows into display text. createList makes
 * a list, and addMeterToList attaches a meter to it by radio serial, reusing a row that
 * findMeterInList finds. storeTelegram then adds telegrams under that meter id. A list's
 * meter_type is stored as an enum ordinal and read back by getListType, whose result decides in
 * getListPassword where the password comes from. updateMeterAddress writes the address columns
 * that formatAddress and getAddressParts read back.
 */
package com.zaldenex.hydrolinkmobile.provider;

import rx.Subscriber;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;

public class MeterRepository {

    public static final String LOG_TAG = MeterRepository.class.getSimpleName();

    /**
     * Updates only the name column of the list row whose id is appended to the list URI, and
     * returns the row count the provider reports, so 0 means no list had that id.
     */
    public static int renameList(ContentResolver resolver, long id, String newName) {
        Uri uri = HydrolinkContract.ListColumns.CONTENT_URI.buildUpon().appendPath
                (Long.toString(id)).build();
        ContentValues values = new ContentValues();
        values.put("name", newName);
        return resolver.update(uri, values, null, null);
    }

    /**
     * Looks the serial up first, so a list gets a new meter row only when no meter with that radio
     * serial is in it yet; the returned id is the existing row's or the new row's.
     */
    public static long addMeterToList(ContentResolver resolver, Long listId, Telegram telegram) {
        Integer serial = telegram.getSerial();
        long meterId = findMeterInList(resolver, listId, serial);
        if (meterId >= 0) {
            Log.d(LOG_TAG, "+ meter already in list " + listId + " with radio " + serial);
        } else {
            timber.log.Timber.d("adding new meter for serial %s to list %d", serial, listId);
            ContentValues values = new ContentValues();
            values.put("radio_serial", serial);
            values.put("list_id", listId);
            Uri uri = resolver.insert(HydrolinkContract.MeterColumns.CONTENT_URI, values);
            // parseId takes the last path segment of the URI returned by the insert as the new
            // meter id.
            meterId = ContentUris.parseId(uri);
        }
        return meterId;
    }

    /**
     * Returns -1 when no meter in the list has that serial, which addMeterToList tests with >= 0;
     * only the first matching row is read.
     */
    public static long findMeterInList(ContentResolver resolver, Long listId, Integer serial) {
        Cursor cursor = resolver.query(HydrolinkContract.MeterColumns.CONTENT_URI,
                new String[]{"_id"},
                "list_id = ? AND radio_serial = ?",
                new String[]{listId.toString(), Long.toString(serial)}, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return -1;
        }
        // The id is read as an int and widened to the long return type.
        int meterId = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return meterId;
    }

    /**
     * Returns the number of rows the provider reports as deleted, 0 when no list had that id.
     */
    public static int deleteList(ContentResolver resolver, long id) {
        Uri uri = HydrolinkContract.ListColumns.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        return resolver.delete(uri, null, null);
    }

    /**
     * create_date is the current time in epoch milliseconds, and returns the id parsed from the
     * inserted row's URI.
     */
    public static long createList(ContentResolver resolver, String listName,
                                   HydrolinkContract.ListColumns.ListType listType,
                                   boolean importedList) {
        ContentValues values = new ContentValues();
        values.put("name", listName);
        values.put("create_date", System.currentTimeMillis());
        // The list type is stored as its enum ordinal, so the stored number depends on the
        // declaration order of ListType's constants.
        values.put("meter_type", listType.ordinal());
        values.put("imported", importedList);
        Uri uri = resolver.insert(HydrolinkContract.ListColumns.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    /**
     * The lookup runs inside the callback, not when this method is called. getListType returns
     * null when no row matches, and that null is what reaches the emitter.
     */
    public static rx.Observable<HydrolinkContract.ListColumns.ListType> observeListType(final ContentResolver resolver, final Long listId) {
        return rx.Observable.create(new rx.Observable.OnSubscribe<HydrolinkContract.ListColumns.ListType>() {
            @Override
            public void call(Subscriber<? super HydrolinkContract.ListColumns.ListType> emitter) {
                // Each subscription runs the query again, emits one value and then completes.
                emitter.onNext(getListType(resolver, listId));
                emitter.onCompleted();
            }
        });
    }

    /**
     * For DIVIDER lists the key is the bmp_p entry in the HLPrefs shared preferences, empty text
     * if unset; for any other type, including null from a missing list, it is the list row's
     * password column, and null when no row matches.
     */
    public static String getListPassword(ContentResolver resolver, Context ctx, Long id) {
        String key = null;
        HydrolinkContract.ListColumns.ListType type = getListType(resolver, id);
        if (type == HydrolinkContract.ListColumns.ListType.DIVIDER) {
            SharedPreferences prefs = ctx.getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
            key = prefs.getString("bmp_p", "");
        } else {
            Uri uri = HydrolinkContract.ListColumns.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToFirst();
                key = cursor.getString(cursor.getColumnIndex("password"));
            }
            if (cursor != null) cursor.close();
        }
        return key;
    }

    /**
     * Builds one label line per non-empty column of the current row, skipping null or empty
     * values; the cursor must already be positioned and carry every listed column, or
     * getColumnIndexOrThrow throws. Example: ident 7, street Main, unit 3 and all else empty gives
     * an ID line and a Street line reading Main, 3.
     */
    public static String formatMeterInfo(Cursor cursor) {
        String info = "";
        String ident = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("ident")));
        String meterSerial = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("meter_serial")));
        String radioSerial = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("radio_serial")));
        String water = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("water")));
        String street = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("street")));
        String unit = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("unit")));
        String surname = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("holder_surname")));
        String name = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("holder_name")));
        String city = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("city")));
        String measure1 = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("measure1")));
        String oldRead = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("oldread")));
        if (ident != null) {
            info += String.format("ID         : %s\n", ident);
        }
        if (meterSerial != null) {
            info += String.format("Meter Nr.  : %s\n", meterSerial);
        }
        if (radioSerial != null) {
            info += String.format("Module Nr. : %s\n", radioSerial);
        }
        if (water != null) {
            info += String.format("Type       : %s\n", water);
        }
        // The unit is shown only together with a street, so a unit with no street is left out
        // here, unlike in formatAddress.
        if (street != null) {
            info += String.format("Street     : %s\n", Joiner.on(", ").skipNulls()
                    .join(Strings.emptyToNull(street), Strings.emptyToNull(unit)));
        }
        if (city != null) {
            info += String.format("City       : %s\n", city);
        }
        // Surname comes first, then the given name, joined by a space; either one alone is printed
        // by itself.
        if (surname != null || name != null) {
            info += String.format("Name       : %s\n", Joiner.on(" ").skipNulls()
                    .join(surname, name));
        }
        if (measure1 != null) {
            info += String.format("Measure    : %s\n", measure1);
        }
        if (oldRead != null) {
            info += String.format("Old measure : %s\n", oldRead);
        }
        return info;
    }

    /**
     * Overwrites all four address columns. The latLon parameter carries the whole latlon text.
     */
    public static void updateMeterAddress(ContentResolver resolver, Long meterID, String latLon, String street, String unit, String city) {
        ContentValues values = new ContentValues();
        // Empty text from a form is stored as empty text; the readers in this class turn it back
        // into null with emptyToNull.
        values.put("latlon", latLon);
        values.put("street", street);
        values.put("unit", unit);
        values.put("city", city);
        resolver.update(HydrolinkContract.MeterColumns.getMeterUriForId(meterID), values, null, null);
    }

    /**
     * Opens the database directly rather than through the resolver and queries the meter table
     * with no filter, only to read the cursor's column names; the helper is closed before
     * returning.
     */
    public static String[] getMeterColumnNames(Context ctx) {
        HLProvider.DatabaseHelper mOpenHelper = new HLProvider.DatabaseHelper(ctx);
        Cursor cursor = mOpenHelper.getWritableDatabase().query("meter", null, null, null, null, null, null);
        String[] names = cursor.getColumnNames();
        cursor.close();
        mOpenHelper.close();
        return names;
    }

    /**
     * With cordSplit, returns latlon, street, unit and city, each null when empty; otherwise
     * returns latlon and the joined formatAddress text. Any exception, such as a missing column,
     * is logged and null is returned, so callers must handle null.
     */
    public static String[] getAddressParts(Cursor cursor, boolean cordSplit) {
        String[] strings = null;
        try {
            String latLon = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("latlon")));
            if (cordSplit) {
                strings = new String[]{latLon,
                        Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("street"))),
                        Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("unit"))),
                        Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("city")))

                };

            } else {
                String formattedAddress = formatAddress(cursor);
                strings = new String[]{latLon, formattedAddress};
            }
        } catch (Exception e) {
            Log.d("sadf", e.toString());
        }
        return strings;
    }

    /**
     * Returns null when the cursor is null or no list has this id.
     */
    public static String getListName(ContentResolver resolver, long id) {
        String name = null;
        Uri uri = HydrolinkContract.ListColumns.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null) cursor.close();
        return name;
    }

    /**
     * Joins the non-empty street, unit and city with a comma and space, adding the separator only
     * when text is already present. Example: empty street, unit 4, city Rome gives 4, Rome; all
     * three empty gives empty text.
     */
    public static String formatAddress(Cursor cursor) {
        String string = "";
        String street = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("street")));
        String unit = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("unit")));
        String city = Strings.emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow("city")));
        if (street != null) {
            string = street;
        }
        if (unit != null) {
            if (!string.isEmpty()) string += ", ";
            string += unit;
        }
        if (city != null) {
            if (!string.isEmpty()) string += ", ";
            string += city;
        }
        return string;
    }

    /**
     * Inserts only telegrams that SecuredTelegram.isBmtTelegram or BmpTelegram.isBmp accept, as a
     * new row under the meter's telegrams URI with type *, the current time and the raw bytes. Any
     * other telegram is logged as an error and false is returned. True means the insert was
     * issued; the returned URI is only logged.
     */
    public static boolean storeTelegram(ContentResolver resolver, Long meterId, Telegram telegram) {
        timber.log.Timber.d("udating meter %d", meterId);
        ContentValues values = new ContentValues();
        final boolean storeDraft = SecuredTelegram.isBmtTelegram(telegram) || BmpTelegram.isBmp(telegram);
        boolean stored = false;
        if (storeDraft) {
            values.put("type", "*");
            values.put("date", System.currentTimeMillis());
            values.put("telegram_blob", telegram.getBytes());
            Uri uri = resolver.insert(HydrolinkContract.TelegramColumns.getTelegramsUriForMeter(meterId), values);
            timber.log.Timber.d("telegram added to db with URI: %s", uri);
            stored = true;
        } else {
            timber.log.Timber.e("unknown telegram with manufacturer %s, serial: %s, raw serial: 0x%X",
                    telegram.getManufacturer(), telegram.getSerial().toString(), telegram.getRawSerial());
        }
        return stored;
    }

    /**
     * Reads meter_type of the list row with this id. The stored int is the ordinal written by
     * createList. Returns null when no row matches.
     */
    public static HydrolinkContract.ListColumns.ListType getListType(ContentResolver resolver, long listId) {
        HydrolinkContract.ListColumns.ListType type = null;
        Uri uri = HydrolinkContract.ListColumns.CONTENT_URI.buildUpon().appendPath(Long.toString(listId)).build();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            // orNull turns a meter_type number that ofValue cannot map into null, the same result
            // as a missing row.
            type = HydrolinkContract.ListColumns.ListType.ofValue(cursor.getInt(cursor.getColumnIndex("meter_type"))).orNull();
        }
        if (cursor != null) cursor.close();
        return type;
    }
}
