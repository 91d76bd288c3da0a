/*
 * Serves three linked SQLite tables through content URIs: lists, the meters in each list, and each
 * meter's telegrams. Every operation first classifies the URI with the shared URI_MATCHER. It then
 * builds a table name and a where clause from the URI's numeric path segments, ANDed with any
 * selection the caller passes. DatabaseHelper creates or migrates the schema and turns on foreign
 * keys, which is why deletes remove telegrams before meters and meters before lists. After
 * writing, methods call notifyChange so cursors registered in query refresh. List-wide telegram
 * cursors watch the shared NOTIFICATION_URI rather than their request URI.
 */
package com.zaldenex.hydrolinkmobile.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;

/**
 * Content provider for the lists, meters and telegrams.
 */
public class HLProvider extends ContentProvider {
	/**
	 * Log tag for the delete path; Class.toString adds a "class " prefix before the full class
	 * name.
	 */
	private static final String TAG = HLProvider.class.toString(); 
	
    /**
     * Created in onCreate and shared by every query and write; each call asks it for a readable or
     * writable database instead of holding one.
     */
    private DatabaseHelper dbHelper;
    
    /**
     * Maps each provider URI to an integer code that the switches in delete, getType, insert,
     * query and update act on; a URI matching no pattern yields NO_MATCH (-1), which reaches each
     * switch's default and throws.
     */
    protected static final UriMatcher URI_MATCHER;
    static {
    	URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    	// Each pattern comes from the contract's own builders with "#" as the id, which UriMatcher
    	// treats as a numeric segment; getPath() starts with "/", which substring(1) removes. For
    	// example, meter/12/telegram/7 matches code 8 and list/3/meter/telegram matches code 11.
    	URI_MATCHER.addURI(ListColumns.CONTENT_URI.getAuthority(),
    	        ListColumns.CONTENT_URI.getPath().substring(1), 1);
    	URI_MATCHER.addURI(ListColumns.getListUri("#").getAuthority(),
    			ListColumns.getListUri("#").getPath().substring(1), 2);
    	URI_MATCHER.addURI(MeterColumns.CONTENT_URI.getAuthority(),
    	        MeterColumns.CONTENT_URI.getPath().substring(1), 3);
    	URI_MATCHER.addURI(MeterColumns.getMeterUri("#").getAuthority(),
    			MeterColumns.getMeterUri("#").getPath().substring(1), 4);
    	// Code 9 is list/#/meter, a list's meters; of the switches here, only delete handles it.
    	URI_MATCHER.addURI(MeterColumns.getMetersUriForList("#").getAuthority(),
    			MeterColumns.getMetersUriForList("#").getPath().substring(1), 9);

    	// Codes 5 and 6 address the telegram table directly, while 7 and 8 limit telegrams to the
    	// meter id in segment 1.
    	URI_MATCHER.addURI(TelegramColumns.CONTENT_URI.getAuthority(),
    			TelegramColumns.CONTENT_URI.getPath().substring(1), 5);
    	URI_MATCHER.addURI(TelegramColumns.getTelegramUri("#").getAuthority(),
    			TelegramColumns.getTelegramUri("#").getPath().substring(1), 6);
    	URI_MATCHER.addURI(TelegramColumns.getTelegramsUriForMeterId("#").getAuthority(),
    			TelegramColumns.getTelegramsUriForMeterId("#").getPath().substring(1), 7);
    	URI_MATCHER.addURI(TelegramColumns.getTelegramUriForMeter("#", "#").getAuthority(),
    			TelegramColumns.getTelegramUriForMeter("#", "#").getPath().substring(1), 8);

    	// Code 11 covers all telegrams of one list, reached through a subquery on meter.list_id.
    	URI_MATCHER.addURI(TelegramColumns.getTelegramsUriForList("#").getAuthority(),
                TelegramColumns.getTelegramsUriForList("#").getPath().substring(1), 11);
    }

    protected static final String DATABASE_NAME = "hydrolink.db";
    
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade for existing databases; the steps
	 * there must bring an old schema to the one createTables builds.
	 */
	protected static final int DATABASE_VERSION = 20;

