/*
 * Turns decoded meter telegrams into what the screen shows: a color and an alarm line for the
 * alarm state, and formatted volume or energy strings for readings. The public alarmColor and
 * alarmText take a generic Telegram and use instanceof to hand it to a private overload for each
 * telegram family. Each overload walks that family's alarm or status enum in declaration order.
 * The color overloads stop at the first flag that is set, so one color stands for the earliest
 * declared alarm, while the text overloads collect every flag that is set. No state is kept
 * between calls: every method is static and reads colors and strings from the given Context's
 * resources each time.
 */
package com.zaldenex.hydrolinkmobile.display;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.zaldenex.telegram.AmbTelegram;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.HydrosonisTelegram;
import com.zaldenex.telegram.TxhTelegram;
import com.zaldenex.telegram.HydrosonisUlcTelegram;
import com.zaldenex.telegram.PcbRcuTelegram;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;
import com.zaldenex.telegram.Tx11Telegram;
import com.zaldenex.telegram.Tx1Telegram;
import com.zaldenex.telegram.Tx3Telegram;
import com.zaldenex.telegram.TxeTelegram;
import com.zaldenex.telegram.TelegramUtils;
import com.zaldenex.hydrolinkmobile.R;

import java.util.List;

/**
 * Holds only static helpers and no fields, so each result depends only on the telegram and Context
 * passed in.
 */
public class AlarmDisplay {

    /**
     * Returns a resolved color int, not a resource id, so callers can apply it to a view directly.
     * A telegram of none of the listed families gets alarm_ok, unless the AmbTelegram or
     * HydrosonisUlcTelegram checks below find a nonzero status.
     */
    public static int alarmColor(Telegram t, Context con) {
        int color;
        // The instanceof tests run top to bottom and the first match wins. TxhTelegram is
        // tested before HydrosonisTelegram, so if one extends the other, swapping the order would
        // send telegrams to the wrong overload.
        if (t instanceof Tx1Telegram) {
            color = alarmColor((Tx1Telegram) t, con);
        } else if (t instanceof Tx11Telegram) {
            color = alarmColor((Tx11Telegram) t, con);
        } else if (t instanceof Tx3Telegram) {
            color = alarmColor((Tx3Telegram) t, con);
        } else if (t instanceof TxeTelegram) {
            color = alarmColor((TxeTelegram) t, con);
        } else if (t instanceof TxhTelegram) {
            color = alarmColor((TxhTelegram) t, con);
        } else if (t instanceof HydrosonisTelegram) {
            color = alarmColor((HydrosonisTelegram) t, con);
        } else if (t instanceof PcbRcuTelegram) {
            color = alarmColor((PcbRcuTelegram) t, con);
        } else {
            // AmbTelegram has no alarm enum, so its status is tested bit by bit, higher bit first.
            // A status of 0x0C has bit 0x08 set and returns the module-removed color even though
            // bit 0x04 is also set. Any other nonzero status, such as 0x01, returns the generic
            // color.
            if (t instanceof AmbTelegram) {
                int status = ((AmbTelegram) t).getStatus();
                if ((status & 0x08) != 0) {
                    // These branches return at once and skip the shared return at the end of the
                    // method.
                    return con.getResources().getColor(R.color.alarm_module_removed);
                } else if ((status & 0x04) != 0) {
                    return con.getResources().getColor(R.color.alarm_battery);
                } else if (status != 0) {
                    return con.getResources().getColor(R.color.alarm_generic);
                }
            }
            // An AmbTelegram reaches this point only when its status is 0, and it then ends as
            // alarm_ok. A HydrosonisUlcTelegram gets the generic color for any nonzero status,
            // with no split by bit.
            if (t instanceof HydrosonisUlcTelegram &&
                    ((HydrosonisUlcTelegram) t).getStatus() != 0) {
                color = con.getResources().getColor(R.color.alarm_generic);
            } else {
                color = con.getResources().getColor(R.color.alarm_ok);
            }
        }
        return color;
    }

