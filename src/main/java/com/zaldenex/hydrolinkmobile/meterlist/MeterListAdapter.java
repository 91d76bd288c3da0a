/*
 * Builds the meter list rows on top of MeterGroupAdapter's grouping. getView takes one group of
 * cursor positions, reads the meter columns of its last row, and decodes the stored telegram
 * twice: first without a password to learn its kind and encryption, then with a password chosen
 * from the meter, OMS global, list or divider password. The decoded type picks the row view,
 * AmbRowLayout, BmtRowView, a BMP row view or the generic EmptyRowView, which also reports missing
 * or failed telegrams. A convertView is reused only when it already has the needed class.
 */
package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.zaldenex.hydrolinkmobile.R;
import com.zaldenex.hydrolinkmobile.display.AlarmDisplay;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;
import com.zaldenex.telegram.AmbTelegram;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.HydrosonisTelegram;
import com.zaldenex.telegram.TxhTelegram;
import com.zaldenex.telegram.HydrosonisUlcTelegram;
import com.zaldenex.telegram.PasswordException;
import com.zaldenex.telegram.PcbRcuTelegram;
import com.zaldenex.telegram.RknTelegram;
import com.zaldenex.telegram.RkpTelegram;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;
import com.zaldenex.telegram.TelegramException;
import com.zaldenex.telegram.TelegramFactory;
import com.zaldenex.telegram.TelegramUtils;
import com.zaldenex.telegram.Tx11Telegram;
import com.zaldenex.telegram.Tx1Telegram;
import com.zaldenex.telegram.Tx3Telegram;
import com.zaldenex.telegram.TxeTelegram;
import com.zaldenex.telegram.Type8Telegram;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador da lista de medidores com os dados dos telegramas.<br>
 * <br>
 * Utiliza o cursor agrupado por medidor; cada linha mostra o telegrama do medidor.<br>
 * Há uma senha específica para repartidores. <br>
 */
public class MeterListAdapter extends MeterGroupAdapter {

    /**
     * Read by MeterGroupAdapter.groupRows, not here: null or empty keeps every meter, otherwise a
     * meter stays only if its lower-cased "street unit city" text contains the lower-cased filter.
     * A change takes effect at the next grouping, which runs on swapCursor or on a content change.
     */
    public static String filterText = null;

    private static final String TAG = MeterListAdapter.class.toString();

    /**
     * The passwords and meterKind start null and must be set through the inherited setters before
     * rows are drawn, or no password is chosen and Txe telegrams skip the heat and water branches.
     */
    public MeterListAdapter(Context context) {
        super(context);
    }

    /**
     * Generic row used for meters with no telegram, for decode or password failures and for
     * unhandled telegram types. A convertView is reused only if it is already an EmptyRowView, and
     * the background is reset to alarm_none so a reused view does not keep an alarm colour.
     */
    private static EmptyRowView bindDataRow(Context ctx, View view, String name, String ident,
            String radioSN, String meterSNumber, String value, String timestamp) {

        final EmptyRowView emptyRow = view != null && view instanceof EmptyRowView ? (EmptyRowView) view
                : new EmptyRowView(ctx, null);

        emptyRow.setBackgroundColor(ctx.getResources().getColor(R.color.alarm_none));
        emptyRow.setDataRowText1Left(name);
        // A null value becomes an empty string, so error rows start blank before their caller
        // writes the error text.
        emptyRow.setDataRowText1Right(Strings.nullToEmpty(value));
        emptyRow.setDataRowText2(ident);
        emptyRow.setDataRowText3(radioSN);
        emptyRow.setDataRowText4(meterSNumber);
        emptyRow.setDataRowText5(timestamp);

        return emptyRow;
    }

    //
    // Separadores dos rótulos da lista
    //

    private static final com.google.common.base.Joiner spaceJoiner = com.google.common.base.Joiner.on(" ").skipNulls();
    /**
     * Joins with a space and prints "--" for null parts, e.g. join(null, "A") gives "-- A"; with
     * an empty first part, join("", "M") gives " M" and join("", null) gives " --".
     */
    private static final com.google.common.base.Joiner dashJoiner = com.google.common.base.Joiner.on(" ").useForNull("--");