    /**
     * Opens hydrolink.db, creating the full current schema on first use and adding columns step by
     * step on upgrade.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        /*
         * Remember that you never want to just drop tables and recreate
         * them upon a new version number, so if there are some changes,
         * migrate your code.
         */
        void createTables(SQLiteDatabase db) {
            // The list table; insertList requires name and fills create_date when it is absent.
            db.execSQL(
                "CREATE TABLE list ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "name TEXT,"
                        + "create_date TEXT NOT NULL,"
                        + "password TEXT,"
                        + "imported INTEGER NOT NULL,"
                        + "meter_type INTEGER NOT NULL);"
            );
            
            // Each meter belongs to one list through list_id; with foreign keys on, the list must
            // exist when a meter is inserted and cannot be deleted while meters still refer to it.
            db.execSQL(
                    "CREATE TABLE meter ("
                    + "_id INTEGER PRIMARY KEY,"
                	+ "list_id INTEGER NOT NULL,"
                    + "ident TEXT,"
                    + "meter_serial TEXT,"
                    + "radio_serial INTEGER NOT NULL,"
                    + "notes TEXT,"
                    + "water TEXT,"
                    + "password TEXT,"
                    + "street TEXT,"
                    + "unit TEXT,"
                    + "holder_surname TEXT,"
                    + "holder_name TEXT,"
                    + "city TEXT,"
                    + "measure1 TEXT,"
                    + "linkmaps TEXT,"
                    + "oldread TEXT,"
                    + "latlon TEXT,"
                    + "FOREIGN KEY(list_id)"
                    + " REFERENCES list(_id)"
                    + ");"
                );
            
            // Telegrams depend on meters in the same way; no_show is 0 unless a value is given.
            db.execSQL(
                    "CREATE TABLE telegram ("
                    + "_id INTEGER PRIMARY KEY,"
                	+ "meter_id INTEGER NOT NULL,"
                    + "date TEXT NOT NULL,"
                    + "type TEXT NOT NULL,"
                    + "telegram_blob BLOB NOT NULL,"
                    + "no_show INTEGER DEFAULT 0,"
                    + "FOREIGN KEY(meter_id)"
                    + " REFERENCES meter(_id)"
                    + ");"
                );
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new database gets the latest schema directly, so onUpgrade does not run for it.
            createTables(db);
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
        	super.onOpen(db);
        	if (!db.isReadOnly()) {
	        	db.execSQL("PRAGMA foreign_keys=ON;");
	        }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
        	timber.log.Timber.d("old: %d, new: %d ", oldVersion, newVersion);
        	// Each step runs when the upgrade crosses its version, so a jump runs every later step
        	// in order. For example, 15 to 20 adds linkmaps and oldread, then latlon, tries
        	// linkmaps and oldread again and swallows the duplicate-column errors, and finally
        	// adds no_show.
        	if (oldVersion <= 13 && newVersion > 13) {
                db.execSQL("ALTER TABLE meter ADD COLUMN password TEXT;");
        	}
        	if (oldVersion <= 14 && newVersion > 14) {
                db.execSQL("ALTER TABLE meter ADD COLUMN measure1 TEXT;");
        	}
        	if (oldVersion <= 15 && newVersion > 15) {
                db.execSQL("ALTER TABLE meter ADD COLUMN linkmaps TEXT;");
                db.execSQL("ALTER TABLE meter ADD COLUMN oldread TEXT;");
        	}
        	if (oldVersion <= 16 && newVersion > 16) {
                db.execSQL("ALTER TABLE meter ADD COLUMN latlon TEXT;");
        	}
        	/*
        	 * The following columns may already exist, so failures are ignored.
        	 */
        	if (oldVersion <= 17 && newVersion > 17) {
				// The catch takes every Exception, so this step is passed over whatever made it
				// fail.
				try {
					db.execSQL("ALTER TABLE meter ADD COLUMN linkmaps TEXT;");
				} catch (Exception ignore) { }
        	}
			if (oldVersion <= 18 && newVersion > 18) {
				try {
					db.execSQL("ALTER TABLE meter ADD COLUMN oldread TEXT;");
				} catch (Exception ignore) { }
			}
			if (oldVersion <= 19 && newVersion > 19) {
				try {
					// Existing telegram rows read no_show as 0 through the column default.
					db.execSQL("ALTER TABLE telegram ADD COLUMN no_show INTEGER DEFAULT 0;");
				} catch (Exception ignore) { }
			}
        }
    }
	
	/**
	 * Deletes the rows the URI addresses, removing dependent telegrams and meters first so the
	 * enabled foreign keys hold. It returns the count from the last table deleted, not a total.
	 * Most cases end in one notification of the request URI; cases 9 and 11 notify their own URIs
	 * and return early.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		
		int rows = 0;
		switch (URI_MATCHER.match(uri)) {
		// The caller's where and arguments are applied unchanged to telegram, meter and list in
		// turn, child tables first.
		case 1: // /list
			db.delete("telegram",
					where, whereArgs);
			db.delete("meter",
					where, whereArgs);
			rows = db.delete("list",
					where, whereArgs);
			break;
		case 2: // /list/{id}
			// The URI already fixes the list, so an extra selection is rejected before anything is
			// deleted.
			if (where != null || whereArgs != null) {
		        throw new IllegalArgumentException("no where allowed");
		    }
			// For list/7 the segments are [list, 7], so index 1 is the id.
			String listId = uri.getPathSegments().get(1);
			// delete the telegram rows without explicit trans
			db.delete("telegram",
			     "meter_id IN (SELECT _id FROM meter WHERE list_id = " + listId + ")", whereArgs);
			// delete the meter rows without explicit trans
			db.delete("meter",
				     "list_id = " + listId, null);
			// Meter observers hear of the removal here; the list URI itself is notified after the
			// switch.
			getContext().getContentResolver().notifyChange(MeterColumns.CONTENT_URI, null);
			// delete the list itself
			rows = db.delete("list",
					"_id = " + listId, null);
			break;
		case 3: // /meter
			// The meters' telegrams go first, because of the foreign key.
			db.delete("telegram", "meter_id IN (SELECT _id FROM meter" + (where != null ? " WHERE " + where : "") + ")", whereArgs);
			rows = db.delete("meter", where, whereArgs);
			break;
		case 4: // /meter/{id}
            // For meter/12, meterWhere is "_id = 12"; this clause, plus any caller where, picks
            // the meter inside the telegram subquery and then the meter itself.
            String meterWhere = "_id = "
                    + uri.getPathSegments().get(1);
            db.delete("telegram", "meter_id IN (SELECT _id FROM meter WHERE "
                    + (where != null ? meterWhere + " AND " + where : meterWhere) + ")", whereArgs);
            rows = db.delete("meter", where != null ? meterWhere + " AND " + where : meterWhere, whereArgs);
            break;
		case 7: // /meter/{id}/telegram
			String meterTelegramsWhere = "meter_id = "
                    + uri.getPathSegments().get(1);
            // Only telegrams of the meter in segment 1 go; the meter row stays.
            rows = db.delete("telegram", where != null ? meterTelegramsWhere + " AND " + where : meterTelegramsWhere, whereArgs);
            break;
        case 8: // /meter/{id}/telegram/{id}
            String telegramWhere = "meter_id = "
		            + uri.getPathSegments().get(1);
            // For meter/12/telegram/7 this yields "meter_id = 12 AND _id = 7", so a telegram id
            // under another meter deletes nothing.
            telegramWhere +=  " AND _id = "
		            + uri.getPathSegments().get(3); // path segment index 3
            rows = db.delete("telegram", where != null ? telegramWhere + " AND " + where : telegramWhere, whereArgs);
            break;
        case 9: {// /list/{id}/meter/
        	// delete the telegrams of the list.
            if (where != null || whereArgs != null) {
		        throw new IllegalArgumentException("no where allowed");
		    }
			// Removes a list's meters and their telegrams but keeps the list row; rows counts
			// meters only, and the telegram count is only logged.
			String listIds = uri.getPathSegments().get(1);
			// delete the telegram rows without explicit trans
			int deleted = db.delete("telegram",
			     "meter_id IN (SELECT _id FROM meter WHERE list_id = " + listIds + ")", whereArgs);
			Log.d(TAG, "telegrams deleted: " + deleted);
			// delete the meter rows without explicit trans
			rows = db.delete("meter",
				     "list_id = " + listIds, null);
			Log.d(TAG, "meters deleted: " + rows);
			// Notifies the list, the shared key watched by list-wide telegram cursors, and all
			// meters, then returns so the generic notification below is not sent.
			getContext().getContentResolver().notifyChange(ListColumns.getListUri(listIds), null);
			getContext().getContentResolver().notifyChange(TelegramColumns.NOTIFICATION_URI, null);
			getContext().getContentResolver().notifyChange(MeterColumns.CONTENT_URI, null);
            return rows; // change notification is already done.
        }
        case 11: // /list/{id}/meter/telegram (delete telegrams for a list)
            String listTelegramsWhere = "meter_id IN (SELECT _id FROM meter WHERE list_id = "
	            + uri.getPathSegments().get(1) + ")";
            // The caller's where is ANDed with the list subquery, so it filters on telegram
            // columns.
            rows = db.delete("telegram", where != null ? listTelegramsWhere + " AND " + where : listTelegramsWhere, whereArgs);
			getContext().getContentResolver().notifyChange(TelegramColumns.NOTIFICATION_URI, null);
            return rows; // change notification done here
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Reached by every case except 9 and 11.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	/**
	 * Gives the MIME type for a list, meter, or meter's telegram URI: dir types for collections
	 * and item types for one row. Every other code, including the plain telegram URIs and codes 9
	 * and 11, throws.
	 */
	@Override
	public String getType(Uri uri) {
		String type;
		switch (URI_MATCHER.match(uri)) {
		case 1: // /list
            type = "vnd.android.cursor.dir/vnd.com.zaldenex.hydrolinkmobile.provider.list";
            break;
        case 2: // /list/{id}
            type = "vnd.android.cursor.item/vnd.com.zaldenex.hydrolinkmobile.provider.list";
            break;
		case 3: // /meter
            type = "vnd.android.cursor.dir/vnd.com.zaldenex.hydrolinkmobile.provider.meter";
            break;
        case 4: // /meter/{id}
            type = "vnd.android.cursor.item/vnd.com.zaldenex.hydrolinkmobile.provider.meter";
            break;
        case 7: // /meter/{id}/telegram
            type = "vnd.android.cursor.dir/vnd.com.zaldenex.hydrolinkmobile.provider.telegram";
            break;
        case 8: // /meter/{id}/telegram/{id}
            type = "vnd.android.cursor.item/vnd.com.zaldenex.hydrolinkmobile.provider.telegram";
            break;
		default:
            throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	/**
	 * Inserts are accepted only on collection URIs, and the new row's id comes back in the
	 * returned URI. Parent ids travel differently: a meter's list_id in the values, a telegram's
	 * meter id in the URI path.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri;
        switch (URI_MATCHER.match(uri)) {
            case 1: // list/
                resultUri = insertList(uri, values);
                break;
            case 3: // meter/
                resultUri = insertMeter(uri, values);
                break;
            case 7: // meter/{id}/telegram
                resultUri = insertTelegram(uri, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown or invalid for insert URI " + uri);
        }
        return resultUri;
	}

    /**
     * Copies the values so the caller's object is left as given, requires a name, and sets
     * create_date to the current epoch milliseconds when absent. SQLiteDatabase.insert reports
     * failure as -1, so a row id of 0 or less ends in SQLException.
     */
    public Uri insertList(Uri uri, ContentValues values) {
        ContentValues insertValues;
        if (values != null) {
            insertValues = new ContentValues(values);
        } else {
            insertValues = new ContentValues();
        }

        // Make sure that the fields are all set
        if (insertValues.containsKey("name") == false) {
        	throw new IllegalArgumentException("Missing column name");
        }
        if (insertValues.containsKey("create_date") == false) {
        	insertValues.put("create_date",
        			System.currentTimeMillis());
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("list",
                null /* nullColumnHack */, insertValues);
        if (rowId > 0) {
            // Notifies the new row's URI, such as list/5, and returns it.
            Uri ListUri = ContentUris.withAppendedId(ListColumns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(ListUri, null);
            return ListUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }
	
    /**
     * Takes the meter id from segment 1 of meter/{id}/telegram and writes it into meter_id, which
     * is why a meter_id in the values is refused. date defaults to the current epoch milliseconds
     * and telegram_blob is required. With foreign keys on, a meter id with no row makes insert
     * return -1, which ends in SQLException.
     */
    public Uri insertTelegram(Uri uri, ContentValues values) {
    	// check the meter id type
        Long meterId = Long.valueOf(uri.getPathSegments().get(1));
        if (meterId < 0L) {
            throw new IllegalArgumentException("Invalid meter ID: " + meterId);
        }
        ContentValues insertValues;
        if (values != null) {
            insertValues = new ContentValues(values);
        } else {
            insertValues = new ContentValues();
        }
        if (insertValues.containsKey("meter_id") == true) {
        	throw new IllegalArgumentException("Meter ID is included in uri, must not be passed as value"); 
        }
        if (insertValues.containsKey("date") == false) {
        	insertValues.put("date", System.currentTimeMillis());
        }
        // Make sure that the blob field is set.
        if (insertValues.containsKey("telegram_blob") == false) {
        	throw new IllegalArgumentException("Missing blob data"); 
        }
        insertValues.put("meter_id", meterId);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = db.insert("telegram", null /* nullColumnHack */, insertValues);
        // Notifies the parent meter, the new telegram's own URI under telegram/, and the shared
        // key watched by list-wide telegram cursors.
        if (rowId > 0) {
        	Uri MeterUri = ContentUris.withAppendedId(MeterColumns.CONTENT_URI, meterId);
        	getContext().getContentResolver().notifyChange(MeterUri, null);
            Uri telegramUri = ContentUris.withAppendedId(TelegramColumns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(telegramUri, null);
			getContext().getContentResolver().notifyChange(TelegramColumns.NOTIFICATION_URI, null);
            return telegramUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * Only the presence of list_id is tested here; the foreign key makes an insert against a
     * missing list return -1, which ends in SQLException.
     */
    public Uri insertMeter(Uri uri, ContentValues values) {

        ContentValues insertValues;
        if (values != null) {
            insertValues = new ContentValues(values);
        } else {
            insertValues = new ContentValues();
        }

        // Make sure that the fields are all set
        if (insertValues.containsKey("list_id") == false) {
        	throw new IllegalArgumentException("Missing list ID: meter objects cannot exist outside a list"); 
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = db.insert("meter", null /* nullColumnHack */, insertValues);
        if (rowId > 0) {
            Uri MeterUri = ContentUris.withAppendedId(MeterColumns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(MeterUri, null);
            return MeterUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

	/**
	 * Only builds the helper; SQLiteOpenHelper opens the database file on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
	}

	/**
	 * Sets the table and a URI-derived restriction on an SQLiteQueryBuilder, which ANDs the
	 * caller's selection onto it. It then picks a default order per table when none is given and
	 * registers the cursor for change notifications.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch(URI_MATCHER.match(uri)) {
        case 1: // /list
            qb.setTables("list");
            break;
        case 2: // /list{id}
            qb.setTables("list");
            // For list/3 this adds "_id=3".
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case 3: // /meter/
            qb.setTables("meter");
            break;
        case 4: // /meter/{id}
            qb.setTables("meter");
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case 5: // /telegram
            qb.setTables("telegram");
            break;
        case 6: // /telegram/{id}
            qb.setTables("telegram");
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case 7: // /meter/{id}/telegram
            qb.setTables("telegram");
            qb.appendWhere("meter_id=" + uri.getPathSegments().get(1));
            break;
        case 8: // /meter/{id}/telegram/{id}
            qb.setTables("telegram");
            // Both ids must agree, so meter/12/telegram/7 returns nothing if telegram 7 belongs to
            // another meter.
            qb.appendWhere("_id=" + uri.getPathSegments().get(3)
            		+ " AND meter_id=" + uri.getPathSegments().get(1));
            break;
        case 11: // /list/{id}/meter/telegram
            // The left join keeps meters that have no telegrams, with null telegram columns, so
            // each row pairs one meter of the list with one of its telegrams.
            qb.setTables("meter LEFT JOIN telegram ON meter._id = telegram.meter_id");
            qb.appendWhere("list_id = " + uri.getPathSegments().get(1));
            // Requested columns are resolved through this map: _id means the telegram's id, and
            // the other fields use the contract's prefixed aliases such as meter_ident, so the two
            // tables' _id columns do not clash.
            qb.setProjectionMap(new ImmutableMap.Builder<String, String>()
        		.put(TelegramColumns._ID, "telegram." + TelegramColumns._ID)
        		.putAll(MeterColumns.PROJECTION_MAP)
        		.putAll(TelegramColumns.PROJECTION_MAP)
        		.build());
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }


        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
        	// The match is repeated to choose a default order: lists by name, meters by
        	// radio_serial, telegrams by meter_id, which in the code 11 join exists only in
        	// telegram.
        	switch (URI_MATCHER.match(uri)) {
	        	case 1:
	        	case 2:
	        		orderBy =  "name";
	        		break;
	        	case 3:
	        	case 4:
	        		orderBy =  "radio_serial";
	        		break;
	        	case 5:
	        	case 6:
	        	case 7:
	        	case 8:
	        	case 11: // fall through
	        		orderBy =  "meter_id";
	            	break;
	        	default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
        	}
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, orderBy);
        // Tell the cursor what uri to watch, so it knows when its source data changes
        switch (URI_MATCHER.match(uri)) {
        // NOTIFICATION_URI is notified by insertTelegram, delete cases 9 and 11, and update case
        // 11; every other cursor watches its own request URI.
        case 11: // /list/{id}/meter/telegram
    		c.setNotificationUri(getContext().getContentResolver(), HydrolinkContract.TelegramColumns.NOTIFICATION_URI);
            break;
        default:
    		c.setNotificationUri(getContext().getContentResolver(), uri);
            break;
        }
        return c;
	}

	/**
	 * Applies values to the rows the URI selects, ANDing the URI's id clause with the caller's
	 * where, and returns the number of rows changed. Unlike delete, it accepts a caller where on
	 * single-row URIs too.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows;
        switch(URI_MATCHER.match(uri)) {
            case 1: // /list
                rows = db.update("list", values, where, whereArgs);
                break;
            case 2: // /list/{id}
                // For list/3 with where "name = ?", the clause becomes "_id = 3 AND name = ?", and
                // the argument is bound from whereArgs.
                String listWhere = "_id = " + uri.getPathSegments().get(1);
                rows = db.update("list", values, where != null ? listWhere + " AND " + where
                        : listWhere, whereArgs);
                break;
            case 3: // /meter
                rows = db.update("meter", values, where, whereArgs);
                break;
            case 4: // /meter/{id}
                String meterWhere = "_id = " + uri.getPathSegments().get(1);
                rows = db.update("meter", values, where != null ? meterWhere + " AND " + where
                        : meterWhere, whereArgs);
                break;
            case 7: // /meter/{id}/telegram
                String meterTelegramsWhere = "meter_id = " + uri.getPathSegments().get(1);
                rows = db.update("telegram", values, where != null ? meterTelegramsWhere + " AND " + where
                        : meterTelegramsWhere, whereArgs);
                break;
            case 8: // /meter/{id}/telegram/{id}
                String telegramWhere = "meter_id = " + uri.getPathSegments().get(1)
                         + " AND _id = " + uri.getPathSegments().get(3); // path segment index 3
                rows = db.update("telegram", values, where != null ? telegramWhere + " AND " + where
                        : telegramWhere, whereArgs);
            break;
            case 11: // /list/{id}/meter/telegram (update telegrams for a list)
                String listTelegramsWhere = "meter_id IN (SELECT _id FROM meter WHERE list_id = "
                		+ uri.getPathSegments().get(1) + ")";
                rows = db.update("telegram", values,
                		where != null ? listTelegramsWhere + " AND " + where : listTelegramsWhere, whereArgs);
                // List-telegram query cursors watch NOTIFICATION_URI.
                getContext().getContentResolver().notifyChange(TelegramColumns.NOTIFICATION_URI, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The request URI is notified; list-wide telegram updates also notify NOTIFICATION_URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
	}

}