    /**
     * Scans the HydrosonisAlarm constants and keeps the first one that hasAlarm reports. When
     * several are set, only the earliest declared one decides the color. HEATMETERERROR maps to
     * the generic color. A set constant not named in the switch gives alarm_ok, and so does a
     * telegram with no alarm at all.
     */
    private static int alarmColor(HydrosonisTelegram telegram, Context con) {
        int color;
        // Stays null when no constant is set. The switch below is guarded by a null check because
        // switching on a null enum throws NullPointerException.
        HydrosonisTelegram.HydrosonisAlarm ha = null;
        // values() lists the constants in declaration order, and that order is what sets the color
        // precedence.
        for (HydrosonisTelegram.HydrosonisAlarm ta : HydrosonisTelegram.HydrosonisAlarm.values()) {
            if (telegram.hasAlarm(ta)) {
                ha = ta;
                break;
            }
        }
        if (ha != null) {
            switch (ha) {
                case MODULE_REMOVED:
                    color = con.getResources().getColor(R.color.alarm_module_removed);
                    break;
                case BATTERY_LIFE:
                    color = con.getResources().getColor(R.color.alarm_battery);
                    break;
                case HEATMETERERROR:
                    color = con.getResources().getColor(R.color.alarm_generic);
                    break;
                default:
                    color = con.getResources().getColor(R.color.alarm_ok);
            }
        } else {
            color = con.getResources().getColor(R.color.alarm_ok);
        }
        return color;
    }

    /**
     * Uses the same first-match scan as the Hydrosonis overload, but over PcbRcuAlarm.
     * MODULE_REMOVED, BATTERY_LIFE and HEATMETERERROR map to the same colors in a separate copy of
     * the switch, so a change to one copy does not carry over to the other.
     */
    private static int alarmColor(PcbRcuTelegram telegram, Context con) {
        int color;
        PcbRcuTelegram.PcbRcuAlarm ha = null;
        for (PcbRcuTelegram.PcbRcuAlarm ta : PcbRcuTelegram.PcbRcuAlarm.values()) {
            if (telegram.hasAlarm(ta)) {
                ha = ta;
                break;
            }
        }
        if (ha != null) {
            switch (ha) {
                case MODULE_REMOVED:
                    color = con.getResources().getColor(R.color.alarm_module_removed);
                    break;
                case BATTERY_LIFE:
                    color = con.getResources().getColor(R.color.alarm_battery);
                    break;
                case HEATMETERERROR:
                    color = con.getResources().getColor(R.color.alarm_generic);
                    break;
                default:
                    color = con.getResources().getColor(R.color.alarm_ok);
            }
        } else {
            color = con.getResources().getColor(R.color.alarm_ok);
        }
        return color;
    }

    /**
     * Picks the color of the earliest declared Tx1Alarm that is set. Six constants have their own
     * color. A constant added to Tx1Alarm needs its own case here: the scan stops at it whenever
     * it is set, and the default branch then gives alarm_ok.
     */
    private static int alarmColor(Tx1Telegram telegram, Context con) {
        int color;
        Tx1Telegram.Tx1Alarm ha = null;
        for (Tx1Telegram.Tx1Alarm ta : Tx1Telegram.Tx1Alarm.values()) {
            if (telegram.hasAlarm(ta)) {
                ha = ta;
                break;
            }
        }
        if (ha != null) {
            switch (ha) {
                case MAGNETICAL_FRAUD:
                    color = con.getResources().getColor(R.color.alarm_magnetic_fraud);
                    break;
                case QMAX_FLUX:
                    color = con.getResources().getColor(R.color.alarm_qmax_flux);
                    break;
                case MODULE_REMOVED:
                    color = con.getResources().getColor(R.color.alarm_module_removed);
                    break;
                case BATTERY_LIFE:
                    color = con.getResources().getColor(R.color.alarm_battery);
                    break;
                case OPTICAL_FRAUD:
                    color = con.getResources().getColor(R.color.alarm_optical_fraud);
                    break;
                case INVERSE_FLUX:
                    color = con.getResources().getColor(R.color.alarm_inverse_flux);
                    break;
                default:
                    color = con.getResources().getColor(R.color.alarm_ok);
            }
        } else {
            color = con.getResources().getColor(R.color.alarm_ok);
        }
        return color;
    }

