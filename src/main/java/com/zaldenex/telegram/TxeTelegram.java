/*
 * Wraps TXE telegrams and accepts four model types. Only the type is checked, so the value and
 * unit code printed by toString come from the base class. Alarms are decoded from bits of the base
 * status byte.
 */
package com.zaldenex.telegram;

public class TxeTelegram extends SecuredTelegram {

  public enum TxeAlarm {
    MAGNETICAL_FRAUD,
    QMAX_FLUX,
    BATTERY_LIFE,
    LEAKAGE
  }

  protected TxeTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
    super(telegram, password);

    // we can not parse this telegram but we can check if it's the right type of generation
    verifyGeneration();
  }

  private void verifyGeneration() throws TelegramException {
    com.google.common.base.Optional mt = ModelType.fromCode(getVersion());
    if (mt.orNull() != ModelType.TXE_1 && mt.orNull() != ModelType.TXE_11 && mt.orNull() != ModelType.TXE_OMS && mt.orNull() != ModelType.TXE_OMS_NEW) {
      throw new TelegramException("Not a TXE telegram, found instead version of device (Generation): " + getVersion());
    }
  }

  /**
   * LEAKAGE has no case and returns false after the switch. The other alarms test one bit each:
   * 0x20, 0x80 and 0x04.
   */
  public boolean hasAlarm(TxeAlarm alarm) {
    switch (alarm) {
      case MAGNETICAL_FRAUD:
        return (getStatus() & 0b00100000) != 0;
      case QMAX_FLUX:
        return (getStatus() & 0b10000000) != 0;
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
    str += String.format("VIF:         %s (0x%02x)\n", TelegramUtils.getUnitLabel(getUnitCode()), getUnitCode());

    str += "\n";
    return str;
  }
}
