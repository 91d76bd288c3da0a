/*
 * Decodes a heat-meter telegram from the buffer inherited from SecuredTelegram. Once the base
 * constructor has run, the model type is checked, and then parseTelegram walks the buffer once
 * from the payload offset to fill the fields. Heat energy, medium and meter number are required. A
 * cool/extra energy pair and a two-record volume pair may follow, and the getters return those as
 * Optional. Alarms and status codes come from status bits, not from the parsed fields, so they
 * answer the same whichever optional blocks were present.
 */
package com.zaldenex.telegram;

public class HydrosonisTelegram extends SecuredTelegram {
  public enum HydrosonisAlarm {
    HEATMETERERROR,
    MODULE_REMOVED,
    BATTERY_LIFE
  }

  ;

  private int heatEnergyUnit;
  private String heatEnergyValue;
  private int medium;
  private String meterNumber;

  // leave volume and coolenergy values as Optional
  private com.google.common.base.Optional<Integer> coolEnergyUnit = com.google.common.base.Optional.absent();
  private com.google.common.base.Optional<String> coolEnergyValue = com.google.common.base.Optional.absent();

  private com.google.common.base.Optional<Integer> extraEnergyUnit = com.google.common.base.Optional.absent();
  private com.google.common.base.Optional<String> extraEnergyValue = com.google.common.base.Optional.absent();

  private com.google.common.base.Optional<Integer> volume1Unit = com.google.common.base.Optional.absent();
  private com.google.common.base.Optional<String> volume1Value = com.google.common.base.Optional.absent();

  private com.google.common.base.Optional<Integer> volume2Unit = com.google.common.base.Optional.absent();
  private com.google.common.base.Optional<String> volume2Value = com.google.common.base.Optional.absent();

  /**
   * The generation check runs before parsing, so a wrong model type is reported as such and not as
   * a parse error. Any parse exception is rethrown as TelegramException, including a failed
   * checkArgument or a buffer underflow on a short telegram.
   */
  protected HydrosonisTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
    super(telegram, password);

    verifyGeneration();