    /**
     * Same scan as the Tx1 overload, over Tx11Alarm, with LEAKAGE as a seventh mapped constant.
     */
    private static int alarmColor(Tx11Telegram telegram, Context con) {
        int color;
        Tx11Telegram.Tx11Alarm ha = null;
        for (Tx11Telegram.Tx11Alarm ta : Tx11Telegram.Tx11Alarm.values()) {
            if (telegram.hasAlarm(ta)) {
                ha = ta;
                break;
            }
        }
        if (ha != null) {
            switch (ha) {
                case MAGNETICAL_FRAUD:
                    color = con.getResources().getColor(R.color.alarm_magnetic_fraud);
                    break;
                case QMAX_FLUX:
                    color = con.getResources().getColor(R.color.alarm_qmax_flux);
                    break;
                case MODULE_REMOVED:
                    color = con.getResources().getColor(R.color.alarm_module_removed);
                    break;
                case BATTERY_LIFE:
                    color = con.getResources().getColor(R.color.alarm_battery);
                    break;
                case OPTICAL_FRAUD:
                    color = con.getResources().getColor(R.color.alarm_optical_fraud);
                    break;
                case INVERSE_FLUX:
                    color = con.getResources().getColor(R.color.alarm_inverse_flux);
                    break;
                case LEAKAGE:
                    color = con.getResources().getColor(R.color.alarm_leakage);
                    break;
                default:
                    color = con.getResources().getColor(R.color.alarm_ok);
            }
        } else {
            color = con.getResources().getColor(R.color.alarm_ok);
        }
        return color;
    }

    /**
     * A Tx3 telegram carries two flag sets. When isHydrodigit is false, the Tx3Alarm constants are
     * read through hasAlarm. Otherwise the Tx3Status constants are read through hasStatus. Only
     * one set is consulted for a given telegram.
     */
    private static int alarmColor(Tx3Telegram telegram, Context con) {
        int color;
        if (!telegram.isHydrodigit()) {
            Tx3Telegram.Tx3Alarm ha = null;
            for (Tx3Telegram.Tx3Alarm ta : Tx3Telegram.Tx3Alarm.values()) {
                if (telegram.hasAlarm(ta)) {
                    ha = ta;
                    break;
                }
            }
            if (ha != null) {
                switch (ha) {
                    case MAGNETICAL_FRAUD:
                        color = con.getResources().getColor(R.color.alarm_magnetic_fraud);
                        break;
                    case QMAX_FLUX:
                        color = con.getResources().getColor(R.color.alarm_qmax_flux);
                        break;
                    case MODULE_REMOVED:
                        color = con.getResources().getColor(R.color.alarm_module_removed);
                        break;
                    case BATTERY_LIFE:
                        color = con.getResources().getColor(R.color.alarm_battery);
                        break;
                    case OPTICAL_FRAUD:
                        color = con.getResources().getColor(R.color.alarm_optical_fraud);
                        break;
                    case INVERSE_FLUX:
                        color = con.getResources().getColor(R.color.alarm_inverse_flux);
                        break;
                    case LEAKAGE:
                        color = con.getResources().getColor(R.color.alarm_leakage);
                        break;
                    default:
                        color = con.getResources().getColor(R.color.alarm_ok);
                }
            } else {
                color = con.getResources().getColor(R.color.alarm_ok);
            }
        } else {
            // In the status branch, REVERSE_INST, OVERFLOW and BURST all share the generic color.
            // alarmText gives each of them its own string, so they are told apart only in the
            // text.
            Tx3Telegram.Tx3Status hs = null;
            for (Tx3Telegram.Tx3Status ts : Tx3Telegram.Tx3Status.values()) {
                if (telegram.hasStatus(ts)) {
                    hs = ts;
                    break;
                }
            }
            // As in the alarm branch, the null check keeps the switch from running on a null enum
            // when no status is set.
            if (hs != null) {
                switch (hs) {
                    case REVERSE_INST:
                        color = con.getResources().getColor(R.color.alarm_generic);
                        break;
                    case OVERFLOW:
                        color = con.getResources().getColor(R.color.alarm_generic);
                        break;
                    case BURST:
                        color = con.getResources().getColor(R.color.alarm_generic);
                        break;
                    case BATTERY_LIFE:
                        color = con.getResources().getColor(R.color.alarm_battery);
                        break;
                    case INVERSE_FLUX:
                        color = con.getResources().getColor(R.color.alarm_inverse_flux);
                        break;
                    case LEAKAGE:
                        color = con.getResources().getColor(R.color.alarm_leakage);
                        break;
                    default:
                        color = con.getResources().getColor(R.color.alarm_ok);
                }
            } else {
                color = con.getResources().getColor(R.color.alarm_ok);
            }
        }
        return color;
    }