    //
    // Adaptador Override
    //

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the platform two-line item without attaching it to the parent; getView below
        // creates its own row classes and does not call this.
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    /**
     * Position indexes groupedRows, not the cursor, so list position 2 is the third meter group
     * after filtering. Each branch returns a different view class.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // mDataValid is false after a null cursor swap; getCount then returns 0, so the list
        // should not ask for rows.
        if (!mDataValid) throw new IllegalStateException("this should only be called when the cursor is valid");

        Log.d("MeterListAdapt", "######################### Change Vis Val");

        final Context ctx = viewGroup.getContext();

        //
        // Obtém o último telegrama do grupo desta posição da lista
        //
        if (view != null) view.setBackgroundColor(view.getContext().getResources().getColor(R.color.alarm_none));
        // The group holds the cursor positions of one meter's telegrams in cursor order; the last
        // one is bound, e.g. positions [3, 7, 9] bind row 9.
        List<Integer> telegramPositions = groupedRows.get(position);
        int telegramForMeterIdPosition = telegramPositions.get(telegramPositions.size() - 1);
        // A false move skips the whole block and reaches the IllegalStateException after it.
        if (mCursor.moveToPosition(telegramForMeterIdPosition)) {
            //
            // Cursor posicionado na posição correta
            //
            final byte[] telegramBlob = mCursor.getBlob(mCursor.getColumnIndex("telegram_telegram_blob"));
            // emptyToNull turns "" into null so dashJoiner prints "--" for a blank name; the label
            // is surname first, e.g. (null, "A") gives "-- A".
            final String name =
                    Strings.emptyToNull(mCursor.getString(mCursor.getColumnIndex("meter_holder_name")));
            final String surname =
                    Strings.emptyToNull(mCursor.getString(mCursor.getColumnIndex("meter_holder_surname")));
            String labelHolder = dashJoiner.join(surname, name);
            final String meterIdent = mCursor.getString(mCursor.getColumnIndex("meter_ident"));
            // Each label joins a localized prefix with the column value, or with "--" when the
            // column is null.
            String labelMeterIdent = dashJoiner.join(ctx.getString(R.string.meterlist_ident), meterIdent);
            final String meterRadioSerialNumber =
                    mCursor.getString(mCursor.getColumnIndex("meter_radio_serial"));
            String labelRadioSerial =
                    dashJoiner.join(ctx.getString(R.string.meterlist_radio), meterRadioSerialNumber);
            final String meterSNumber =
                    mCursor.getString(mCursor.getColumnIndex("meter_meter_serial"));
            String labelMeterSerial = dashJoiner.join(ctx.getString(R.string.meterlist_meter), meterSNumber);
            // Per-meter password; when non-empty it takes priority over every shared password
            // below.
            String meterPassword = mCursor.getString(mCursor.getColumnIndex("meter_password"));
            // Shown as the value of a meter that has no telegram blob yet.
            final String meterMeasure1 = mCursor.getString(mCursor.getColumnIndex("meter_measure1"));
            // Every branch below assigns row, and the one exception is the Error thrown for an
            // unhandled BMP subtype.
            View row = null;
            //
            // Trata o caso sem telegrama registrado
            //
            if (telegramBlob == null) {
                // No stored telegram: the row shows meter_measure1 and an empty timestamp.
                row =
                        bindDataRow(ctx, view, labelHolder, labelMeterIdent, labelRadioSerial, labelMeterSerial,
                                meterMeasure1, "");
            } else {
                //
                // Decodifica o telegrama armazenado na base de dados, sem senha
                //
                boolean telegramError = false;
                // The first decode passes an absent password and only serves to find the
                // telegram's class and whether it is encrypted, which the password choice below
                // needs.
                Telegram decodedTelegram = null;
                try {
                    decodedTelegram = TelegramFactory.create(telegramBlob, com.google.common.base.Optional.<String>absent());
                    Log.d("Telegramma", decodedTelegram.toString());
                } catch (TelegramException x) {
                    // Marks the failure so the password step is skipped; the row shows the literal
                    // "INVALID", while the second decode uses a localized error string.
                    telegramError = true;
                    timber.log.Timber.e("Invalid telegram in db", x);
                    row =
                            bindDataRow(ctx, view, labelHolder, labelMeterIdent, labelRadioSerial, labelMeterSerial,
                                    null, "");
                    ((EmptyRowView) row).setDataRowText1Right("INVALID");
                }
                // Runs only when the password-less decode succeeded, so decodedTelegram is
                // non-null here.
                if (!telegramError) {
                    //
                    // Seleciona a senha correta
                    // senha do medidor tem prioridade sobre a senha de grupo
                    //
                    String password = null;
                    // The first match wins: a non-empty meter password, then the OMS global
                    // password only for encrypted telegrams, then the list password for BMT
                    // telegrams, then the divider password for BMP ones. With none, password stays
                    // null and the parse gets an absent Optional.
                    if (!Strings.isNullOrEmpty(meterPassword)) {
                        password = meterPassword;
                        timber.log.Timber.d("meterPassword");
                    } else if (decodedTelegram.isEncrypted() && !Strings.isNullOrEmpty(getOmsGlobalPassword())) {
                        password = getOmsGlobalPassword();
                        timber.log.Timber.d("getOmsGlobalPassword");
                    } else if (SecuredTelegram.isBmtTelegram(decodedTelegram) && !Strings.isNullOrEmpty(getListPassword())) {
                        password = getListPassword();
                        timber.log.Timber.d("getListPassword");
                    } else if (BmpTelegram.isBmp(decodedTelegram) && !Strings.isNullOrEmpty(getDividerPassword())) {
                        password = getDividerPassword();
                        timber.log.Timber.d("getDividerPassword");
                    }

                    //
                    // Continua o parse do telegrama com a senha de acesso
                    // Senhas diferentes podem ser necessárias para cada medidor
                    //
                    try {
                        // The full parse replaces the first result, so the type checks below see
                        // the password-decoded telegram.
                        decodedTelegram = TelegramFactory.parse(telegramBlob, com.google.common.base.Optional.fromNullable(password));
                    } catch (TelegramException x) {
                        // Malformed data after the password is chosen shows the localized
                        // errore_invalid text.
                        telegramError = true;
                        timber.log.Timber.e("Invalid telegram in db", x);
                        row =
                                bindDataRow(ctx, view, labelHolder, labelMeterIdent, labelRadioSerial, labelMeterSerial,
                                        null, "");
                        ((EmptyRowView) row).setDataRowText1Right(mContext.getResources().getString(
                                R.string.errore_invalid));
                    } catch (PasswordException x) {
                        // A password failure is shown as errore_badpwd rather than being logged
                        // like the format error.
                        telegramError = true;
                        row =
                                bindDataRow(ctx, view, labelHolder, labelMeterIdent, labelRadioSerial, labelMeterSerial,
                                        null, "");
                        ((EmptyRowView) row).setDataRowText1Right(mContext.getResources().getString(
                                R.string.errore_badpwd));
                    }
                    // Type dispatch runs in order; the first matching branch wins, so a telegram
                    // matching two branches takes the earlier layout.
                    if (!telegramError) {
                        //
                        // Monta a linha conforme o tipo do telegrama decodificado
                        //
                        if (decodedTelegram instanceof AmbTelegram) {
                            // A convertView is reused only if it is already an AmbRowLayout; any
                            // other view is discarded and a new row is created.
                            final AmbRowLayout ambRow =
                                    view != null && view instanceof AmbRowLayout ? (AmbRowLayout) view
                                            : new AmbRowLayout(ctx, null);
                            final AmbTelegram telegram = (AmbTelegram) decodedTelegram;
                            // Unlike the other branches, this one reads the colour with the
                            // parent's context instead of mContext.
                            ambRow.setBackgroundColor(AlarmDisplay.alarmColor(telegram, ctx));
                            ambRow.setName(labelHolder);
                            // "--" when the telegram carries no temperature; otherwise two
                            // decimals in the default locale, e.g. 21.456 gives "21.46°C".
                            String temperature = "--";
                            if (telegram.getTemperature().isPresent()) {
                                temperature =
                                        String.format("%.2f\u00b0C", telegram.getTemperature().get());
                            }
                            ambRow.setTemperature(temperature);
                            ambRow.setIdent(labelMeterIdent);
                            // The %% prints a literal percent, e.g. 48.0 gives "48.0% RH"; "--"
                            // when humidity is absent.
                            String humidity = "--";
                            if (telegram.getHumidity().isPresent()) {
                                humidity =
                                        String.format("%.1f%% RH", telegram.getHumidity().get());
                            }
                            ambRow.setHumidity(humidity);
                            ambRow.setRadioSerial(labelRadioSerial);
                            ambRow.setMeterType("AMB");

                            row = ambRow;
                        } else if (decodedTelegram instanceof HydrosonisUlcTelegram) {
                            final BmtRowView bmtRowView = view != null && view instanceof BmtRowView ? (BmtRowView) view
                                    : new BmtRowView(ctx, null);
                            bmtRowView.setBackgroundColor(AlarmDisplay.alarmColor(decodedTelegram, mContext));
                            bmtRowView.setRow0Left(labelHolder);
                            final HydrosonisUlcTelegram ulcTelegram = (HydrosonisUlcTelegram) decodedTelegram;
                            // Energy is shown with its decoded unit, while volume gets a fixed "
                            // dal" suffix; the right side of rows 2 and 3 is cleared so a reused
                            // BmtRowView keeps no old text.
                            bmtRowView.setRow0Right(ulcTelegram.getEnergy() + " " + ulcTelegram.getEnergyUnit());
                            bmtRowView.setRow1Left(labelMeterIdent);
                            bmtRowView.setRow1Right(ulcTelegram.getVolume() + " dal");
                            bmtRowView.setRow2Left(labelRadioSerial);
                            bmtRowView.setRow2Right("");
                            bmtRowView.setRow3Left(labelMeterSerial);
                            bmtRowView.setRow3Right("");
                            row = bmtRowView;
                        } else if (decodedTelegram instanceof TxhTelegram
                                || decodedTelegram instanceof HydrosonisTelegram || decodedTelegram instanceof PcbRcuTelegram
                                || (decodedTelegram instanceof TxeTelegram && meterKind == ListColumns.ListType.HEAT)) {
                            // Heat layout: TxeTelegram lands here only when the list kind is HEAT;
                            // otherwise the water or generic Txe branches below take it.
                            final BmtRowView bmtRow = view != null && view instanceof BmtRowView ? (BmtRowView) view
                                    : new BmtRowView(ctx, null);
                            // The cast relies on every type listed in the condition being a
                            // SecuredTelegram.
                            final SecuredTelegram heatTelegram = (SecuredTelegram) decodedTelegram;
                            bmtRow.setBackgroundColor(AlarmDisplay.alarmColor(decodedTelegram, mContext));
                            bmtRow.setRow0Left(labelHolder);
                            // Row 0 shows the formatted measure and row 1 the heat reading, both
                            // built by AlarmDisplay; row 3 shows the model name.
                            bmtRow.setRow0Right(AlarmDisplay.formatMeasure(heatTelegram));
                            bmtRow.setRow1Left(labelMeterIdent);
                            bmtRow.setRow1Right(AlarmDisplay.formatHeatReading(heatTelegram));
                            bmtRow.setRow2Left(labelRadioSerial);
                            bmtRow.setRow2Right("");
                            bmtRow.setRow3Left(labelMeterSerial);
                            bmtRow.setRow3Right(heatTelegram.getModelName());
                            row = bmtRow;
                        } else if (decodedTelegram instanceof Tx1Telegram
                                || decodedTelegram instanceof Tx11Telegram || decodedTelegram instanceof Tx3Telegram
                                || (decodedTelegram instanceof TxeTelegram && meterKind == ListColumns.ListType.WATER)) {
                            // Water layout for Tx1, Tx11 and Tx3 telegrams, and for TxeTelegram
                            // when the list kind is WATER.
                            final BmtRowView bmtRow = view != null && view instanceof BmtRowView ? (BmtRowView) view
                                    : new BmtRowView(ctx, null);
                            final SecuredTelegram waterTelegram = (SecuredTelegram) decodedTelegram;
                            bmtRow.setBackgroundColor(AlarmDisplay.alarmColor(waterTelegram, mContext));
                            // The meter_water column is shown as given in row 3, next to the meter
                            // serial.
                            final String columnValue = mCursor.getString(mCursor.getColumnIndex("meter_water"));
                            // Tx3 telegrams use their own formatReading overload; every other type
                            // uses the SecuredTelegram one.
                            String meterReading = decodedTelegram instanceof Tx3Telegram ?
                                    AlarmDisplay.formatReading((Tx3Telegram) waterTelegram)
                                    : AlarmDisplay.formatReading(waterTelegram);
                            bmtRow.setRow0Left(labelHolder);
                            // HTML appends "m" with a small superscript 3, e.g. "12.5" displays as
                            // 12.5 m³.
                            Spanned row0RightText =
                                    Html.fromHtml(meterReading + ("m<sup><small><small>" + "3"
                                            + "</small></small></sup>"));
                            bmtRow.setRow0Right(row0RightText);
                            bmtRow.setRow1Left(labelMeterIdent);
                            bmtRow.setRow1Right("");
                            bmtRow.setRow2Left(labelRadioSerial);
                            // dashJoiner puts a leading space before the model name, or shows "
                            // --" when it is null.
                            bmtRow.setRow2Right(dashJoiner.join("", waterTelegram.getModelName()));
                            bmtRow.setRow3Left(labelMeterSerial);
                            bmtRow.setRow3Right(dashJoiner.join("", columnValue));
                            row = bmtRow;
                        } else if (decodedTelegram instanceof TxeTelegram) {
                            // Txe telegram in a list that is neither HEAT nor WATER: the raw value
                            // is followed by the unit label looked up from the telegram's unit
                            // code.
                            final BmtRowView bmtRow = view != null && view instanceof BmtRowView ? (BmtRowView) view
                                    : new BmtRowView(ctx, null);
                            final SecuredTelegram txeTelegram = (SecuredTelegram) decodedTelegram;
                            bmtRow.setBackgroundColor(AlarmDisplay.alarmColor(txeTelegram, mContext));
                            final String columnValue = mCursor.getString(mCursor.getColumnIndex("meter_water"));
                            String meterReading =
                                    txeTelegram.getValue() + TelegramUtils.getUnitLabel(txeTelegram.getUnitCode());
                            bmtRow.setRow0Left(labelHolder);
                            bmtRow.setRow0Right(meterReading);
                            bmtRow.setRow1Left(labelMeterIdent);
                            bmtRow.setRow1Right("");
                            bmtRow.setRow2Left(labelRadioSerial);
                            bmtRow.setRow2Right(dashJoiner.join("", txeTelegram.getModelName()));
                            bmtRow.setRow3Left(labelMeterSerial);
                            bmtRow.setRow3Right(dashJoiner.join("", columnValue));
                            row = bmtRow;
                        } else if (decodedTelegram instanceof BmpTelegram) {
                            // The note is read before the loop below moves mCursor to other rows
                            // of the group, which would change the columns it returns.
                            final BmpTelegram rowTelegram = (BmpTelegram) decodedTelegram;
                            final String note = mCursor.getString(mCursor.getColumnIndex("meter_notes"));
                            // Starts with the bound telegram, then adds the meter's other
                            // telegrams so the indicators and first values reflect the whole
                            // group.
                            ArrayList<BmpTelegram> telegramsBmp = new ArrayList<BmpTelegram>(4);

                            telegramsBmp.add(rowTelegram);
                            //
                            // Decodifica os demais telegramas do grupo
                            //
                            for (int i = 0; i < telegramPositions.size() - 1; i++) {
                                if (mCursor.moveToPosition(telegramPositions.get(i))) {
                                    final BmpTelegram bmpTelegram;
                                    final byte[] extraTelegramBlob =
                                            mCursor.getBlob(mCursor.getColumnIndex("telegram_telegram_blob"));
                                    try {
                                        // Each extra telegram is decoded with the password chosen
                                        // for the bound one; a failing one is logged and left out,
                                        // and the row is still built from the rest.
                                        bmpTelegram = (BmpTelegram) TelegramFactory.parse(extraTelegramBlob, com.google.common.base.Optional.fromNullable(password));
                                        telegramsBmp.add(bmpTelegram);
                                    } catch (TelegramException | PasswordException x) {
                                        timber.log.Timber.w(x, "Problem decoding BMP telegrams");
                                    }
                                } else {
                                    throw new IllegalStateException("couldn't move cursor to position "
                                            + telegramPositions.get(i));
                                }
                            }
                            // RKP groups: all four indicators are cleared first so a recycled row
                            // does not keep indicators from another meter.
                            if (rowTelegram instanceof RkpTelegram) {
                                final BmpRowLayout bmpRow =
                                        view != null && view instanceof BmpRowLayout ? (BmpRowLayout) view
                                                : new BmpRowLayout(ctx, null);

                                bmpRow.setRKP1Shape(false);
                                bmpRow.setRKR1Shape(false);
                                bmpRow.setRKR2Shape(false);
                                bmpRow.setRKR3Shape(false);
                                for (BmpTelegram telegram : telegramsBmp) {
                                    // Each telegram's status code turns on one indicator; codes
                                    // without a case change nothing, and a code repeated across
                                    // telegrams just sets the same indicator again.
                                    int statusBitmask = BmpTelegram.getStatusMask(telegram);
                                    switch (statusBitmask) {
                                        case 19:
                                            bmpRow.setRKP1Shape(true);
                                            break;
                                        case 22:
                                            bmpRow.setRKR1Shape(true);
                                            break;
                                        case 23:
                                            bmpRow.setRKR2Shape(true);
                                            break;
                                        case 24:
                                            bmpRow.setRKR3Shape(true);
                                            break;
                                    }
                                }

                                bmpRow.setName(labelHolder);
                                bmpRow.setIdent(labelMeterIdent);
                                bmpRow.setRadioSerial(labelRadioSerial);
                                // The background comes from a summary over all of the group's
                                // telegrams, not only the bound one.
                                bmpRow.setBackgroundColor(AlarmDisplay.summaryColor(telegramsBmp, mContext));
                                // Version text comes from Double.toString, e.g. 1.2 gives "v1.2".
                                bmpRow.setVersion("v" + Double.toString(rowTelegram.getSoftwareVersion()));
                                // The first C and U values of the group are shown with " [C]" and
                                // " [U]" labels; UCn, UCn1 and UCn2 are shown without a label.
                                bmpRow.setC(BmpTelegram.firstCValue(telegramsBmp) + " [C]");
                                bmpRow.setU(BmpTelegram.firstUValue(telegramsBmp) + " [U]");
                                bmpRow.setUCn(BmpTelegram.firstUCn(telegramsBmp));
                                bmpRow.setUCn1(BmpTelegram.firstUCn1(telegramsBmp));
                                bmpRow.setUCn2(BmpTelegram.firstUCn2(telegramsBmp));
                                bmpRow.setNote(note);
                                row = bmpRow;
                            } else if (rowTelegram instanceof RknTelegram) {
                                // RKN groups use a row view with eight indicators, all cleared
                                // before the group's status codes are applied.
                                final BmpRow2View bmpRow = view != null && view instanceof BmpRow2View ? (BmpRow2View) view
                                        : new BmpRow2View(ctx, null);
                                bmpRow.setRKN1Shape(false);
                                bmpRow.setRKN2Shape(false);
                                bmpRow.setRKN3Shape(false);
                                bmpRow.setRKN4Shape(false);
                                bmpRow.setRKN5Shape(false);
                                bmpRow.setRKN6Shape(false);
                                bmpRow.setRKR2Shape(false);
                                bmpRow.setRKR3Shape(false);
                                for (BmpTelegram telegram : telegramsBmp) {
                                    int statusBitmask = BmpTelegram.getStatusMask(telegram);
                                    // Same code-to-indicator mapping idea as the RKP branch, but
                                    // here codes 17 to 24 each light a different indicator.
                                    switch (statusBitmask) {
                                        case 17:
                                            bmpRow.setRKN1Shape(true);
                                            break;
                                        case 18:
                                            bmpRow.setRKN2Shape(true);
                                            break;
                                        case 19:
                                            bmpRow.setRKN3Shape(true);
                                            break;
                                        case 20:
                                            bmpRow.setRKN4Shape(true);
                                            break;
                                        case 21:
                                            bmpRow.setRKN5Shape(true);
                                            break;
                                        case 22:
                                            bmpRow.setRKN6Shape(true);
                                            break;
                                        case 23:
                                            bmpRow.setRKR2Shape(true);
                                            break;
                                        case 24:
                                            bmpRow.setRKR3Shape(true);
                                            break;
                                    }
                                }

                                bmpRow.setName(labelHolder);
                                bmpRow.setIdent(labelMeterIdent);
                                bmpRow.setRadioSerial(labelRadioSerial);
                                bmpRow.setBackgroundColor(AlarmDisplay.summaryColor(telegramsBmp, mContext));
                                bmpRow.setVersion("v" + Double.toString(rowTelegram.getSoftwareVersion()));
                                bmpRow.setC(BmpTelegram.firstCValue(telegramsBmp) + " [C]");
                                bmpRow.setU(BmpTelegram.firstUValue(telegramsBmp) + " [U]");
                                bmpRow.setUCn(BmpTelegram.firstUCn(telegramsBmp));
                                bmpRow.setUCn1(BmpTelegram.firstUCn1(telegramsBmp));
                                bmpRow.setUCn2(BmpTelegram.firstUCn2(telegramsBmp));
                                bmpRow.setNote(note);
                                row = bmpRow;
                            } else if (rowTelegram instanceof Type8Telegram) {
                                // Type8 groups show two indicators, chosen by each telegram's
                                // variant instead of a status code.
                                final BmpRow3View bmpRow =
                                        view != null && view instanceof BmpRow3View ? (BmpRow3View) view
                                                : new BmpRow3View(ctx, null);

                                bmpRow.setP0Shape(false);
                                bmpRow.setP1Shape(false);
                                for (BmpTelegram telegram : telegramsBmp) {
                                    // Every telegram of the group is cast to Type8Telegram, based
                                    // on the bound one being of that type.
                                    Type8Telegram telegram8Instance = (Type8Telegram) telegram;

                                    switch (telegram8Instance.getVariant()) {
                                        case P0:
                                            bmpRow.setP0Shape(true);
                                            break;
                                        case P1:
                                            bmpRow.setP1Shape(true);
                                            break;
                                    }
                                }
                                // The remaining fields are filled exactly as in the RKP and RKN
                                // branches.
                                bmpRow.setName(labelHolder);
                                bmpRow.setIdent(labelMeterIdent);
                                bmpRow.setRadioSerial(labelRadioSerial);
                                bmpRow.setBackgroundColor(AlarmDisplay.summaryColor(telegramsBmp, mContext));
                                bmpRow.setVersion("v" + Double.toString(rowTelegram.getSoftwareVersion()));
                                bmpRow.setC(BmpTelegram.firstCValue(telegramsBmp) + " [C]");
                                bmpRow.setU(BmpTelegram.firstUValue(telegramsBmp) + " [U]");
                                bmpRow.setUCn(BmpTelegram.firstUCn(telegramsBmp));
                                bmpRow.setUCn1(BmpTelegram.firstUCn1(telegramsBmp));
                                bmpRow.setUCn2(BmpTelegram.firstUCn2(telegramsBmp));
                                bmpRow.setNote(note);
                                row = bmpRow;
                            } else {
                                // Any other BmpTelegram subtype raises an Error instead of falling
                                // back to a generic row.
                                throw new Error("Should not reach.");
                            }
                        } else {
                            // Decoded telegram types with no dedicated layout show only the meter
                            // labels, with an empty value.
                            row =
                                    bindDataRow(ctx, view, labelHolder, labelMeterIdent, labelRadioSerial, labelMeterSerial,
                                            null, "");
                        }
                    }
                }
            }
            // row is the reused convertView or a newly created view of the class the branch needs.
            return row;
        }
        // Nunca deve acontecer
        throw new IllegalStateException("couldn't move cursor to position " + telegramForMeterIdPosition);
    }

}
