/*
 * Parses TX3 and HYDRODIGIT telegrams, whose payload holds one value record. The constructor
 * checks the model type and then reads the VIF and the 4-byte value. getValue and getUnitCode
 * return these in place of the base values. The same status byte is decoded two ways, as status
 * flags through hasStatus and as alarms through hasAlarm.
 */
package com.zaldenex.telegram;

public class Tx3Telegram extends SecuredTelegram {
    private static final String TAG = Tx3Telegram.class.getSimpleName();

    private int vif;
    private String data;

    public enum Tx3Alarm {
      MAGNETICAL_FRAUD,
      QMAX_FLUX,
      MODULE_REMOVED,
      BATTERY_LIFE,
      OPTICAL_FRAUD,
      INVERSE_FLUX,
      LEAKAGE
    }

    public enum Tx3Status {
      REVERSE_INST,
      INVERSE_FLUX,
      OVERFLOW,
      BURST,
      BATTERY_LIFE,
      LEAKAGE
    }

    protected Tx3Telegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
        super(telegram, password);

        // Unlike the heat-meter telegrams, parse exceptions here are not wrapped. An
        // IllegalArgumentException or BufferUnderflowException leaves the constructor as is.
        verifyGeneration();

        // now we can parse the telegram
        parseTelegram();
    }

    private void verifyGeneration() throws TelegramException {
        com.google.common.base.Optional mt = SecuredTelegram.ModelType.fromCode(getVersion());
        if (mt.orNull() != SecuredTelegram.ModelType.TX3 && mt.orNull() != SecuredTelegram.ModelType.HYDRODIGIT) {
          throw new TelegramException("Not a TX3 telegram, found instead version of device (Generation): " + getVersion());
        }
    }

    private void parseTelegram() {
      buffer.clear();
      // The payload starts at offset 17 when encrypted, 15 otherwise. After the 0x0C byte comes
      // the VIF, kept sign-extended, and then a 4-byte value.
      buffer.position(isEncrypted() ? 17 : 15);

      // Skip numeric data field identifier value
      com.google.common.base.Preconditions.checkArgument((buffer.get() == (byte) 0b00001100));
      
      // Value information block (VIF)
      vif = buffer.get();

      byte[] meterNumberBytes = new byte[4];
      buffer.get(meterNumberBytes);

      // Leading zeros are stripped while keeping one digit, so "00000000" becomes "0".
      data = TelegramUtils.bytesToHexReversed(meterNumberBytes).replaceFirst("^0+(?!$)", "");
    }

    /**
     * Tells the two accepted model types apart after construction, since both pass
     * verifyGeneration.
     */
    public boolean isHydrodigit() {
      com.google.common.base.Optional mt = SecuredTelegram.ModelType.fromCode(getVersion());
      return (mt.orNull() == SecuredTelegram.ModelType.HYDRODIGIT);
    }

    /**
     * Uses the same status byte as hasAlarm, with different names for some bits: 0x20 is OVERFLOW
     * here and MAGNETICAL_FRAUD there, and 0x10 is BURST here and OPTICAL_FRAUD there.
     */
    public boolean hasStatus(Tx3Status status) {
      switch (status) {
        case LEAKAGE:
          return (getStatus() & 0b00000011) != 0;
        case BATTERY_LIFE:
          return (getStatus() & 0b00000100) != 0;
        case BURST:
          return (getStatus() & 0b00010000) != 0;
        case OVERFLOW:
          return (getStatus() & 0b00100000) != 0;
        case INVERSE_FLUX:
          return (getStatus() & 0b01000000) != 0;
        case REVERSE_INST:
          return (getStatus() & 0b10000000) != 0;
      }

      return false;
    }

    public boolean hasAlarm(Tx3Alarm alarm) {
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
        // The VIF is a sign-extended int, so a byte of 0x93 is held as -109 and prints as
        // "ffffff93" instead of two hex digits.
        str += String.format("VIF:         %s (0x%02x)\n", TelegramUtils.getUnitLabel(getUnitCode()), getUnitCode());

        str += "\n";
        return str;
    }

    /**
     * Returns the value parsed in this class instead of the base one. toString prints it.
     */
    @Override
    public String getValue() {
        return data;
    }

    @Override
    public int getUnitCode() {
        return vif;
    }
}