    /**
     * The switch names four constants. Any other TxeAlarm that is set ends the scan and gives
     * alarm_ok.
     */
    private static int alarmColor(TxeTelegram telegram, Context con) {
        int color;
        TxeTelegram.TxeAlarm ha = null;
        for (TxeTelegram.TxeAlarm ta : TxeTelegram.TxeAlarm.values()) {
            if (telegram.hasAlarm(ta)) {
                ha = ta;
                break;
            }
        }
        if (ha != null) {
            switch (ha) {
                case MAGNETICAL_FRAUD:
                    color = con.getResources().getColor(R.color.alarm_magnetic_fraud);
                    break;
                case QMAX_FLUX:
                    color = con.getResources().getColor(R.color.alarm_qmax_flux);
                    break;
                case BATTERY_LIFE:
                    color = con.getResources().getColor(R.color.alarm_battery);
                    break;
                case LEAKAGE:
                    color = con.getResources().getColor(R.color.alarm_leakage);
                    break;
                default:
                    color = con.getResources().getColor(R.color.alarm_ok);
            }
        } else {
            color = con.getResources().getColor(R.color.alarm_ok);
        }
        return color;
    }

    /**
     * TxhTelegram reports alarms through isFlagSet rather than hasAlarm. Precedence
     * follows the declaration order of TxhTelegram.Alarm.
     */
    private static int alarmColor(TxhTelegram telegram, Context con) {
        // MS_ERROR is the only case in this file that maps to alarm_status2; alarmText shows it
        // with the alarm_status2_present string.
        int color;
        TxhTelegram.Alarm ha = null;
        for (TxhTelegram.Alarm ta : TxhTelegram.Alarm.values()) {
            if (telegram.isFlagSet(ta)) {
                ha = ta;
                break;
            }
        }
        if (ha != null) {
            switch (ha) {
                case BATTERY_LIFE:
                    color = con.getResources().getColor(R.color.alarm_battery);
                    break;
                case MODULE_REMOVED:
                    color = con.getResources().getColor(R.color.alarm_module_removed);
                    break;
                case GENERIC_ERROR:
                    color = con.getResources().getColor(R.color.alarm_generic);
                    break;
                case MS_ERROR:
                    color = con.getResources().getColor(R.color.alarm_status2);
                    break;
                default:
                    color = con.getResources().getColor(R.color.alarm_ok);
            }
        } else {
            color = con.getResources().getColor(R.color.alarm_ok);
        }
        return color;
    }

    /**
     * Reduces a whole list of BmpTelegram entries to one color. The color is the magnetic-fraud
     * color when firstAccessNumber gives a nonzero value, and alarm_ok otherwise. No alarm flags
     * are read.
     */
    public static int summaryColor(List<BmpTelegram> summary, Context con) {
        int color;
        Integer accNbr = BmpTelegram.firstAccessNumber(summary);
        // Only whether the value is zero matters here, not its size: 1 and 500 give the same
        // color.
        if (accNbr != 0) {
            color = con.getResources().getColor(R.color.alarm_magnetic_fraud);
        } else {
            color = con.getResources().getColor(R.color.alarm_ok);
        }
        return color;
    }

    /**
     * Formats a volume reading only for water and hot-water meters. getMeterType gives an
     * Optional, and orNull turns an absent type into null, which matches neither constant and
     * leads to "--". The unit code is resolved to a Unit first, and scaleVolume then formats the
     * raw value in that unit.
     */
    public static String formatReading(SecuredTelegram t) {
        String value;
        if (t.getMeterType().orNull() == Telegram.MeterType.WATER_METER
                || t.getMeterType().orNull() == Telegram.MeterType.HOT_WATER_METER) {
            Optional<TelegramUtils.Unit> volumeUnit = TelegramUtils.unitFromCode(t.getUnitCode());
            // When isPresent() is false for the unit code, the reading shows "--" instead of a scaled
            // value.
            if (volumeUnit.isPresent()) {
                value = TelegramUtils.scaleVolume(t.getValue(), volumeUnit.get());
            } else {
                value = "--";
            }
        } else {
            value = "--";
        }
        return value;
    }

