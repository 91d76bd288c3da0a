/*
 * Defines the provider's authority, the content URI for each table, and the aliased column maps
 * used when meters and telegrams are queried together. HLProvider builds its URI_MATCHER patterns
 * by calling these same builders with "#" as the id, so a path change here changes what the
 * provider matches. Paths nest: a single meter's telegrams live under meter/{id}, and a list's
 * meters and telegrams under list/{id}.
 */
package com.zaldenex.hydrolinkmobile.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.zaldenex.hydrolinkmobile.R;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * SQLite access contract: URIs and projection maps of the provider.
 */
public final class HydrolinkContract {
	
	/**
	 * Root URI holding only the authority; each table's base URI copies that authority.
	 */
	public static final Uri CONTENT_URI = new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority("com.zaldenex.hydrolinkmobile.provider")
			.build();
	
	/**
	 * Constants for the Lists
	 */
	public static class ListColumns implements BaseColumns {

		/**
		 * Base URI ending in /list; single lists are list/{id}.
		 */
		public static final Uri CONTENT_URI = buildBaseUri();
		
		/**
		 * Maps list kinds to fixed integers; ofValue turns a stored integer back into a constant.
		 */
		public enum ListType {
			
			WATER(0), HEAT(1), DIVIDER(2), ALL(3), ROOM_SENSOR(4), GENERIC(5);
			
			/**
			 * Filled once during enum initialisation, from each constant's value to the constant,
			 * so ofValue is a single map lookup.
			 */
			private static HashMap<Integer, ListType> ID_MAP = new HashMap<Integer, ListType>();
			static
			{
			  for (ListType listType : EnumSet.allOf(ListType.class))
			  {
			    // map the stored value to its constant
			    ID_MAP.put(listType.getValue(), listType);
			  }
			}
			
			private int value;
			
			ListType(int val) {
				value = val;
			}
			
			public static Optional<ListType> ofValue(Integer meterType) {
			  // Returns absent for an integer with no constant, such as 6, and for null, since
			  // HashMap.get accepts a null key and finds nothing.
			  return Optional.fromNullable(ID_MAP.get(meterType));
			}

			/**
			 * Getter to get the list type in the form of an integer.
			 * 
			 * @return the value of the constant as an integer
			 */
			public int getValue() {
				return value;
			}
		}

		private static Uri buildBaseUri() {
			final Uri.Builder builder = new Uri.Builder();
			builder.scheme(ContentResolver.SCHEME_CONTENT);
			builder.authority(HydrolinkContract.CONTENT_URI.getAuthority());
			builder.appendPath("list");
			return builder.build();
		}
		
		/**
		 * Generate URI for list.
		 *
		 * @param listId list ID or # signs as a wildcard
		 * @return
		 */
		public static Uri getListUri(String listId) {
			// With "#" this gives the list/# pattern the provider matches as one list; with "3" it
			// gives list/3.
			return CONTENT_URI.buildUpon().appendPath(listId).build();
		}
		
		/**
		 * Get the string resource of the name of a list type.
		 * 
		 * @param listType
		 */
		public static int getListTypeName(ListType listType) {
			// ALL and any constant without its own case share the "all" name; a null argument
			// makes the switch throw NullPointerException.
			switch (listType) {
			case WATER:
				return R.string.list_type_water;
			case HEAT:
				return R.string.list_type_heat;
			case DIVIDER:
				return R.string.list_type_divider;
			case ROOM_SENSOR:
				return R.string.list_type_room_sensor;
			case GENERIC:
				return R.string.list_type_generic;
			case ALL:
				// fall through
			default:
				return R.string.list_type_all;
			}
		}

	}
	
	/**
	 * Mappings for the meters
	 */
	public static class MeterColumns implements BaseColumns {
		public static final Uri CONTENT_URI = buildBaseUri();
		
