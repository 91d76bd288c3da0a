/*
 * Exports one meter list to two files: a raw file with one hex line per stored telegram, and a
 * semicolon-separated report whose columns depend on the list's type. call() first loads the
 * global passwords from preferences and the list password from the repository into fields, which
 * resolvePassword() reads for every telegram the row writers parse. It then opens both writers and
 * writes the report header. Next it walks the list's meters in radio-serial order, handing each
 * meter's date-ordered telegram cursor first to the row writer for the list type and then to the
 * raw hex dump. Success ends with a single null item and completion. The failures that emit a
 * DialogErrorException close the writers first.
 */
package com.zaldenex.hydrolinkmobile.importer;

import rx.Subscriber;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.display.AlarmDisplay;
import com.zaldenex.hydrolinkmobile.dialog.DialogErrorException;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.MeterColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.telegram.AmbTelegram;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.HydrosonisTelegram;
import com.zaldenex.telegram.TxhTelegram;
import com.zaldenex.telegram.HydrosonisUlcTelegram;
import com.zaldenex.telegram.PasswordException;
import com.zaldenex.telegram.PcbRcuTelegram;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;
import com.zaldenex.telegram.TelegramException;
import com.zaldenex.telegram.TelegramFactory;
import com.zaldenex.telegram.TelegramUtils;
import com.zaldenex.telegram.Tx1Telegram;
import com.zaldenex.telegram.Tx11Telegram;
import com.zaldenex.telegram.Tx3Telegram;
import com.zaldenex.telegram.TxeOmsTelegram;
import com.zaldenex.telegram.TxeTelegram;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MeterDataExporter implements rx.Observable.OnSubscribe<Void> {

    public static final String TAG = ListImporter.class.toString();
    /**
     * Nulls become empty fields, so every row keeps its column count: joining "P1", 42, null and
     * "x" gives "P1;42;;x".
     */
    private static final Joiner SEMICOLON_JOINER = Joiner.on(";").useForNull("");
    /**
     * Used to collect frame names. Because the running string starts as "", the first join adds a
     * leading space.
     */
    private static final Joiner SPACE_JOINER = Joiner.on(" ").useForNull("");


    private final Activity activity;
    private final ContentResolver contentResolver;
    /**
     * Selects the meters to export and is used to look up the list password and the list type.
     */
    private final Long listId;
    /**
     * An existing file is deleted at the start of call() and then written fresh.
     */
    private final File rawFile;
    /**
     * Opened only when the list type is not ALL.
     */
    private final File reportFile;
    private final File extraFile;
    /**
     * Both writers are null until call() opens them, and both close helpers skip a null writer.
     * Each row writer receives reportWriter as its w parameter.
     */
    private BufferedWriter rawWriter;
    private BufferedWriter reportWriter;
    /**
     * Formats the stored date, read as milliseconds since the epoch, as day-month-year hour:minute
     * in the device's default time zone.
     */
    private SimpleDateFormat dateFormat;

    /**
     * The three passwords are set at the start of call(), before any row writer runs. An empty
     * string counts the same as a missing password in resolvePassword().
     */
    private String dividerPassword;
    private String listPassword;
    private String omsPassword;

    public MeterDataExporter(Activity activity, Long listId, File rawFile, File reportFile, File extraFile) {
        this.activity = activity;
        this.contentResolver = activity.getContentResolver();
        this.listId = listId;
        this.rawFile = rawFile;
        this.reportFile = reportFile;
        this.extraFile = extraFile;
        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    }

    /**
     * @param telegramBlob   the telegram to be parsed.
     * @param meterPassword  the password of the meter.
     */
    private String resolvePassword(final byte[] telegramBlob, final String meterPassword) {
        // create() is called without a password only to learn the telegram's kind, so the matching
        // password can be picked. Decoding happens later in TelegramFactory.parse. When create()
        // rejects the blob the result is null, and the caller then parses without a password.
        final Telegram telegram;
        try {
            telegram = TelegramFactory.create(telegramBlob, Optional.absent());
        } catch (TelegramException e) {
            // Invalid telegram format!
            timber.log.Timber.e("Invalid telegram in db", e);
            return null;
        }

        // Choose the target password for sending:
        //   A) If the meter password is not the factory one, always use meter password.
        //   B) Else use the global password which conform to the device/telegram type.
        //   C) If the global password is empty or not available, pass the factory password.
        //      This is the case for unknown meter types and Generic list.

        // A)
        if (!Strings.isNullOrEmpty(meterPassword)) {
            timber.log.Timber.d("+ meterPassword");
            return meterPassword;

            // B-1) OMS
        } else if (telegram.isEncrypted() && !Strings.isNullOrEmpty(this.omsPassword)) {
            timber.log.Timber.d("+ mOmsGlobalPassword");
            return this.omsPassword;

            // B-2) BMT Zaldenex list telegrams
        } else if (SecuredTelegram.isBmtTelegram(telegram) && !Strings.isNullOrEmpty(this.listPassword)) {
            timber.log.Timber.d("+ mListPassword");
            return this.listPassword;

            // B-3) BMP Gradezze
        } else if (BmpTelegram.isBmp(telegram) && !Strings.isNullOrEmpty(this.dividerPassword)) {
            timber.log.Timber.d("+ mDividerPassword");
            return this.dividerPassword;

            // C)
        } else {
            timber.log.Timber.d("+ no pass");
            return null;
        }
    }

    /**
     * Used only on the success path. The raw writer is closed first, so if that close throws, the
     * report writer is left unclosed here and the exception reaches call().
     */
    private void closeWriters() throws IOException {
        if (rawWriter != null) {
            rawWriter.close();
        }
        if (reportWriter != null) {
            reportWriter.close();
        }
    }

    /**
     * Writes at most one report row for the meter under the cursor. No row is written when there
     * is neither a telegram nor a stored measure, or when the first telegram fails to parse.
     */
    private void writeWaterRow(BufferedWriter w, Cursor meter, Cursor telegrams) throws IOException {
        String point = meter.getString(meter.getColumnIndex("ident"));
        Integer radioSerial = meter.getInt(meter.getColumnIndex("radio_serial"));
        Integer meterSerial = meter.getInt(meter.getColumnIndex("meter_serial"));
        String description = meter.getString(meter.getColumnIndex("water"));
        String surname = meter.getString(meter.getColumnIndex("holder_surname"));
        String name = meter.getString(meter.getColumnIndex("holder_name"));
        String storedMeterPassword = meter.getString(meter.getColumnIndex("password"));
        String storedMeterMeasure1 = meter.getString(meter.getColumnIndex("measure1"));

        // A meter is valid if it has reports, or if the measure is user-entered.
        if (!telegrams.moveToFirst() && storedMeterMeasure1 == null) {
            // No reports and no user-entered measure, so this is meaningless.
            return;
        }

        final String line;
        // A stored measure takes priority even when telegrams exist. The row then has an empty
        // date, status and device type.
        if (storedMeterMeasure1 != null) {
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,      // Serial
                    null,              // Reading Date and hour
                    meterSerial,      // Water Met. s/n
                    description,      // Water type
                    surname,          // Surname
                    name,             // name
                    storedMeterMeasure1,           //  Consumption uncalculated
                    null,             // status
                    null);           // Device type
        } else {
            // Only the first row of the date-ordered cursor feeds this report, and later telegrams
            // are ignored here.
            long date = telegrams.getLong(telegrams.getColumnIndex("date"));
            byte[] telegramBlob = telegrams.getBlob(telegrams.getColumnIndex("telegram_blob"));

            String consumption = null;
            Integer status = null;
            String deviceType = null;

            // leave password null when we don't have a passowrd.
            String password = resolvePassword(telegramBlob, storedMeterPassword);

            // A null blob still produces a row with the date, but with empty consumption, status
            // and device type.
            if (telegramBlob != null) {

                // if a telegram is valid, still it might not be able to be parsed as a secured one
                Telegram  telegram;
                try {
                    telegram = TelegramFactory.parse(telegramBlob, Optional.fromNullable(password));
                } catch (TelegramException | PasswordException e) {
                    return;
                }

                if (telegram instanceof TxeTelegram){
                Log.d("ds","ef");
            }


                // Only these kinds fill status and model. Any other successfully parsed kind gives
                // a dated row with empty consumption, status and type.
                if (telegram instanceof Tx1Telegram || telegram instanceof Tx11Telegram || telegram instanceof TxeTelegram || telegram instanceof Tx3Telegram
                        ||  telegram instanceof TxeOmsTelegram
                        ) {

                    consumption = null;
                    status = ((SecuredTelegram) telegram).getStatus();
                    deviceType = ((SecuredTelegram) telegram).getModelName();

               if (telegram instanceof Tx3Telegram){
               }


               // "%02X" writes at least two uppercase hex digits with no separator, so a unit code
               // of 10 appends "0A" directly after the value.
               if (telegram instanceof TxeTelegram){

                   // For TXE the consumption field holds the meter id followed by the hex of
                   // getUnitCode(), not a formatted reading.
                   consumption=((TxeTelegram)telegram).getValue()+String.format("%02X", ((TxeTelegram)telegram).getUnitCode());

               }


               else   consumption=AlarmDisplay.formatReading((SecuredTelegram) telegram);

                }
            }

            // The ten fields line up with the ten columns of the WATER/GENERIC header written in
            // call().
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,
                    dateFormat.format(new Date(date)),
                    meterSerial,
                    description,
                    surname,
                    name,
                    consumption,
                    status,
                    deviceType);

        }

        // Flushing after every row keeps the rows already written in the file even if a later
        // meter fails.
        w.write(line);
        w.newLine();
        w.flush();
    }

    /**
     * Both closes share one try block, so if closing the raw writer throws, the report writer is
     * not closed. The error is ignored because the caller is already reporting a failure.
     */
    private void closeQuietly() {
        try {
            if (rawWriter != null) {
                rawWriter.close();
            }
            if (reportWriter != null) {
                reportWriter.close();
            }
        } catch (IOException e) {
            // Nothing to do
        }
    }

    /**
     * Used when the list type cannot be resolved. It closes any writers that are open, then emits
     * the generic unrecoverable-export error.
     */
    private void failUnrecoverable(Subscriber<? super Void> emitter) {
        closeQuietly();
        emitter.onError(new DialogErrorException(R.string.export_unrecoverable_error_title,
                R.string.export_unrecoverable_error_message));
    }

    /**
     * Has the same shape as writeWaterRow: a stored measure takes priority, otherwise only the
     * first date-ordered telegram is used, and a parse failure drops the row. The columns are
     * heating and cooling energy, with no water type.
     */
    private void writeHeatRow(BufferedWriter w, Cursor meter, Cursor telegrams) throws IOException {
        String point = meter.getString(meter.getColumnIndex("ident"));
        Integer meterSerial = meter.getInt(meter.getColumnIndex("meter_serial"));
        Integer radioSerial = meter.getInt(meter.getColumnIndex("radio_serial"));
        String surname = meter.getString(meter.getColumnIndex("holder_surname"));
        String name = meter.getString(meter.getColumnIndex("holder_name"));
        String storedMeterPassword = meter.getString(meter.getColumnIndex("password"));
        String storedMeterMeasure1 = meter.getString(meter.getColumnIndex("measure1"));

        // A meter is valid if it has reports, or if the measure is user-entered.
        if (!telegrams.moveToFirst() && storedMeterMeasure1 == null) {
            // No reports and no user-entered measure, so this is meaningless.
            return;
        }

        final String line;
        if (storedMeterMeasure1 != null) {
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,      // Serial
                    null,             // Reading Date and hour
                    meterSerial,      // Heat Met. s/n
                    surname,          // Surname
                    name,             // name
                    storedMeterMeasure1,           // Calories Energy
                    null,            // frigories Energy
                    null,             // status
                    null);           // Device type
        } else {
            long date = telegrams.getLong(telegrams.getColumnIndex("date"));
            byte[] telegramBlob = telegrams.getBlob(telegrams.getColumnIndex("telegram_blob"));

            String energy = null;
            String coolingEnergy = null;
            Integer status = null;
            String deviceType = null;

            // leave password null when we don't have a passowrd.
            String password = resolvePassword(telegramBlob, storedMeterPassword);

            if (telegramBlob != null) {
                // if a telegram is valid, still it might not be able to be parsed as a secured one
                Telegram telegram;
                try {
                    telegram = TelegramFactory.parse(telegramBlob, Optional.fromNullable(password));
                } catch (TelegramException | PasswordException e) {
                    return;
                }

                // For these four kinds, energy comes from formatMeasure() and cooling energy from
                // formatHeatReading(). Any other parsed kind, except the ULC one below, leaves all
                // four values empty.
                if (telegram instanceof TxhTelegram || telegram instanceof TxeTelegram || telegram instanceof PcbRcuTelegram || telegram instanceof HydrosonisTelegram)  {

                    status = ((SecuredTelegram) telegram).getStatus();
                    deviceType = ((SecuredTelegram) telegram).getModelName();

                    energy = AlarmDisplay.formatMeasure((SecuredTelegram) telegram);

                    coolingEnergy = AlarmDisplay.formatHeatReading((SecuredTelegram) telegram);
                }

                 else if (telegram instanceof HydrosonisUlcTelegram) {
                    status = ((HydrosonisUlcTelegram) telegram).getStatus();
                    deviceType = ((HydrosonisUlcTelegram) telegram).getDeviceTypeName();
                    // The value and unit are joined with one space, so an energy of 12.5 with unit
                    // "kWh" is written as "12.5 kWh".
                    energy = ((HydrosonisUlcTelegram) telegram).getEnergy() + " " + ((HydrosonisUlcTelegram) telegram).getEnergyUnit();
                    coolingEnergy = ((HydrosonisUlcTelegram) telegram).getCoolingEnergy();
                }
            }

            // The ten fields line up with the ten columns of the HEAT header.
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,
                    dateFormat.format(new Date(date)),
                    meterSerial,
                    surname,
                    name,
                    energy,
                    coolingEnergy,
                    status,
                    deviceType);
        }

        w.write(line);
        w.newLine();
        w.flush();
    }

    /**
     * Unlike the other row writers, this one uses every telegram row of the meter and merges all
     * of them into one report row. If any frame fails to parse or is not a BMP telegram, the whole
     * row is dropped.
     */
    private void writeDividerRow(BufferedWriter w, Cursor meter, Cursor telegrams) throws IOException {
        String point = meter.getString(meter.getColumnIndex("ident"));
        Integer radioSerial = meter.getInt(meter.getColumnIndex("radio_serial"));
        String surname = meter.getString(meter.getColumnIndex("holder_surname"));
        String name = meter.getString(meter.getColumnIndex("holder_name"));
        String description = meter.getString(meter.getColumnIndex("notes"));
        String storedMeterPassword = meter.getString(meter.getColumnIndex("password"));
        String storedMeterMeasure1 = meter.getString(meter.getColumnIndex("measure1"));

        // A meter is valid if it has reports, or if the measure is user-entered.
        if (!telegrams.moveToFirst() && storedMeterMeasure1 == null) {
            // No reports and no user-entered measure, so this is meaningless.
            return;
        }

        final String line;
        if (storedMeterMeasure1 != null) {
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,      // Serial
                    null,              // Reading Date and hour
                    surname,          // surname
                    name,             // name
                    description,     // Note(uniquely for this list type you can insert
                    storedMeterMeasure1,           //  Consumption uncalculated
                    null,             // Consumption
                    null,             // Consumption
                    null,             // Consumption
                    null,             // Consumption
                    null,
                    null,
                    null);
        } else {
            // The capacity of 10 is only the initial size. Every frame read is added.
            ArrayList<BmpTelegram> validFrames = new ArrayList<>(10);
            ArrayList<Long> frameDates = new ArrayList<>(10);
            // The names build up with a leading space: frames named A then B give " A B".
            String frameNames = "";

            // Note this index points at first row (in date order) already.
            do {
                long date = telegrams.getLong(telegrams.getColumnIndex("date"));
                byte[] telegramBlob = telegrams.getBlob(telegrams.getColumnIndex("telegram_blob"));

                // leave password null when we don't have a passowrd.
                String password = resolvePassword(telegramBlob, storedMeterPassword);

                // if a telegram is valid, still it might not be able to be parsed as a secured one
                Telegram telegram;
                try {
                    telegram = TelegramFactory.parse(telegramBlob, Optional.fromNullable(password));
                } catch (TelegramException | PasswordException e) {
                    // A single unparsable frame drops the row for the whole meter, including
                    // frames that were already collected.
                    return;
                }
                if (telegram instanceof BmpTelegram) {
                    validFrames.add((BmpTelegram) telegram);
                    frameDates.add(date);
                    frameNames = SPACE_JOINER.join(frameNames, ((BmpTelegram) telegram).getFrameName());
                } else {
                    // A non-BMP frame also drops the row, so the lists below only ever hold BMP
                    // frames.
                    return;
                }
            } while (telegrams.moveToNext());

            // The row is dated with the newest frame date. Collections.max cannot see an empty
            // list here, because every pass of the loop either adds one date or returns.
            long date = Collections.max(frameDates);
            // The firstX helpers search the frames in the cursor's date order. The software
            // version is always taken from the first frame in that order.
            String cValue = BmpTelegram.firstCValue(validFrames);
            String uValue = BmpTelegram.firstUValue(validFrames);
            String uCn = BmpTelegram.firstUCn(validFrames);
            String uCn1 = BmpTelegram.firstUCn1(validFrames);
            String uCn2 = BmpTelegram.firstUCn2(validFrames);
            int accessNumber = BmpTelegram.firstAccessNumber(validFrames);
            Double softwareVersion = validFrames.get(0).getSoftwareVersion();

            // The fourteen fields line up with the fourteen columns of the DIVIDER header. The
            // stored-measure branch also writes fourteen, leaving the trailing ones empty.
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,
                    dateFormat.format(new Date(date)),
                    surname,
                    name,
                    description,     // Note(uniquely for this list type you can insert
                    cValue,          // Consumption + format(unit?)
                    uValue,          // Consumption + format(unit?)
                    uCn,             // Consumption + format(unit?)
                    uCn1,            // Consumption + format(unit?)
                    uCn2,            // Consumption + format(unit?)
                    accessNumber,
                    softwareVersion,
                    frameNames);
        }

        w.write(line);
        w.newLine();
        w.flush();
    }

    /**
     * Has the same shape as writeWaterRow, with only the first date-ordered telegram used. The
     * columns are temperature and humidity.
     */
    private void writeRoomSensorRow(BufferedWriter w, Cursor meter, Cursor telegrams) throws IOException {
        String point = meter.getString(meter.getColumnIndex("ident"));
        Integer radioSerial = meter.getInt(meter.getColumnIndex("radio_serial"));
        Integer meterSerial = meter.getInt(meter.getColumnIndex("meter_serial"));
        String surname = meter.getString(meter.getColumnIndex("holder_surname"));
        String name = meter.getString(meter.getColumnIndex("holder_name"));
        String storedMeterPassword = meter.getString(meter.getColumnIndex("password"));
        String storedMeterMeasure1 = meter.getString(meter.getColumnIndex("measure1"));

        // A meter is valid if it has reports, or if the measure is user-entered.
        if (!telegrams.moveToFirst() && storedMeterMeasure1 == null) {
            // No reports and no user-entered measure, so this is meaningless.
            return;
        }

        final String line;
        if (storedMeterMeasure1 != null) {
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,      // Serial
                    null,              // Reading Date and hour
                    meterSerial,      // Room sensor s/n
                    surname,          // surname
                    name,             // name
                    storedMeterMeasure1,           // Temperature [C]
                    null);           // Humidità [RH]
        } else {
            long date = telegrams.getLong(telegrams.getColumnIndex("date"));
            byte[] telegramBlob = telegrams.getBlob(telegrams.getColumnIndex("telegram_blob"));
            String temperature = null;
            String humidity = null;

            // leave password null when we don't have a passowrd.
            String password = resolvePassword(telegramBlob, storedMeterPassword);

            if (telegramBlob != null) {
                // if a telegram is valid, still it might not be able to be parsed as a secured one
                Telegram telegram;
                try {
                    telegram = TelegramFactory.parse(telegramBlob, Optional.fromNullable(password));
                } catch (TelegramException | PasswordException e) {
                    return;
                }

                // A parsed telegram that is not an AMB telegram still gives a dated row, with both
                // readings empty.
                if (telegram instanceof AmbTelegram) {
                    AmbTelegram roomSensorTelegram = (AmbTelegram) telegram;
                    // Each value stays null when its isPresent() check is false, so one missing reading
                    // does not hide the other.
                    temperature = roomSensorTelegram.getTemperature().isPresent()
                            ? String.valueOf(roomSensorTelegram.getTemperature().get())
                            : null;

                    humidity = roomSensorTelegram.getHumidity().isPresent()
                            ? String.valueOf(roomSensorTelegram.getHumidity().get())
                            : null;
                }
            }

            // The eight fields line up with the room-sensor header columns.
            line = SEMICOLON_JOINER.join(
                    point,
                    radioSerial,
                    dateFormat.format(new Date(date)),
                    meterSerial,
                    surname,
                    name,
                    temperature,
                    humidity);
        }

        w.write(line);
        w.newLine();
        w.flush();
    }


    /**
     * requestPermissions() only shows the system prompt. This method does not wait for the answer
     * and goes on with the export, and the answer reaches the activity with request code 200.
     */
    @Override
    public void call(Subscriber<? super Void> emitter) {

        // Verify that app can write on the SpdCard
        boolean writeStorageAccepted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Request for permission by the user
        if (!writeStorageAccepted) {

            // Request for permission by the user
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

        }

        timber.log.Timber.d("path: " + this.rawFile);
        timber.log.Timber.d("list ID: " + this.listId);

        // Missing keys default to "", which resolvePassword() treats as no password.
        final SharedPreferences settings = activity.getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
        this.dividerPassword = settings.getString("bmp_p", "");
        this.listPassword = MeterRepository.getListPassword(activity.getContentResolver(), activity, listId);
        this.omsPassword = settings.getString("oms_p", "");

        // Only whether each password is set reaches the log, shown as "***" or "".
        timber.log.Timber.d("mDividerPassword: %s", Strings.isNullOrEmpty(this.dividerPassword) ? "" : "***");
        timber.log.Timber.d("mListPassword: %s", Strings.isNullOrEmpty(this.listPassword) ? "" : "***");
        timber.log.Timber.d("mOmsGlobalPassword: %s", Strings.isNullOrEmpty(this.omsPassword) ? "" : "***");



        // The loop repeats while delete() reports success but the file is still there. It stops at
        // the first failed delete, so the state check below throws if the file remains.
        if (rawFile.exists()) {

            boolean deleted;

            do {

                deleted=rawFile.delete();

                Log.d("prova",String.valueOf(deleted));

            } while (deleted && rawFile.exists());

        }

        // Throw this error, because it was checked before...
        com.google.common.base.Preconditions.checkState(!rawFile.exists(),
                "File existence should have been checked before, this is a unlikely error (programming or concurrent)");

        // The list type chooses both the header and the row writer.
        ListType listType = MeterRepository.getListType(contentResolver, listId);

        // This null check must come before the switches below, because switching on a null enum
        // throws a NullPointerException.
        if (listType == null) {
            failUnrecoverable(emitter);
            return;
        }

        // The raw writer is opened before the report writer. If the report writer then fails,
        // closeQuietly() still closes the raw one.
        try {
            // prepare raw write (all meter telegrams as hex)
            rawWriter = new BufferedWriter(new FileWriter(rawFile));
        } catch (IOException e) {
            closeQuietly();
            emitter.onError(new DialogErrorException(R.string.export_cannot_write_file_title,
                    R.string.export_cannot_write_file_message));
            return;
        }
        // prepare report write (telegram parsed data written in CSV format)
        try {
            // For ALL lists reportWriter stays null. Neither switch has an ALL case, so these
            // lists produce only the raw file and write no header.
            if (listType != ListType.ALL) {
                reportWriter = new BufferedWriter(new FileWriter(reportFile));
            }

            // GENERIC shares the water header, and it also shares writeWaterRow below.
            switch (listType) {
                case WATER:
                case GENERIC:
                    reportWriter.write(
                            "ID; Seriale Radio(Radio S\\N); Data e ora lettura (Reading Date and hour); " +
                                    "Seriale Contatore(Water Met. S\\N); Tipologia contatore(Water type); Cognome(Surname); Nome(name); Consumo (Comsumption)[m3]; " +
                                    "Codice allarme(Status byte code); Tipo dispositivo(Device type)");
                    reportWriter.newLine();
                    break;
                case HEAT:
                    reportWriter.write(
                            "ID; Seriale Radio(Radio S\\N); Data e ora lettura (Reading Date and hour); " +
                                    "Seriale Contatore(Heat Met. S\\N); Cognome(Surname); Nome(name); Calorie (heat Energy) [Kwh\\MJ]; frigorie (cooling Energy) [Kwh\\MJ]; " +
                                    "Codice allarme (Status byte code); Tipo dispositivo(Device type)");
                    reportWriter.newLine();
                    break;
                case DIVIDER:
                    reportWriter.write(
                            "ID; Seriale ripartitore (HCA S\\N); Data e ora lettura (Reading Date and hour); " +
                                    "Cognome(Surname); Nome(Name); Note (Note); " +
                                    "Unità di consumo (periodo di calcolo attuale) Actual consumption units (actual heating season)- [C]; " +
                                    "Totale unità di consumo del periodo di calcolo preced.– [U]; " +
                                    "Consumo alla fine del mese precedente (Consumption units at the end of the previous month) – [UCn];" +
                                    "Consumo alla fine del penultimo mese precedente (Consumption units at the end of the 2nd previous month) – [UCn-1]; " +
                                    "Consumo alla fine del terzultimo mese precedente (Consumption units at the end of the 3th previous month) – [UCn-2]; " +
                                    "Stato (Stasus byte); Ver.; " +
                                    "Pacchetti radio ricevuto (Radio packets recevied)");
                    reportWriter.newLine();
                    break;

                case ROOM_SENSOR:
                    reportWriter.write(
                            "ID; Seriale Radio(Radio S\\N); Data e ora lettura (Reading Date and hour); " +
                                    "Seriale Contatore(Room Sensor S\\N); Cognome(Surname); Nome(name); Temperatura (Temperature) [C]; " +
                                    "Humidità (Humidity) [RH]; ");
                    reportWriter.newLine();
                    break;
            }
        } catch (IOException e) {
            closeQuietly();
            emitter.onError(new DialogErrorException(R.string.export_cannot_write_file_title,
                    R.string.export_cannot_write_file_message));
            return;
        }
        // Only meters of this list are selected, ordered by radio serial, which sets the row order
        // of both files.
        final Cursor meters = contentResolver.query(
                MeterColumns.CONTENT_URI,
                new String[]{},
                "list_id = ?",
                new String[]{String.valueOf(listId)},
                "radio_serial");

        // An empty or null meter cursor is reported as unrecoverable, and the cursor is closed
        // first when it exists.
        if (meters == null || !meters.moveToFirst()) {
            // No meters in this list, so program error.
            if (meters != null) meters.close();
            closeQuietly();
            emitter.onError(new DialogErrorException(R.string.export_unrecoverable_error_title,
                    R.string.export_unrecoverable_error_message));
            return;
        }
        do {
            long id = meters.getLong(meters.getColumnIndex("_id"));
            // Each meter's telegrams come back ordered by date. This is the order the row writers
            // rely on when they take the first row or merge frames.
            final Cursor telegrams = contentResolver.query(TelegramColumns.getTelegramsUriForMeter(id),
                    new String[]{"date", "telegram_blob"},
                    null,
                    null,
                    "date");
            // A null cursor ends the whole export. An empty cursor, by contrast, is handled per
            // meter below.
            if (telegrams == null) {
                // No meters telegrams, error
                closeQuietly();
                emitter.onError(new DialogErrorException(R.string.export_unrecoverable_error_title,
                        R.string.export_unrecoverable_error_message));
                return;
            }

            try {

                // Every row writer moves the telegram cursor, and the divider writer walks it to
                // the end.
                switch (listType) {
                    case WATER:
                    case GENERIC:
                        // write report table row (if any)
                        writeWaterRow(reportWriter, meters, telegrams);
                        break;
                    case HEAT:
                        // write report table row (if any)
                        writeHeatRow(reportWriter, meters, telegrams);
                        break;
                    case DIVIDER:
                        // write report table row (if any)
                        writeDividerRow(reportWriter, meters, telegrams);
                        break;

                    case ROOM_SENSOR:
                        // write report table row (if any)
                        writeRoomSensorRow(reportWriter, meters, telegrams);
                        break;
                }
            } catch (IOException e) {
                meters.close();
                telegrams.close();
                closeQuietly();
                emitter.onError(new DialogErrorException(R.string.export_cannot_write_file_title,
                        R.string.export_cannot_write_file_message));
                return;
            }

            // moveToFirst() rewinds the cursor that the row writer moved. In a do-while, continue
            // jumps to the meters.moveToNext() test, so the next meter is still processed.
            if (!telegrams.moveToFirst()) {
                // no telegrams
                telegrams.close();
                continue;
            }

            // Every non-null blob goes to the raw file, including telegrams that failed to parse
            // or were left out of the report.
            do {
                byte[] blob = telegrams.getBlob(telegrams.getColumnIndex("telegram_blob"));
                if (blob != null) {

                    final String telegramHex = TelegramUtils.bytesToHex(blob);

                    try {
                        rawWriter.write(telegramHex);
                        rawWriter.newLine();
                        rawWriter.flush();
                    } catch (IOException e) {
                        meters.close();
                        telegrams.close();
                        closeQuietly();
                        emitter.onError(new DialogErrorException(R.string.export_cannot_write_file_title,
                                R.string.export_cannot_write_file_message));
                        return;
                    }
                }
            } while (telegrams.moveToNext());

            telegrams.close();

        } while (meters.moveToNext());

        // The meter cursor is closed before the writers, so a failure while closing the writers
        // does not leave it open.
        meters.close();

        try {
            // A failed close here still emits the cannot-write-file error, even though every row
            // has already been written.
            closeWriters();
        } catch (IOException e) {
            emitter.onError(new DialogErrorException(R.string.export_cannot_write_file_title,
                    R.string.export_cannot_write_file_message));
            return;
        }

        // The Void stream signals success with one null item followed by completion.
        emitter.onNext(null);
        emitter.onCompleted();
        return;
    }
}