    /**
     * Same rules as the SecuredTelegram overload. Java chooses between the two overloads from the
     * static type of the argument at the call site, not from its runtime type.
     */
    public static String formatReading(Tx3Telegram t) {
        String value;
        if (t.getMeterType().orNull() == Telegram.MeterType.WATER_METER
                || t.getMeterType().orNull() == Telegram.MeterType.HOT_WATER_METER) {
            Optional<TelegramUtils.Unit> volumeUnit = TelegramUtils.unitFromCode(t.getUnitCode());
            if (volumeUnit.isPresent()) {
                value = TelegramUtils.scaleVolume(t.getValue(), volumeUnit.get());
            } else {
                value = "--";
            }
        } else {
            value = "--";
        }
        return value;
    }

    /**
     * Tests the families in the same order as alarmColor, so color and text agree on which family
     * a telegram belongs to. Unlike alarmColor, AmbTelegram, HydrosonisUlcTelegram and every other
     * unlisted telegram get an empty string rather than a text based on status.
     */
    public static String alarmText(Telegram t, Context con) {
        String alarms;
        if (t instanceof Tx1Telegram) {
            alarms = alarmText((Tx1Telegram) t, con);
        } else if (t instanceof Tx11Telegram) {
            alarms = alarmText((Tx11Telegram) t, con);
        } else if (t instanceof Tx3Telegram) {
            alarms = alarmText((Tx3Telegram) t, con);
        } else if (t instanceof TxeTelegram) {
            alarms = alarmText((TxeTelegram) t, con);
        } else if (t instanceof TxhTelegram) {
            alarms = alarmText((TxhTelegram) t, con);
        } else if (t instanceof HydrosonisTelegram) {
            alarms = alarmText((HydrosonisTelegram) t, con);
        } else if (t instanceof PcbRcuTelegram) {
            alarms = alarmText((PcbRcuTelegram) t, con);
        } else {
            alarms = "";
        }
        return alarms;
    }

    /**
     * Formats an energy value and chooses its source and formatter by runtime type before it looks
     * at the meter type. TxeTelegram formats the general value with formatEnergyScaled. PcbRcu and
     * Hydrosonis telegrams format their dedicated heat energy value and unit with formatEnergy.
     * Any other telegram is formatted only when its header says HEAT_METER.
     */
    public static String formatMeasure(SecuredTelegram t) {
        String value;
        // Because the instanceof tests come first, a Txe, PcbRcu or Hydrosonis telegram never
        // reaches the meter-type test, whatever type its header reports.
        if (t instanceof TxeTelegram) {
            Optional<TelegramUtils.Unit> unit = TelegramUtils.unitFromCode(t.getUnitCode());
            if (unit.isPresent()) {
                value = TelegramUtils.formatEnergyScaled(t.getValue(), unit.get());
            } else {
                value = "--";
            }
        } else if (t instanceof PcbRcuTelegram) {
            PcbRcuTelegram ppt = (PcbRcuTelegram) t;
            // The unit comes from getHeatEnergyUnit rather than getUnitCode, so it pairs with the
            // value from getHeatEnergyValue.
            Optional<TelegramUtils.Unit> unit = TelegramUtils.unitFromCode(ppt.getHeatEnergyUnit());
            if (unit.isPresent()) {
                value = TelegramUtils.formatEnergy(ppt.getHeatEnergyValue(), unit.get());
            } else {
                value = "--";
            }
        } else if (t instanceof HydrosonisTelegram) {
            HydrosonisTelegram ht = (HydrosonisTelegram) t;
            Optional<TelegramUtils.Unit> unit = TelegramUtils.unitFromCode(ht.getHeatEnergyUnit());
            if (unit.isPresent()) {
                value = TelegramUtils.formatEnergy(ht.getHeatEnergyValue(), unit.get());
            } else {
                value = "--";
            }
        } else if (t.getMeterType().orNull() == Telegram.MeterType.HEAT_METER) {
            Optional<TelegramUtils.Unit> unit = TelegramUtils.unitFromCode(t.getUnitCode());
            if (unit.isPresent()) {
                value = TelegramUtils.formatEnergy(t.getValue(), unit.get());
            } else {
                value = "--";
            }
        } else {
            value = "--";
        }
        return value;
    }

