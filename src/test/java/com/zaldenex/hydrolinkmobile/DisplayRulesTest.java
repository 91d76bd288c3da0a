/*
 * Checks, under Robolectric, how telegrams built by the Telegrams helper turn into alarm colours,
 * alarm texts and formatted readings, and how MeterListAdapter groups and filters joined meter
 * rows. Every telegram goes through TelegramFactory.parse without a password before it reaches the
 * display code.
 */
package com.zaldenex.hydrolinkmobile;

import android.content.Context;
import android.database.MatrixCursor;

import com.google.common.base.Optional;
import com.zaldenex.hydrolinkmobile.display.AlarmDisplay;
import com.zaldenex.hydrolinkmobile.meterlist.MeterListAdapter;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;
import com.zaldenex.telegram.TelegramFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** AlarmDisplay's colours, alarm texts and formatting, and MeterGroupAdapter's grouping. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Telegram parse(byte[] bytes) throws Exception {
        return TelegramFactory.parse(bytes, Optional.<String>absent());
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    /** A BMT telegram whose VIF is byte 16 and whose reading is bytes 17 to 20, as TX-1, TXE and TXH send. */
    private static byte[] plain(int model, int deviceType, int status, int vif, long reading, int length) {
        // Payload index 0 lands on byte 15, so index 1 is the VIF at byte 16 and indexes 2 to 5
        // take the four BCD reading bytes; a length of 22 gives a 7-entry payload.
        int[] payload = new int[length - 15];
        payload[1] = vif;
        System.arraycopy(Telegrams.bcd(reading), 0, payload, 2, 4);
        return Telegrams.build(Telegrams.BMT, 12345678, model, deviceType, 0, 0, status, 0, payload);
    }

    @Test
    public void firstSetAlarmWinsPerFamily() throws Exception {
        // TX3: module removed is declared before battery
        assertEquals(color(R.color.alarm_module_removed), AlarmDisplay.alarmColor(parse(Telegrams.tx3(1, 0x0C, 1)), context));
        // For the same family, status 0x01 alone, 0 and 0x80 give leakage, ok and qmax flux in
        // turn.
        assertEquals(color(R.color.alarm_leakage), AlarmDisplay.alarmColor(parse(Telegrams.tx3(1, 0x01, 1)), context));
        assertEquals(color(R.color.alarm_ok), AlarmDisplay.alarmColor(parse(Telegrams.tx3(1, 0, 1)), context));
        assertEquals(color(R.color.alarm_qmax_flux), AlarmDisplay.alarmColor(parse(Telegrams.tx3(1, 0x80, 1)), context));
        // HYDRODIGIT reads the status flags: overflow comes before battery and shows as generic
        byte[] hydrodigit = Telegrams.tx3(1, 0x24, 1);
        // Byte 8 is overwritten so the same frame reads as a HYDRODIGIT, whose status 0x24 sets
        // bits 2 and 5.
        hydrodigit[8] = 0x17;
        assertEquals(color(R.color.alarm_generic), AlarmDisplay.alarmColor(parse(hydrodigit), context));
        // TX-1: magnetic fraud before battery
        assertEquals(color(R.color.alarm_magnetic_fraud), AlarmDisplay.alarmColor(parse(plain(0x01, 7, 0x24, 0x13, 1, 22)), context));
        // PCB-RCU: heat meter error before module removed
        assertEquals(color(R.color.alarm_generic), AlarmDisplay.alarmColor(parse(Telegrams.pcbRcu(1, 0x18, 1)), context));
        // AMB ranks its status bits, ULC colours any status
        assertEquals(color(R.color.alarm_module_removed), AlarmDisplay.alarmColor(parse(Telegrams.amb(1, 0x0C, 0, 0)), context));
        // AMB status 0x02 on its own maps to the generic colour, and 0 maps to ok.
        assertEquals(color(R.color.alarm_generic), AlarmDisplay.alarmColor(parse(Telegrams.amb(1, 0x02, 0, 0)), context));
        assertEquals(color(R.color.alarm_ok), AlarmDisplay.alarmColor(parse(Telegrams.amb(1, 0, 0, 0)), context));
        // A LUG frame with status 0x10 and a 30-entry zero payload; 0x10 is just a nonzero status
        // for the ULC rule.
        byte[] ulc = Telegrams.build(Telegrams.LUG, 1, 1, 4, 0, 0, 0x10, 0x2000, new int[30]);
        assertEquals(color(R.color.alarm_generic), AlarmDisplay.alarmColor(parse(ulc), context));
        // an allocator list is coloured by its first access number
        BmpTelegram rkn = (BmpTelegram) parse(Telegrams.rkn(1, 0x11, 0, 0));
        BmpTelegram quiet = (BmpTelegram) parse(Telegrams.rkn(1, 0x18));
        // Only the second telegram differs between the two calls, its third argument going from 0
        // to 3, and that alone turns the summary from ok to magnetic fraud.
        assertEquals(color(R.color.alarm_ok), AlarmDisplay.summaryColor(Arrays.asList(quiet, rkn), context));
        assertEquals(color(R.color.alarm_magnetic_fraud), AlarmDisplay.summaryColor(Arrays.asList(quiet,
                (BmpTelegram) parse(Telegrams.rkn(1, 0x11, 3, 0))), context));
    }

    @Test
    public void alarmTextListsEverySetAlarm() throws Exception {
        // The two families label the line with different padding. AMB yields an empty text even
        // with status 0x0C, which still colours it module removed above.
        assertEquals("Alarms:  Module removed, Battery", AlarmDisplay.alarmText(parse(Telegrams.tx3(1, 0x0C, 1)), context));
        assertEquals("Alarms     :  Magnetic fraud, Battery", AlarmDisplay.alarmText(parse(plain(0x01, 7, 0x24, 0x13, 1, 22)), context));
        assertEquals("", AlarmDisplay.alarmText(parse(Telegrams.tx3(1, 0, 1)), context));
        assertEquals("", AlarmDisplay.alarmText(parse(Telegrams.amb(1, 0x0C, 0, 0)), context));
    }

    @Test
    public void readingsAreFormattedByUnitAndMeterType() throws Exception {
        // A reading of 12345 prints as 12.345, with three decimals.
        assertEquals("12.345", AlarmDisplay.formatReading((SecuredTelegram) parse(Telegrams.tx3(1, 0, 12345))));
        assertEquals("1.0", AlarmDisplay.formatReading((SecuredTelegram) parse(plain(0x01, 6, 0, 0x14, 100, 22))));
        assertEquals("--", AlarmDisplay.formatReading((SecuredTelegram) parse(plain(0x01, 4, 0, 0x13, 100, 22))));
        assertEquals("--", AlarmDisplay.formatReading((SecuredTelegram) parse(plain(0x01, 7, 0, 0x06, 100, 22))));
        // TXE scales its energy, PCB-RCU formats its heat energy, other heat meters show "--"
        assertEquals("120.0Kwh", AlarmDisplay.formatMeasure((SecuredTelegram) parse(plain(0x03, 4, 0, 0x07, 12, 22))));
        assertEquals("--", AlarmDisplay.formatMeasure((SecuredTelegram) parse(plain(0x03, 4, 0, 0x7F, 12, 22))));
        assertEquals("120.0MJ", AlarmDisplay.formatMeasure((SecuredTelegram) parse(plain(0x03, 4, 0, 0x0F, 12, 22))));
        assertEquals("1234.0Kwh", AlarmDisplay.formatMeasure((SecuredTelegram) parse(Telegrams.pcbRcu(1, 0, 1234))));
        assertEquals("--", AlarmDisplay.formatMeasure((SecuredTelegram) parse(plain(0x07, 0x0D, 0, 0x06, 12, 36))));
        // only a TXH heat meter has a cooling reading
        byte[] txh = plain(0x07, 4, 0, 0x06, 12, 36);
        // TxhTelegram.getCoolingEnergy reads the four bytes at 31 to 34 reversed, so 0x34 0x12 0 0
        // becomes the digits 00001234 and prints as 1234.0Kwh; a length of 36 leaves room for
        // them.
        System.arraycopy(new byte[]{0x34, 0x12, 0, 0}, 0, txh, 31, 4);
        assertEquals("1234.0Kwh", AlarmDisplay.formatHeatReading((SecuredTelegram) parse(txh)));
        assertEquals("12.0Kwh", AlarmDisplay.formatMeasure((SecuredTelegram) parse(plain(0x07, 4, 0, 0x06, 12, 36))));
        assertEquals("--", AlarmDisplay.formatHeatReading((SecuredTelegram) parse(Telegrams.pcbRcu(1, 0, 1234))));
    }

    /**
     * filterText is static and shared, so it is reset after each test to keep a filter from
     * leaking into the next.
     */
    @After
    public void clearFilter() {
        MeterListAdapter.filterText = "";
    }

    @Test
    public void metersAreGroupedWithTheirNewestTelegramAndFilteredByAddress() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "meter__id", "telegram_date", "telegram_telegram_blob",
                "meter_street", "meter_city", "meter_unit"});
        // Meter 7 appears twice, and its newest telegram, date 300, has a null blob; meter 5 has
        // no telegram date at all.
        rows.addRow(new Object[]{1, 7, 100, new byte[]{1}, "Via Roma", "Pavia", null});
        rows.addRow(new Object[]{2, 3, 200, new byte[]{1}, null, "Milano", "2B"});
        rows.addRow(new Object[]{3, 7, 300, null, "Via Roma", "Pavia", null});
        rows.addRow(new Object[]{4, 5, null, null, "Corso Po", "Roma", null});
        MeterListAdapter adapter = new MeterListAdapter(context);

        adapter.swapCursor(rows);
        // Four rows collapse to three meters, listed by meter id as 3, 5, 7 rather than in cursor
        // order.
        assertEquals(3, adapter.getCount());
        assertEquals(Arrays.asList(3L, 5L, 7L), Arrays.asList(adapter.getItemId(0), adapter.getItemId(1), adapter.getItemId(2)));
        // meter 7's newest telegram has no data, so only meter 3 counts as read
        assertEquals(Integer.valueOf(1), adapter.getTelegramCount());

        // Matching ignores case and looks at street and city: ROMA hits meter 7's Via Roma and
        // meter 5's city Roma. The filter applies when a cursor is swapped in, so the same cursor
        // is swapped again.
        MeterListAdapter.filterText = "ROMA";
        adapter.swapCursor(rows);
        assertEquals(2, adapter.getCount());
        // Both words match meter 3, 2b its unit 2B and mil its city Milano, and no other meter
        // matches.
        MeterListAdapter.filterText = "2b mil";
        adapter.swapCursor(rows);
        assertEquals(1, adapter.getCount());
    }
}
