/*
 * Imports one meter list from a text file into the content provider. The first line gives the list
 * title and password, and the second is a header whose column count must fit the chosen meter
 * type. Every later line that is not blank and does not start with '#' is a meter record of
 * ';'-separated values, mapped onto a fixed field list for that type. An optional keys file next
 * to the list supplies a password for each meter, looked up by radio serial. All lines are parsed
 * before anything is written, so a rejected file inserts nothing; after that, one list row is
 * inserted and each meter row is tagged with its id. The Observable only completes or fails with a
 * DialogErrorException and never calls onNext.
 */
package com.zaldenex.hydrolinkmobile.importer;

import rx.Observable;
import rx.Subscriber;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.dialog.DialogErrorException;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListImporter implements Observable.OnSubscribe<Long> {
    public static final String TAG = ListImporter.class.toString();

    private final ContentResolver resolver;
    /**
     * Present for every instance built by the shown constructor, which sends call() down its file
     * branch.
     */
    private final Optional<String> fileOption;

    private final ListType meterType;
    private final String defaultTitle;

    private final String listText;
    private final String keysText;

    /**
     * Creates a new ListImporter that will import lists from files stored
     * in file system.
     * @param resolver a content resolver to insert lists into database
     * @param file the full file path of the file with meters data
     * @param type the type of the meters contained in the list
     */
    public ListImporter(ContentResolver resolver, String file, ListType type) {
        Preconditions.checkNotNull(resolver);
        Preconditions.checkNotNull(file);
        Preconditions.checkNotNull(type);

        this.resolver = resolver;
        this.fileOption = Optional.of(file);

        this.meterType = type;
        // Fallback title: the file name with its last extension removed, e.g. "/sdcard/a.list.15t"
        // gives "a.list".
        this.defaultTitle = Files.getNameWithoutExtension(file);

        // Both stay null here, so the in-memory branch of call() is not reached through this
        // constructor.
        this.listText = null;
        this.keysText = null;
    }

    @Override
    public void call(Subscriber<? super Long> emitter) {
        com.google.common.io.CharSource list;
        com.google.common.io.CharSource keys;
        if (fileOption.isPresent()) {
            String path = fileOption.get();
            list = Files.asCharSource(new File(path), Charset.defaultCharset());

            // The keys file sits beside the list and keeps the list file name up to its first dot,
            // e.g. "my.list.15t" becomes "my.15t.keys" and "list" becomes "list.15t.keys".
            File listFile = new File(path);
            String keysPath = new File(listFile.getParentFile(), listFile.getName().split("\\.")[0] + ".15t.keys").getPath();
            File keysFile = new File(keysPath);
            if (keysFile.isFile()) {
                keys = Files.asCharSource(keysFile, Charset.defaultCharset());
            } else {
                keys = null;
            }
        }
        else {
            list = com.google.common.io.CharSource.wrap(listText);
            if (keysText != null) {
                keys = com.google.common.io.CharSource.wrap(keysText);
            }
            else {
                keys = com.google.common.io.CharSource.wrap("");
            }
        }


        // A missing or unreadable keys file gives an empty map, and the meters are then stored
        // without a password.
        Map<String, String> keysMap = parseKeys(keys);

        ImmutableList<String> lines;
        try {
            lines = list.readLines();
        } catch (IOException e) {
            Log.d(TAG, "exception reading first lines: " + e);
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }

        if (lines.size() < 3) {
            // list is invalid if the file has less than 3 lines
            // 0: List name + list psw
            // 1: titles
            // 2: .. data
            Log.d(TAG, "file is less than 3 lines long");
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }

        String firstLine = lines.get(0);
        if (firstLine == null) {
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }

        String titlePart = null;
        String passwordPart = null;

        List<String> firstLineSplit;
        // For these three types the first line is ignored, so the title always falls back to the
        // file name and no password is stored. Other types need a "title | password" line split at
        // the first '|' only: a line without '|' is rejected, and "Block A | 1234" gives title
        // "Block A" and password "1234".
        if (meterType == ListType.DIVIDER || meterType == ListType.ROOM_SENSOR || meterType == ListType.GENERIC) {
            // Do not parse the line, it's not mandatory for them
        }
        else {
            firstLineSplit = Splitter.on("|").trimResults().limit(2).splitToList(firstLine);
            if (firstLineSplit.size() != 2) {
                emitter.onError(new DialogErrorException(R.string.list_import_io_error));
                return;
            }
            titlePart = firstLineSplit.get(0);
            passwordPart = firstLineSplit.get(1);
        }

        // An empty title part takes the file-name title and an empty password part becomes null,
        // so "| " yields the default title and no password.
        if (titlePart == null || titlePart.length() == 0)
            titlePart = defaultTitle;
        if (passwordPart != null && passwordPart.length() == 0)
            passwordPart = null;

        final String listTitle = com.google.common.base.CharMatcher.whitespace().trimFrom(titlePart);
        String listPassword = null;
        if (passwordPart != null) {
            listPassword = com.google.common.base.CharMatcher.whitespace().trimFrom(passwordPart);
        }

        Log.d(TAG, "listTitle: " + listTitle);
        Log.d(TAG, "listPassword set: " + (listPassword != null));

        // Data
        String headerLine = lines.get(1);
        if (headerLine == null) {
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }
        // Runs of four or more spaces shrink to three, so splitting on two spaces yields one
        // column per gap and the leftover space is trimmed. For example, a six-space gap becomes
        // three, "A   B" splits into "A" and "B", and single spaces inside a column name do not
        // split it.
        while (headerLine.contains("    ")) {
            headerLine = headerLine.replace("    ", "   ");
        }

        List<String> headerColumns = Splitter.on("  ").trimResults().limit(9).splitToList(headerLine);
        // The column count decides which types may use the file: 9 columns suit only WATER or
        // GENERIC, 8 only HEAT or DIVIDER, and 7 only ROOM_SENSOR or GENERIC. The split limit
        // folds any extra columns into the ninth, so a wider header counts as 9, and fewer than 7
        // columns are rejected.
        if (headerColumns.size() == 9 && !meterType.equals(ListType.WATER) && meterType != ListType.GENERIC) {
            Log.d(TAG, "Heat or Partitioner file");
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }
        else if (headerColumns.size() == 8 && !meterType.equals(ListType.HEAT) && meterType != ListType.DIVIDER) {
            Log.d(TAG, "Heat or Partitioner file");
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }
        else if (headerColumns.size() == 7 && !meterType.equals(ListType.ROOM_SENSOR) && meterType != ListType.GENERIC) {
            Log.d(TAG, "Room Sensor file");
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }
        else if (headerColumns.size() == 7 || headerColumns.size() == 8 || headerColumns.size() == 9) {

        }
        else {
            Log.d(TAG, "Invalid file, header size: " + headerColumns.size());
            emitter.onError(new DialogErrorException(R.string.list_import_io_error));
            return;
        }

        ImmutableList<String> fields;

        // Field names are matched to each data line's values by position, so their order follows
        // the file's column order. GENERIC takes the room-sensor layout for a 7-column header and
        // the water layout without latlon for 9 columns.
        switch (meterType) {
            case WATER:
                fields = ImmutableList.of("ident", "meter_serial", "radio_serial", "water", "street", "unit", "holder_surname", "holder_name", "city", "latlon");
                break;
            case HEAT:
                fields = ImmutableList.of("ident", "meter_serial", "radio_serial", "street", "unit", "holder_surname", "holder_name", "city");
                break;
            case GENERIC:
                if (headerColumns.size() == 7)
                    fields = ImmutableList.of("ident", "radio_serial", "street", "unit", "holder_surname", "holder_name", "city");
                else
                    fields = ImmutableList.of("ident", "meter_serial", "radio_serial", "water", "street", "unit", "holder_surname", "holder_name", "city");
                break;
            case DIVIDER:
                fields = ImmutableList.of("ident", "radio_serial", "notes", "street", "unit", "holder_surname", "holder_name", "city");
                break;
            case ROOM_SENSOR:
                fields = ImmutableList.of("ident", "radio_serial", "street", "unit", "holder_surname", "holder_name", "city");
                break;
            default:
                // A type without a field layout completes without importing anything.
                emitter.onCompleted();
                return;
        }



        // The size check above guarantees that the two lines skipped next exist.
        UnmodifiableIterator<String> data = lines.iterator();

        // First line is list name, second line is data fields names.
        // Skip them.
        data.next();
        data.next();

        List<ContentValues> valuesList = new ArrayList<>();

        while (data.hasNext()) {
            String lineData = data.next();
            String trimmedLine =  com.google.common.base.CharMatcher.whitespace().trimFrom(lineData);

            // Lines are trimmed first, so a line of only whitespace or an indented '#' comment is
            // skipped too.
            if (Strings.isNullOrEmpty(trimmedLine) || trimmedLine.startsWith("#"))
                continue;

            // check if parent task is canceled
            if (emitter.isUnsubscribed()) {
                emitter.onError(null);
                return;
            }

            ContentValues values = new ContentValues();

            int cnt = 0;
            // cnt advances once per ';'-separated item, so the n-th value is stored under the n-th
            // field name; an empty item between two separators is stored as an empty string.
            for (String item : Splitter.on(';').trimResults().split(trimmedLine)) {
                String c = item;

                if (fields.get(cnt).equals("radio_serial")) {
                    // A trailing 'T' or 't' is dropped from radio serials longer than two
                    // characters, e.g. "12345T" becomes "12345" while "AT" is kept.
                    if (c.length() > 2 && c.substring(c.length()-1).equalsIgnoreCase("T")) {
                        c = c.substring(0, c.length()-1);
                    }
                }

                values.put(fields.get(cnt++), c);
            }

            valuesList.add(values);
        }

        ContentValues listValues = new ContentValues();
        listValues.put("name", listTitle);
        listValues.put("create_date", System.currentTimeMillis());
        listValues.put("password", listPassword);
        listValues.put("imported", true);
        // The type is stored as its enum ordinal, so the stored number depends on the declaration
        // order of ListType.
        listValues.put("meter_type", meterType.ordinal());

        // Actually import the list
        long listId;
        // The list row goes in first because every meter row needs its generated id; parseId reads
        // that id from the last path segment of the returned URI.
        listId = ContentUris.parseId(resolver.insert(ListColumns.CONTENT_URI, listValues));

        for (ContentValues values : valuesList) {
            values.put("list_id", listId);
            // A radio serial that is missing from the keys map stores a null password.
            values.put("password", keysMap.get(values.getAsString("radio_serial")));
            resolver.insert(MeterColumns.CONTENT_URI, values);
        }

        emitter.onCompleted();
    }

    /**
     * Builds a map from radio serial to key out of lines of the form "serial;key", split at the
     * first ';' so a key may itself contain ';', and lines without ';' are skipped. A null source
     * or a read error gives an empty map, and a serial that appears twice makes build() throw.
     */
    private Map<String, String> parseKeys(com.google.common.io.CharSource keysSource) {
        ImmutableMap.Builder keysMap = ImmutableMap.builder();

        if (keysSource == null) {
            return keysMap.build();
        }

        ImmutableList<String> lines;
        try {
            lines = keysSource.readLines();
        } catch (IOException e) {
            Log.d(TAG, "exception reading keys file: " + e);
            return keysMap.build();
        }

        for (String line : lines) {
            List<String> splitted = Splitter.on(";").trimResults().limit(2).splitToList(line);
            if (splitted.size() == 2)
                keysMap.put(splitted.get(0), splitted.get(1));
        }

        return keysMap.build();
    }

}
