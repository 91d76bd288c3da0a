package com.zaldenex.hydrolinkmobile.meterlist;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.collect.ListMultimap;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Um adaptador que agrupa a lista de telegramas pela chave externa meter__id.<br>
 * <br>
 * Cada grupo é mantido em um {@linkplain ArrayList}{@code <}{@link Integer}{@code >} com as posições do cursor.<br>
 */
public abstract class MeterGroupAdapter extends android.support.v4.widget.CursorAdapter {
    /**
     * Used only as a log tag.
     */
    private static final String TAG = MeterGroupAdapter.class.toString();
    Cursor groupCursor;
    protected String dividerPassword;
    /**
     * One entry per meter that passed the filter. Each entry holds that meter's cursor positions
     * in cursor order, and entries follow ascending meter__id.
     */
    protected ArrayList<List<Integer>> groupedRows;
    protected LayoutInflater inflater;
    private String listPassword;
    ListMultimap<Integer, Integer> positionsByMeterId;
    private String omsGlobalPassword;

    /**
     * Counts grouped meters whose newest telegram has a non-null blob. Reset at every grouping.
     */
    private Integer telegramCount = 0;
    Context context;

    public MeterGroupAdapter(Context context) {
        // Starts without a cursor; groups are first built when swapCursor receives one.
        super(context, null, 0);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Subclasses build rows in getView from grouped positions, so per-row binding is never
        // used here; calling it fails loudly.
        throw new IllegalAccessError("Unused method");
    }

    //
    // Properties
    //

    protected ListColumns.ListType meterKind;

    /***
     * @param meterKind o tipo de medidor
     */
    public void setMeterKind(ListColumns.ListType meterKind) {
        this.meterKind = meterKind;
    }

    /***
     * @param listPassword a senha de grupo para a lista atual
     */
    public void setListPassword(String listPassword) {
        this.listPassword = listPassword;
    }

    /**
     * Agrupa as linhas antes da troca do cursor.
     * 
     * @param cursor o novo cursor
     * @return o cursor anterior, como no comportamento padrão
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Grouping must come before super.swapCursor, because super notifies the list, which reads
        // groupedRows through getCount and getView. A null cursor keeps the old groups, but
        // getCount then returns 0.
        if (cursor != null) groupRows(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // Regroup only a cursor that was requeried in place and is still open; a closed cursor
        // cannot be read.
        if (mAutoRequery && mCursor != null && !mCursor.isClosed()) groupRows(mCursor);
    }

    /**
     * @param dividerPassword a senha dos telegramas de repartidores
     */
    public void setDividerPassword(String dividerPassword) {
        this.dividerPassword = dividerPassword;
    }

    /**
     * @return senha de grupo para a lista atual
     */
    public String getListPassword() {
        return listPassword;
    }

    /**
     * @param omsGlobalPassword a senha oms global
     */
    public void setOmsGlobalPassword(String omsGlobalPassword) {
        this.omsGlobalPassword = omsGlobalPassword;
    }

    /**
     * @return a senha de repartidores
     */
    public String getDividerPassword() {
        return dividerPassword;
    }

    /**
     * Agrupa telegramas de um mesmo medidor selecionando o telegrama mais recente por sequencial do medidor
     * 
     * @param cursor a lista de telegramas a ser agrupada por medidor
     */
    public void groupRows(Cursor cursor) {
        // Rebuilds all state from scratch. An empty cursor leaves groupedRows empty and
        // telegramCount at 0.
        this.groupCursor = cursor;
        positionsByMeterId = com.google.common.collect.ArrayListMultimap.create();
        groupedRows = new ArrayList<List<Integer>>(positionsByMeterId.size());
        telegramCount = 0;
        if (cursor.moveToFirst()) {
            do {
                Integer meterId = cursor.getInt(cursor.getColumnIndexOrThrow("meter__id"));
                // Positions are appended while scanning forward, so each meter's list is in
                // ascending cursor order.
                positionsByMeterId.put(meterId, cursor.getPosition());
            } while (cursor.moveToNext());

            //
            // Retira do cursor as posicoes dos telegramas mais recentes para cada medidor
            //
            final ArrayList<Integer> meterIds = new ArrayList<Integer>();
            meterIds.addAll(positionsByMeterId.keySet());
            // Sorting fixes the list order independent of the query order: meter ids 7, 3, 5 give
            // rows 3, 5, 7.
            Collections.sort(meterIds);
            for (Integer meterId : meterIds) {
                List<Integer> telegramPositions = positionsByMeterId.get(meterId);
                // Defaults to the last position. A later date replaces it only when strictly
                // greater, so ties keep the earlier row: dates 100, 200, 200 pick the second
                // position.
                int telegramForMeterIdPosition = telegramPositions.get(telegramPositions.size() - 1);
                long telegramMaxDate = 0;
                for (int i = 0; i < telegramPositions.size(); i++) {
                    if (cursor.moveToPosition(telegramPositions.get(i))) {
                        long currentDate = cursor.getLong(cursor.getColumnIndex("telegram_date"));
                        if (currentDate > telegramMaxDate) {
                            telegramForMeterIdPosition = telegramPositions.get(i);
                            telegramMaxDate = currentDate;
                        }
                    } else {
                        throw new IllegalStateException("couldn't move cursor to position ");
                    }
                }
                // The chosen row supplies the blob check and the address used by the filter.
                cursor.moveToPosition(telegramForMeterIdPosition);
                final boolean read = cursor.getBlob(cursor.getColumnIndexOrThrow("telegram_telegram_blob")) != null;

                // Controlla se inserire la riga nella lista o no filtrando i risultati con il testo
                // del filtro
                final String filter = MeterListAdapter.filterText;
                final String meterStreet = cursor.getString(cursor.getColumnIndex("meter_street"));
                final String meterCity = cursor.getString(cursor.getColumnIndex("meter_city"));
                final String meterUnit = cursor.getString(cursor.getColumnIndex("meter_unit"));
                // Lowercased "street unit city". A missing part is skipped, but the separator
                // before unit and city is still added: street null, unit "2B", city "Roma" gives "
                // 2b roma".
                String meterAddress = "";
                if (meterStreet != null) meterAddress = meterAddress + meterStreet.toLowerCase();
                if (meterUnit != null) meterAddress = meterAddress + " " + meterUnit.toLowerCase();
                if (meterCity != null) meterAddress = meterAddress + " " + meterCity.toLowerCase();
                final int isFiltered = filter != null && meterAddress.contains(filter.toLowerCase()) ? 1 : 0;
                // A null or empty filter keeps every meter; otherwise the address must contain the
                // filter, ignoring case.
                if (filter == null || filter.isEmpty() || isFiltered == 1) {
                    groupedRows.add(telegramPositions);
                    if (read) telegramCount++;
                }
            }
        }
    }

    /**
     * 
     * @return oms global password
     */
    public String getOmsGlobalPassword() {
        return omsGlobalPassword;
    }

    public Integer getTelegramCount() {
        return telegramCount;
    }

    @Override
    public int getCount() {
        // Counts meter groups, not cursor rows.
        if (mDataValid && mCursor != null) return groupedRows.size();
        else return 0;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the meter__id of the group's first telegram, or 0 without a valid cursor.
        long rowId = 0;
        if (mDataValid && mCursor != null) {
            if (mCursor.moveToPosition(position)) {
                List<Integer> meterPositions = groupedRows.get(position);
                mCursor.moveToPosition(meterPositions.get(0));
                rowId = mCursor.getLong(mCursor.getColumnIndexOrThrow("meter__id"));
            }
        }
        return rowId;
    }

}