    /**
     * Builds one line that lists every HydrosonisAlarm that is set, in declaration order, unlike
     * alarmColor, which stops at the first. HEATMETERERROR shows the telegram's own getStatusCodes
     * text instead of a resource string.
     */
    private static String alarmText(HydrosonisTelegram telegram, Context con) {
        String text = null;
        // skipNulls lets the loop start from a null text. The first join(null, "A") gives "A", and
        // the next join("A", "B") gives "A, B".
        Joiner joiner = Joiner.on(", ").skipNulls();
        for (HydrosonisTelegram.HydrosonisAlarm ha : HydrosonisTelegram.HydrosonisAlarm.values()) {
            if (telegram.hasAlarm(ha)) {
                String alarm = null;
                switch (ha) {
                    case MODULE_REMOVED:
                        alarm = con.getResources().getString(R.string.alarm_module_removed);
                        break;
                    case BATTERY_LIFE:
                        alarm = con.getResources().getString(R.string.alarm_battery);
                        break;
                    case HEATMETERERROR:
                        alarm = telegram.getStatusCodes();
                        break;
                    default:
                        alarm = con.getResources().getString(R.string.alarm_ok);
                }
                text = joiner.join(text, alarm);
            }
        }
        // text is still null only when no constant was set, and the method then returns an empty
        // string. Otherwise the label and the list are joined with two spaces, as in "Alarms     :
        // A, B".
        if (text == null) {
            return "";
        } else {
            // The padded "Alarms     :" label is used by the Hydrosonis, PcbRcu and Tx1 overloads.
            // The Tx11, Tx3, Txe and TxhTelegram overloads use "Alarms:". Each label is a
            // separate literal, so a change to one does not carry over to the others.
            joiner = Joiner.on("  ");
            return joiner.join("Alarms     :", text);
        }
    }

    /**
     * Same as the Hydrosonis text overload, except that HEATMETERERROR shows the fixed
     * alarm_generic string instead of status codes.
     */
    private static String alarmText(PcbRcuTelegram telegram, Context con) {
        String text = null;
        Joiner joiner = Joiner.on(", ").skipNulls();
        for (PcbRcuTelegram.PcbRcuAlarm ha : PcbRcuTelegram.PcbRcuAlarm.values()) {
            if (telegram.hasAlarm(ha)) {
                String alarm = null;
                switch (ha) {
                    case MODULE_REMOVED:
                        alarm = con.getResources().getString(R.string.alarm_module_removed);
                        break;
                    case BATTERY_LIFE:
                        alarm = con.getResources().getString(R.string.alarm_battery);
                        break;
                    case HEATMETERERROR:
                        alarm = con.getResources().getString(R.string.alarm_generic);
                        break;
                    default:
                        alarm = con.getResources().getString(R.string.alarm_ok);
                }
                text = joiner.join(text, alarm);
            }
        }
        if (text == null) {
            return "";
        } else {
            joiner = Joiner.on("  ");
            return joiner.join("Alarms     :", text);
        }
    }

    /**
     * Lists every Tx1Alarm that is set. A set constant without its own case still adds the
     * alarm_ok string, so it appears as an entry rather than being left out.
     */
    private static String alarmText(Tx1Telegram telegram, Context con) {
        String text = null;
        Joiner joiner = Joiner.on(", ").skipNulls();
        for (Tx1Telegram.Tx1Alarm ha : Tx1Telegram.Tx1Alarm.values()) {
            if (telegram.hasAlarm(ha)) {
                String alarm = null;
                switch (ha) {
                    case MAGNETICAL_FRAUD:
                        alarm = con.getResources().getString(R.string.alarm_magnetic_fraud);
                        break;
                    case QMAX_FLUX:
                        alarm = con.getResources().getString(R.string.alarm_qmax_flux);
                        break;
                    case MODULE_REMOVED:
                        alarm = con.getResources().getString(R.string.alarm_module_removed);
                        break;
                    case BATTERY_LIFE:
                        alarm = con.getResources().getString(R.string.alarm_battery);
                        break;
                    case OPTICAL_FRAUD:
                        alarm = con.getResources().getString(R.string.alarm_optical_fraud);
                        break;
                    case INVERSE_FLUX:
                        alarm = con.getResources().getString(R.string.alarm_inverse_flux);
                        break;
                    default:
                        alarm = con.getResources().getString(R.string.alarm_ok);
                }
                text = joiner.join(text, alarm);
            }
        }
        if (text == null) {
            return "";
        } else {
            joiner = Joiner.on("  ");
            return joiner.join("Alarms     :", text);
        }
    }