    // now we can parse the telegram
    try {
      parseTelegram();
    } catch (Exception e) {
      throw new TelegramException("Invalid telegram", e);
    }
  }

  private void verifyGeneration() throws TelegramException {
    if (SecuredTelegram.ModelType.fromCode(getVersion()).orNull() != SecuredTelegram.ModelType.PCB_RCC) {
      throw new TelegramException("Not a PCB-RCU Hydrosonis telegram, found instead version of device (Generation): " + getVersion());
    }
  }

  private void parseTelegram() {
    byte[] data = new byte[4];
    // clear() resets position to 0 and limit to capacity, so the remaining() checks below count
    // bytes up to the end of the buffer.
    buffer.clear();
    buffer.position(isEncrypted() ? 17 : 15);

    // VIF: Heat energy unit
    com.google.common.base.Preconditions.checkArgument(buffer.get() == 0b00001100);
    // Every record here starts with a 0x0C byte, checked just above. Any other byte throws
    // IllegalArgumentException, which the constructor turns into TelegramException. The unit comes
    // next, then a 4-byte value.
    heatEnergyUnit = readExtendedValue();

    // Heat Energy value
    buffer.get(data);
    // Strips leading zeros but keeps at least one digit, because the lookahead requires a
    // character after the zeros: "00001234" becomes "1234" and "00000000" becomes "0". Every value
    // below uses the same trim.
    heatEnergyValue = TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", "");

    // Skip 2 bytes DIF and VIF for Compact profile
    buffer.get();
    buffer.get();

    // Skip the next 4 bytes
    buffer.get(data);

    // Medium
    com.google.common.base.Preconditions.checkArgument(buffer.get() == 0b00001100);

    // Stored from a signed byte, so values from 0x80 up become negative ints.
    medium = buffer.get();

    // Meter number
    buffer.get(data);
    meterNumber = TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", "");

    // A telegram that ends after the meter number leaves every optional field below absent.
    if (buffer.remaining() == 0) {
      return;
    }

    // This header is read before it is known which block it opens. If it is not a cool-energy
    // record, the else branch keeps vif and unit as read, so the volume check below tests this
    // same record.
    byte vif = buffer.get();
    int unit = readExtendedValue();
    // A cool-energy block needs the 0x0C byte plus a unit accepted by isEnergyUnit. Once that
    // matches, the extra-energy record after it is required, and a missing 0x0C there fails the
    // whole parse.
    if (vif == 0b00001100 && isEnergyUnit(unit)) {
      coolEnergyUnit = com.google.common.base.Optional.of(unit);
      buffer.get(data);
      coolEnergyValue = com.google.common.base.Optional.of(TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", ""));

      com.google.common.base.Preconditions.checkArgument(buffer.get() == 0b00001100);
      extraEnergyUnit = com.google.common.base.Optional.of(readExtendedValue());
      buffer.get(data);
      extraEnergyValue = com.google.common.base.Optional.of(TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", ""));

      // Ending after the energy pair leaves all four volume fields at their absent defaults.
      if (buffer.remaining() == 0) {
        return;
      }
      vif = buffer.get();
      unit = readExtendedValue();
    } else {
      //block not present
      coolEnergyUnit = com.google.common.base.Optional.absent();
      coolEnergyValue = com.google.common.base.Optional.absent();
      extraEnergyUnit = com.google.common.base.Optional.absent();
      extraEnergyValue = com.google.common.base.Optional.absent();
    }

    // Volume
    if (vif == 0b00001100 && isVolumeUnit(unit)) {
      // Volume records come as a pair. The first record's unit was validated by the condition
      // above. The second must also begin with 0x0C and carry a volume unit, or checkArgument
      // fails the parse.
      volume1Unit = com.google.common.base.Optional.of(unit);

      buffer.get(data);
      volume1Value = com.google.common.base.Optional.of(TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", ""));

      com.google.common.base.Preconditions.checkArgument(buffer.get() == 0b00001100);
      // VIF: Volume unit
      unit = readExtendedValue();
      com.google.common.base.Preconditions.checkArgument(isVolumeUnit(unit));

      // Volume value
      buffer.get(data);
      volume2Unit = com.google.common.base.Optional.of(unit);
      volume2Value = com.google.common.base.Optional.of(TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", ""));

      if (buffer.remaining() == 0) {
        return;
      }

      // trailing block is read but not used
      vif = buffer.get();
      unit = readExtendedValue();
    } else {
      //block not present
      volume1Unit = com.google.common.base.Optional.absent();
      volume1Value = com.google.common.base.Optional.absent();
      volume2Unit = com.google.common.base.Optional.absent();
      volume2Value = com.google.common.base.Optional.absent();
    }
  }

  /**
   * Two of these codes are wider than one byte, so they can only match when readExtendedValue
   * returns a multi-byte unit.
   */
  private static boolean isEnergyUnit(int unit) {
    return unit == 0x06
        || unit == 0x07
        || unit == 0x0e
        || unit == 0x0f
        || unit == 0xfb00
        || unit == 0xfb08;
  }

  /**
   * Unlike the PcbRcuTelegram check, kilolitres is not accepted here, so such a record is not
   * taken as a volume.
   */
  private static boolean isVolumeUnit(int unit) {
    return unit == TelegramUtils.Unit.LITRES.getCode()
        || unit == TelegramUtils.Unit.DECALITRES.getCode()
        || unit == TelegramUtils.Unit.HECTOLITRES.getCode();
  }

  /**
   * Each of the low 14 bits adds its code to a comma-separated list in ascending bit order. For
   * example, a value of 0b101 gives "101,103", and no bits set gives an empty string. The absolute
   * getShort leaves the buffer position unchanged. Any exception, such as a buffer with no
   * accessible array or fewer than two bytes, yields an empty string.
   */
  public String getStatusCodes() {
    try {
      // last 2 bytes of the buffer hold the status codes
      int statusCodes = buffer.getShort(buffer.array().length - 2);
      String statusCodesStr = "";

	  if ((statusCodes & 0b0000000000000001) != 0) statusCodesStr += "101,";
	  if ((statusCodes & 0b0000000000000010) != 0) statusCodesStr += "102,";
      if ((statusCodes & 0b0000000000000100) != 0) statusCodesStr += "103,";
	  if ((statusCodes & 0b0000000000001000) != 0) statusCodesStr += "105,";
	  if ((statusCodes & 0b0000000000010000) != 0) statusCodesStr += "106,";
	  if ((statusCodes & 0b0000000000100000) != 0) statusCodesStr += "107,";
	  if ((statusCodes & 0b0000000001000000) != 0) statusCodesStr += "108,";
	  if ((statusCodes & 0b0000000010000000) != 0) statusCodesStr += "201,";
	  if ((statusCodes & 0b0000000100000000) != 0) statusCodesStr += "202,";
	  if ((statusCodes & 0b0000001000000000) != 0) statusCodesStr += "203,";
	  if ((statusCodes & 0b0000010000000000) != 0) statusCodesStr += "204,";
	  if ((statusCodes & 0b0000100000000000) != 0) statusCodesStr += "205,";
	  if ((statusCodes & 0b0001000000000000) != 0) statusCodesStr += "206,";
	  if ((statusCodes & 0b0010000000000000) != 0) statusCodesStr += "207,";

      // Trimming runs only when a code matched, since substring on an empty string with end index
      // -1 would throw.
      if (!statusCodesStr.isEmpty()) {
        // We strip the trailing comma
        statusCodesStr = statusCodesStr.substring(0, statusCodesStr.length() - 1);
      }

      return statusCodesStr;
    } catch (Exception exception) {
      // fall back to an empty string
    }
    return "";
  }

  public String getHeatEnergyValue() {
    return heatEnergyValue;
  }

  public int getHeatEnergyUnit() {
    return heatEnergyUnit;
  }

  public com.google.common.base.Optional<Integer> getCoolEnergyUnit() {
    return coolEnergyUnit;
  }

  public com.google.common.base.Optional<String> getCoolEnergyValue() {
    return coolEnergyValue;
  }

  public com.google.common.base.Optional<Integer> getVolume1Unit() {
    return volume1Unit;
  }

  public com.google.common.base.Optional<String> getVolume1Value() {
    return volume1Value;
  }

  public com.google.common.base.Optional<Integer> getVolume2Unit() {
    return volume2Unit;
  }

  public com.google.common.base.Optional<String> getVolume2Value() { return volume2Value; }

  // Alarm information

  public boolean hasAlarm(HydrosonisAlarm alarm) {
    // Each alarm tests one bit of the base status: 0x08, 0x04 or 0x20. A null alarm throws
    // NullPointerException at the switch. The return after it is needed because javac does not
    // treat an enum switch as exhaustive.
    switch (alarm) {
      case MODULE_REMOVED:
        return (getStatus() & 0b00001000) != 0;
      case BATTERY_LIFE:
        return (getStatus() & 0b00000100) != 0;
      case HEATMETERERROR:
        return (getStatus() & 0b00100000) != 0;
    }
    return false;
  }

  @Override
  public String toString() {
    String str = super.toString();
    str += "\n";
    // Heat energy always prints with its unit label, while the optional values go through
    // TelegramUtils.orDash and formatCode.
    str += String.format("Heat En.   : %s %s\n", getHeatEnergyValue(), TelegramUtils.getUnitLabel(getHeatEnergyUnit()));
    str += String.format("Cool En.   : %s %s\n", TelegramUtils.orDash(getCoolEnergyValue()), TelegramUtils.formatCode(getCoolEnergyUnit()));
    str += String.format("C1 Volume  : %s %s\n", TelegramUtils.orDash(getVolume1Value()), TelegramUtils.formatCode(getVolume1Unit()));
    str += String.format("C2 Volume  : %s %s\n", TelegramUtils.orDash(getVolume2Value()), TelegramUtils.formatCode(getVolume2Unit()));
    str += "\n";
    return str;
  }
}
