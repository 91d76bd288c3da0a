package com.zaldenex.telegram;

/**
 * Narrows Tx11Telegram to TX_11_OMS and reads the value and VIF from the payload itself.
 */
public class Tx11OmsTelegram extends Tx11Telegram {
  private int vif;
  private String data;

  protected Tx11OmsTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
    super(telegram, password);

    // This runs after the parent's check, which also lets TX_11 through. This check rejects TX_11.
    verifyGeneration();

    // now we can parse the telegram
    parseTelegram();
  }

  private void verifyGeneration() throws TelegramException {
    com.google.common.base.Optional mt = SecuredTelegram.ModelType.fromCode(getVersion());
    if (mt.orNull() != SecuredTelegram.ModelType.TX_11_OMS) {
      throw new TelegramException("Not a TX 1.1 OMS telegram, found instead version of device (Generation): " + getVersion());
    }
  }

  private void parseTelegram() {
    buffer.clear();
    // Payload layout is a 0x0C byte, then one VIF byte, then a 4-byte value. The VIF is
    // stored sign-extended, so bytes from 0x80 up become negative ints.
    buffer.position(isEncrypted() ? 17 : 15);

    // Skip numeric data field identifier value
    com.google.common.base.Preconditions.checkArgument((buffer.get() == (byte) 0b00001100));

    // Value information block (VIF)
    vif = buffer.get();

    byte[] meterNumberBytes = new byte[4];
    buffer.get(meterNumberBytes);

    data = TelegramUtils.bytesToHexReversed(meterNumberBytes).replaceFirst("^0+(?!$)", "");
  }

  @Override
  public String getValue() {
    return data;
  }

  @Override
  public int getUnitCode() {
    return vif;
  }
}