    /**
     * The Tx11 counterpart of the Tx1 overload, with LEAKAGE added, and it uses the unpadded
     * label.
     */
    private static String alarmText(Tx11Telegram telegram, Context con) {
        String text = null;
        Joiner joiner = Joiner.on(", ").skipNulls();
        for (Tx11Telegram.Tx11Alarm ha : Tx11Telegram.Tx11Alarm.values()) {
            if (telegram.hasAlarm(ha)) {
                String alarm = null;
                switch (ha) {
                    case MAGNETICAL_FRAUD:
                        alarm = con.getResources().getString(R.string.alarm_magnetic_fraud);
                        break;
                    case QMAX_FLUX:
                        alarm = con.getResources().getString(R.string.alarm_qmax_flux);
                        break;
                    case MODULE_REMOVED:
                        alarm = con.getResources().getString(R.string.alarm_module_removed);
                        break;
                    case BATTERY_LIFE:
                        alarm = con.getResources().getString(R.string.alarm_battery);
                        break;
                    case OPTICAL_FRAUD:
                        alarm = con.getResources().getString(R.string.alarm_optical_fraud);
                        break;
                    case INVERSE_FLUX:
                        alarm = con.getResources().getString(R.string.alarm_inverse_flux);
                        break;
                    case LEAKAGE:
                        alarm = con.getResources().getString(R.string.alarm_leakage);
                        break;
                    default:
                        alarm = con.getResources().getString(R.string.alarm_ok);
                }
                text = joiner.join(text, alarm);
            }
        }
        if (text == null) {
            return "";
        } else {
            joiner = Joiner.on("  ");
            return joiner.join("Alarms:", text);
        }
    }

    /**
     * Uses the same isHydrodigit split as alarmColor, so the color and the text of one telegram
     * come from the same flag set.
     */
    private static String alarmText(Tx3Telegram telegram, Context con) {
        String text = null;
        if (!telegram.isHydrodigit()) {
            Joiner joiner = Joiner.on(", ").skipNulls();
            for (Tx3Telegram.Tx3Alarm ha : Tx3Telegram.Tx3Alarm.values()) {
                if (telegram.hasAlarm(ha)) {
                    String alarm = null;
                    switch (ha) {
                        case MAGNETICAL_FRAUD:
                            alarm = con.getResources().getString(R.string.alarm_magnetic_fraud);
                            break;
                        case QMAX_FLUX:
                            alarm = con.getResources().getString(R.string.alarm_qmax_flux);
                            break;
                        case MODULE_REMOVED:
                            alarm = con.getResources().getString(R.string.alarm_module_removed);
                            break;
                        case BATTERY_LIFE:
                            alarm = con.getResources().getString(R.string.alarm_battery);
                            break;
                        case OPTICAL_FRAUD:
                            alarm = con.getResources().getString(R.string.alarm_optical_fraud);
                            break;
                        case INVERSE_FLUX:
                            alarm = con.getResources().getString(R.string.alarm_inverse_flux);
                            break;
                        case LEAKAGE:
                            alarm = con.getResources().getString(R.string.alarm_leakage);
                            break;
                        default:
                            alarm = con.getResources().getString(R.string.alarm_ok);
                    }
                    text = joiner.join(text, alarm);
                }
            }
            if (text == null) {
                return "";
            } else {
                joiner = Joiner.on("  ");
                return joiner.join("Alarms:", text);
            }
        } else {
            // Hydrodigit branch: REVERSE_INST, OVERFLOW and BURST get distinct strings here,
            // although they share one color.
            Joiner joiner = Joiner.on(", ").skipNulls();
            for (Tx3Telegram.Tx3Status ha : Tx3Telegram.Tx3Status.values()) {
                if (telegram.hasStatus(ha)) {
                    String alarm = null;
                    switch (ha) {
                        case REVERSE_INST:
                            alarm = con.getResources().getString(R.string.alarm_rev_inst);
                            break;
                        case OVERFLOW:
                            alarm = con.getResources().getString(R.string.alarm_overflow);
                            break;
                        case BURST:
                            alarm = con.getResources().getString(R.string.alarm_burst);
                            break;
                        case BATTERY_LIFE:
                            alarm = con.getResources().getString(R.string.alarm_battery);
                            break;
                        case INVERSE_FLUX:
                            alarm = con.getResources().getString(R.string.alarm_inverse_flux);
                            break;
                        case LEAKAGE:
                            alarm = con.getResources().getString(R.string.alarm_leakage);
                            break;
                        default:
                            alarm = con.getResources().getString(R.string.alarm_ok);
                    }
                    text = joiner.join(text, alarm);
                }
            }
            // Both branches return an empty string when nothing is set, so callers see the same
            // result whichever flag set was read.
            if (text == null) {
                return "";
            } else {
                joiner = Joiner.on("  ");
                return joiner.join("Alarms:", text);
            }
        }
    }

