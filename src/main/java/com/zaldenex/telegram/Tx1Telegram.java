package com.zaldenex.telegram;

/**
 * Only the generation is checked and the payload is not parsed, so toString prints the value
 * and unit code from the base class.
 */
public class Tx1Telegram extends SecuredTelegram {

  public enum Tx1Alarm {
    MAGNETICAL_FRAUD,
    QMAX_FLUX,
    MODULE_REMOVED,
    BATTERY_LIFE,
    OPTICAL_FRAUD,
    INVERSE_FLUX
  }

  protected Tx1Telegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
    super(telegram, password);

    // we can not parse this telegram but we can check if it's the right type of generation
    verifyGeneration();
  }

  private void verifyGeneration() throws TelegramException {
    com.google.common.base.Optional mt = SecuredTelegram.ModelType.fromCode(getVersion());
    // Both TX_1A and TX_1B generations are accepted.
    if (mt.orNull() != SecuredTelegram.ModelType.TX_1A && mt.orNull() != SecuredTelegram.ModelType.TX_1B) {
      throw new TelegramException("Not a TX-1 telegram, found instead version of device (Generation): " + getVersion());
    }
  }

  /**
   * Each alarm is a single bit of the model code. Bits 0 and 1 are not read for this model.
   */
  public boolean hasAlarm(Tx1Alarm alarm) {
    switch (alarm) {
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

    str += String.format("Data       : %s\n", getValue());
    str += String.format("VIF        : %s (0x%02x)\n", TelegramUtils.getUnitLabel(getUnitCode()), getUnitCode());

    str += "\n";
    return str;
  }
}
