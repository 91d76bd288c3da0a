/*
 * Decodes a heat-meter telegram for the PCB_RCU model type from the inherited buffer. The
 * constructor checks the model type and then parses once, which fills the required heat-energy,
 * medium and meter-number fields. After that it may fill an optional cool-energy record and an
 * optional pair of volume records, which the getters return as Optional. Alarms come from the base
 * status byte and not from the parsed values, and toString formats whatever was found.
 */
package com.zaldenex.telegram;

public class PcbRcuTelegram extends SecuredTelegram {
  public enum PcbRcuAlarm {
    HEATMETERERROR,
    MODULE_REMOVED,
    BATTERY_LIFE
  }

  private int heatEnergyUnit;
  private String heatEnergyValue;
  private int medium;
  private String meterNumber;

  // leave volume and coolenergy values as Optional
  private com.google.common.base.Optional<Integer> coolEnergyUnit = com.google.common.base.Optional.absent();
  private com.google.common.base.Optional<String> coolEnergyValue = com.google.common.base.Optional.absent();

  private com.google.common.base.Optional<Integer> volume1Unit = com.google.common.base.Optional.absent();
  private com.google.common.base.Optional<String> volume1Value = com.google.common.base.Optional.absent();

  private com.google.common.base.Optional<Integer> volume2Unit = com.google.common.base.Optional.absent();
  private com.google.common.base.Optional<String> volume2Value = com.google.common.base.Optional.absent();

  /**
   * The model type is checked before parsing. Any parse exception, such as a failed checkArgument
   * or a buffer underflow, is rethrown as TelegramException.
   */
  protected PcbRcuTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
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
    if (SecuredTelegram.ModelType.fromCode(getVersion()).orNull() != SecuredTelegram.ModelType.PCB_RCU) {
      throw new TelegramException("Not a PCB-RCU telegram, found instead version of device (Generation): " + getVersion());
    }
  }

  private void parseTelegram() {
    byte[] data = new byte[4];
    // clear() sets the limit to capacity, so remaining() below measures up to the end of the
    // buffer. The payload starts at offset 17 when encrypted and 15 otherwise.
    buffer.clear();
    buffer.position(isEncrypted() ? 17 : 15);

    // VIF: Heat energy unit
    com.google.common.base.Preconditions.checkArgument(buffer.get() == 0b00001100);

    // The preceding checkArgument requires a 0x0C byte. Anything else throws, and the constructor
    // reports it as an invalid telegram.
    heatEnergyUnit = readExtendedValue();

    // Heat Energy value
    buffer.get(data);
    // The regex drops leading zeros but keeps one digit: "00000560" becomes "560" and "00000000"
    // becomes "0".
    heatEnergyValue = TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", "");

    // Skip 2 bytes DIF and VIF for Compact profile
    buffer.get();
    buffer.get();

    // Skip the next 4 bytes
    buffer.get(data);

    // Medium
    com.google.common.base.Preconditions.checkArgument(buffer.get() == 0b00001100);

    medium = buffer.get();

    // Meter number
    buffer.get(data);
    meterNumber = TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", "");

    // A telegram that ends here leaves the cool-energy and volume fields absent.
    if (buffer.remaining() == 0) {
      return;
    }

    // This header is read before it is known whether it opens cool energy or volume. In the else
    // branch vif and unit stay as read, so the volume test below reuses them.
    byte vif = buffer.get();
    int unit = readExtendedValue();
    // Only units 0x06 and 0x0e mark cool energy here, and unlike the Hydrosonis parser no
    // extra-energy record follows.
    if (vif == 0b00001100 && (unit == 0x06 || unit == 0x0e)) {
      coolEnergyUnit = com.google.common.base.Optional.of(unit);
      buffer.get(data);
      coolEnergyValue = com.google.common.base.Optional.of(TelegramUtils.bytesToHexReversed(data).replaceFirst("^0+(?!$)", ""));

      // Ending after cool energy leaves the four volume fields absent.
      if (buffer.remaining() == 0) {
        return;
      }
      vif = buffer.get();
      unit = readExtendedValue();
    } else {
      //block not present
      coolEnergyUnit = com.google.common.base.Optional.absent();
      coolEnergyValue = com.google.common.base.Optional.absent();
    }

    // Volume
    if (vif == 0b00001100 && isVolumeUnit(unit)) {
      // The first volume unit is already validated by the condition above. The second record must
      // start with 0x0C and carry a volume unit, or the parse fails.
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
   * Accepts kilolitres as well as the three smaller units.
   */
  private static boolean isVolumeUnit(int unit) {
    return unit == TelegramUtils.Unit.LITRES.getCode()
        || unit == TelegramUtils.Unit.DECALITRES.getCode()
        || unit == TelegramUtils.Unit.HECTOLITRES.getCode()
        || unit == TelegramUtils.Unit.KILOLITRES.getCode();
  }


  /**
   * The stored value was already trimmed during parsing, so trimming again returns it unchanged,
   * for example "560" stays "560".
   */
  public String getHeatEnergyValue() {
    return heatEnergyValue.replaceFirst("^0+(?!$)", "");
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

  public com.google.common.base.Optional<String> getVolume2Value() {
    return volume2Value;
  }

  // Alarm information

  public boolean hasAlarm(PcbRcuAlarm alarm) {
    // Tests bits of the base status. HEATMETERERROR uses mask 0xF0, so any of the top four bits
    // raises it: a status of 0x10 or 0x80 both return true. A null alarm throws
    // NullPointerException.
    switch (alarm) {
      case MODULE_REMOVED:
        return (getStatus() & 0b00001000) != 0;
      case BATTERY_LIFE:
        return (getStatus() & 0b00000100) != 0;
      case HEATMETERERROR:
        return (getStatus() & 0b11110000) != 0;
    }
    return false;
  }

  @Override
  public String toString() {
    String str = super.toString();
    str += "\n";
    str += String.format("Heat En.   : %s %s\n", getHeatEnergyValue(), TelegramUtils.getUnitLabel(getHeatEnergyUnit()));
    str += String.format("Cool En.   : %s %s\n", TelegramUtils.orDash(getCoolEnergyValue()), TelegramUtils.formatCode(getCoolEnergyUnit()));
    // A unit code of 0x16 is printed as literal text instead of through formatCode. The same rule
    // applies to the second volume below.
    if(getVolume1Unit().isPresent() && getVolume1Unit().get() == 0x16) {
      str += String.format("C1 Volume  : %s INVALID VIF 0x16\n", TelegramUtils.orDash(getVolume1Value()));
    } else {
      str += String.format("C1 Volume  : %s %s\n", TelegramUtils.orDash(getVolume1Value()), TelegramUtils.formatCode(getVolume1Unit()));
    }
    if(getVolume2Unit().isPresent() && getVolume2Unit().get() == 0x16) {
      str += String.format("C2 Volume  : %s INVALID VIF 0x16\n", TelegramUtils.orDash(getVolume2Value()));
    } else {
      str += String.format("C2 Volume  : %s %s\n", TelegramUtils.orDash(getVolume2Value()), TelegramUtils.formatCode(getVolume2Unit()));
    }

    str += "\n";
    return str;
  }
}