    /**
     * Four constants have their own strings. Any other set TxeAlarm adds the alarm_ok string to
     * the list.
     */
    private static String alarmText(TxeTelegram telegram, Context con) {
        String text = null;
        Joiner joiner = Joiner.on(", ").skipNulls();
        for (TxeTelegram.TxeAlarm ha : TxeTelegram.TxeAlarm.values()) {
            if (telegram.hasAlarm(ha)) {
                String alarm = null;
                switch (ha) {
                    case MAGNETICAL_FRAUD:
                        alarm = con.getResources().getString(R.string.alarm_magnetic_fraud);
                        break;
                    case QMAX_FLUX:
                        alarm = con.getResources().getString(R.string.alarm_qmax_flux);
                        break;
                    case BATTERY_LIFE:
                        alarm = con.getResources().getString(R.string.alarm_battery);
                        break;
                    case LEAKAGE:
                        alarm = con.getResources().getString(R.string.alarm_leakage);
                        break;
                    default:
                        alarm = con.getResources().getString(R.string.alarm_ok);
                }
                text = joiner.join(text, alarm);
            }
        }
        if (text == null) {
            return "";
        } else {
            joiner = Joiner.on("  ");
            return joiner.join("Alarms:", text);
        }
    }

    /**
     * Reads flags through isFlagSet, like the Txh color overload, and lists every flag that is set
     * rather than only the first.
     */
    private static String alarmText(TxhTelegram telegram, Context con) {
        String text = null;
        Joiner joiner = Joiner.on(", ").skipNulls();
        for (TxhTelegram.Alarm ha : TxhTelegram.Alarm.values()) {
            if (telegram.isFlagSet(ha)) {
                String alarm = null;
                switch (ha) {
                    case BATTERY_LIFE:
                        alarm = con.getResources().getString(R.string.alarm_battery);
                        break;
                    case MODULE_REMOVED:
                        alarm = con.getResources().getString(R.string.alarm_module_removed);
                        break;
                    case GENERIC_ERROR:
                        alarm = con.getResources().getString(R.string.alarm_generic);
                        break;
                    case MS_ERROR:
                        alarm = con.getResources().getString(R.string.alarm_status2_present);
                        break;
                    default:
                        alarm = con.getResources().getString(R.string.alarm_ok);
                }
                text = joiner.join(text, alarm);
            }
        }
        if (text == null) {
            return "";
        } else {
            joiner = Joiner.on("  ");
            return joiner.join("Alarms:", text);
        }
    }

    /**
     * Produces an energy reading only for TxhTelegram telegrams whose header says
     * HEAT_METER. All other telegrams give "--".
     */
    public static String formatHeatReading(SecuredTelegram t) {
        Telegram.MeterType meterType = t.getMeterType().orNull();
        String value;
        if (t instanceof TxhTelegram && t.getMeterType().orNull() == Telegram.MeterType.HEAT_METER) {
            // The unit comes from getUnitCode, but the value formatted is getCoolingEnergy. Both must
            // refer to the same quantity for the result to be correct.
            Optional<TelegramUtils.Unit> volumeUnit = TelegramUtils.unitFromCode(t.getUnitCode());
            if (volumeUnit.isPresent()) {
                TxhTelegram ht = (TxhTelegram) t;
                // replaceFirst with ^0+(?!$) strips leading zeros but never the last character:
                // "000123" becomes "123", and "0000" becomes "0" because the lookahead refuses a
                // match that ends at the end of the string. The trimmed string is then passed to
                // formatEnergy together with the unit.
                value = TelegramUtils.formatEnergy(ht.getCoolingEnergy().replaceFirst("^0+(?!$)", ""), volumeUnit.get());
            } else {
                value = "--";
            }
        } else {
            value = "--";
        }
        return value;
    }
}