		/**
		 * Keys are the alias names callers request, and values are table-qualified SQL, so names
		 * stay unambiguous in the meter-telegram join. meter__id carries the meter's _id, because
		 * _id itself is bound to the telegram in that query.
		 */
		public static final ImmutableMap<String,String> PROJECTION_MAP = new ImmutableMap.Builder<String, String>()
	    	.put("meter__id", "meter._id AS meter__id")
	    	.put("meter_ident", "meter.ident AS meter_ident")
	    	.put("meter_meter_serial", "meter.meter_serial AS meter_meter_serial")
	    	.put("meter_radio_serial", "meter.radio_serial AS meter_radio_serial")
	    	.put("meter_notes", "meter.notes AS meter_notes")
	    	.put("meter_water", "meter.water AS meter_water")
	    	.put("meter_password", "meter.password AS meter_password")
	    	.put("meter_street", "meter.street AS meter_street")
	    	.put("meter_unit", "meter.unit AS meter_unit")
	    	.put("meter_holder_surname", "meter.holder_surname AS meter_holder_surname")
	    	.put("meter_holder_name", "meter.holder_name AS meter_holder_name")
	    	.put("meter_city", "meter.city AS meter_city")
	    	.put("meter_measure1", "meter.measure1 AS meter_measure1")
	    	.put("meter_linkmaps", "meter.linkmaps AS meter_linkmaps")
	    	.put("meter_oldread", "meter.oldread AS meter_oldread")
	    	.put("meter_latlon", "meter.latlon AS meter_latlon")
			.build();

        private static Uri buildBaseUri() {
            final Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority(HydrolinkContract.CONTENT_URI.getAuthority());
            builder.appendPath("meter");
            return builder.build();
        }
        
		/**
		 * This is for convenience only, try to use getMeterUri instead.
		 * 
		 * @param id
		 * @return
		 */
		@Deprecated
		public static Uri getMeterUriForId(Long id) {
			// The Long goes through String.valueOf(Object), so a null id becomes the segment
			// "null".
			return getMeterUri(String.valueOf(id));
		}
	    
        public static Uri getMeterUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
        
        public static Uri getMetersUriForList(String listId) {
        	// Builds list/{listId}/meter, which the provider matches as code 9.
        	return ListColumns.CONTENT_URI.buildUpon().appendPath(listId).appendPath("meter").build();
        }

	}


	/**
	 * Mappings for the telegram
	 */
	public static class TelegramColumns implements BaseColumns {

        public static final Uri CONTENT_URI = buildBaseUri();
        
        /**
         * Same aliasing scheme as the meter map, one entry per telegram column.
         */
        public static final ImmutableMap<String,String> PROJECTION_MAP = new ImmutableMap.Builder<String, String>()
	    	.put("telegram__id", "telegram._id AS telegram__id")
	    	.put("telegram_meter_id", "telegram.meter_id AS telegram_meter_id")
	    	.put("telegram_date", "telegram.date AS telegram_date")
	    	.put("telegram_type", "telegram.type AS telegram_type")
	    	.put("telegram_telegram_blob", "telegram.telegram_blob AS telegram_telegram_blob")
	    	.put("telegram_no_show", "telegram.no_show AS telegram_no_show")
	    	.build();
        
        /**
         * list/meter/telegram/notification matches none of the provider's patterns, since "meter"
         * stands where a numeric list id is expected; it serves only as a shared notification key
         * for list-wide telegram cursors.
         */
        public static Uri NOTIFICATION_URI = ListColumns.CONTENT_URI.buildUpon().appendPath("meter")
        		.appendPath("telegram").appendPath("notification").build();

        protected static Uri buildBaseUri() {
            final Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority(HydrolinkContract.CONTENT_URI.getAuthority());
            builder.appendPath("telegram");
            return builder.build();
        }
        
        protected static Uri getTelegramUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
        
        /**
         * URI of a single telegram of a meter.
         * 
         * @param meterId
         * @param telegramId
         * @return
         */
        public static Uri getTelegramUriForMeter(String meterId, String telegramId) {
            // For ("12", "7") this gives meter/12/telegram/7; the provider reads segment 1 as the
            // meter and segment 3 as the telegram.
            return MeterColumns.CONTENT_URI.buildUpon().appendPath(meterId)
            		.appendPath("telegram").appendPath(telegramId).build();
        }
        
        public static Uri getTelegramsUriForMeterId(String meterId) {
            return MeterColumns.CONTENT_URI.buildUpon().appendPath(meterId)
            		.appendPath("telegram").build();
        }
        /**
         * This is for convenience only.
         * 
         * @param meterId
         * @return
         */
        @Deprecated
        public static Uri getTelegramsUriForMeter(Long meterId) {
            // As with getMeterUriForId, a null id becomes the segment "null".
            return getTelegramsUriForMeterId(String.valueOf(meterId));
        }

        public static Uri getTelegramsUriForList(String listId) {
            // Gives list/{listId}/meter/telegram, which query serves as a join of the list's
            // meters with their telegrams.
            return ListColumns.CONTENT_URI.buildUpon().appendPath(listId)
                    .appendPath("meter").appendPath("telegram").build();
        }        
	}
	
}
