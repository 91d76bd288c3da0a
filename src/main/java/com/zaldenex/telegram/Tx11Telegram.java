/*
 * Wraps a telegram whose model type is TX_11 or TX_11_OMS, checking the type after the
 * SecuredTelegram constructor and rejecting anything else with TelegramException. Alarm queries
 * decode bits of the base status byte, and toString appends the value and unit code to the base
 * text.
 */
package com.zaldenex.telegram;

/**
 * Checks the generation only. Tx11OmsTelegram extends this class and overrides getValue and
 * getUnitCode, which changes what toString here prints.
 */
public class Tx11Telegram extends SecuredTelegram {
    private static final String TAG = Tx11Telegram.class.getSimpleName();

    public enum Tx11Alarm {
        MAGNETICAL_FRAUD,
        QMAX_FLUX,
        MODULE_REMOVED,
        BATTERY_LIFE,
        OPTICAL_FRAUD,
        INVERSE_FLUX,
        LEAKAGE
    }

    protected Tx11Telegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
        super(telegram, password);

        verifyGeneration();
    }

    private void verifyGeneration() throws TelegramException {
        com.google.common.base.Optional mt = SecuredTelegram.ModelType.fromCode(getVersion());
        if (mt.orNull() != SecuredTelegram.ModelType.TX_11 && mt.orNull() != SecuredTelegram.ModelType.TX_11_OMS) {
            throw new TelegramException("Not a TX-11 telegram, found instead version of device (Generation): " + getVersion());
        }
    }

    /**
     * LEAKAGE checks mask 0b11, so either of the two low bits raises it. Every other alarm tests a
     * single bit. A null alarm throws NullPointerException at the switch.
     */
    public boolean hasAlarm(Tx11Alarm alarm) {
        switch (alarm) {
            case LEAKAGE:
                return (getStatus() & 0b00000011) != 0;
            case OPTICAL_FRAUD:
                return (getStatus() & 0b00010000) != 0;
            case MAGNETICAL_FRAUD:
                return (getStatus() & 0b00100000) != 0;
            case INVERSE_FLUX:
                return (getStatus() & 0b01000000) != 0;
            case QMAX_FLUX:
                return (getStatus() & 0b10000000) != 0;
            case MODULE_REMOVED:
                return (getStatus() & 0b00001000) != 0;
            case BATTERY_LIFE:
                return (getStatus() & 0b00000100) != 0;
        }
        return false;
    }

    @Override
    public String toString() {
        String str = super.toString();
        str += "\n";
        str += String.format("Data:        %s\n", getValue());
        // getUnitCode is printed twice, once as a label and once as two hex digits, so a subclass
        // override changes both.
        str += String.format("VIF:         %s (0x%02x)\n", TelegramUtils.getUnitLabel(getUnitCode()), getUnitCode());

        str += "\n";
        return str;
    }
}
