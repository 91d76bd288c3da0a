package com.zaldenex.telegram;

/**
 * Ambient sensor telegram with an optional temperature followed by an optional humidity. Each
 * value stays null when its header is absent.
 */
public class AmbTelegram extends SecuredTelegram {
  private Double temperature;
  private Double humidity;

  protected AmbTelegram(Telegram telegram, com.google.common.base.Optional<String> password) throws PasswordException, TelegramException {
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
    if (SecuredTelegram.ModelType.fromCode(getVersion()).orNull() != SecuredTelegram.ModelType.AMB) {
      throw new TelegramException("Not a AMB telegram, found instead version of device (Generation): " + getVersion());
    }
  }

  private void parseTelegram() {
    buffer.clear();
    buffer.position(isEncrypted() ? 17 : 15);

    // first 2 bytes specify the type of payload
    byte dataType1 = buffer.get();
    // After a matching temperature header comes a signed 16-bit value in hundredths: 2345 gives
    // 23.45 C and -200 gives -2.00 C. Then 25 bytes are skipped before the next header.
    byte dataType2 = buffer.get();

    // if bytes are 0x02 0x65 then temperature is following
    if (dataType1 == (byte) 2 && dataType2 == com.google.common.primitives.UnsignedBytes.checkedCast(0b01100101L)) {
      // parse temperature
      temperature = buffer.getShort() / 100.0;
      // skip the next 25 bytes
      buffer.position(buffer.position() + 25);
      // get the next data type
      dataType1 = buffer.get();
      // When no temperature header matched, these still hold the first two payload bytes, and
      // those are what get tested as the humidity header.
      dataType2 = buffer.get();
    }
    // if present, parse humidity
    if (dataType1 == (byte) 2 && dataType2 == com.google.common.primitives.UnsignedBytes.checkedCast(0b11111011L)) {
      // skip the unit byte
      buffer.get();
      // The value is masked to unsigned before scaling: raw 550 gives 55.0, and 0xFFFF gives
      // 6553.5 rather than a negative number.
      short humidityRaw = buffer.getShort();
      // rates with one decimal
      humidity = (humidityRaw & 0xFFFF) / 10.0;
    }
  }

  public com.google.common.base.Optional<Double> getTemperature() {
    return com.google.common.base.Optional.fromNullable(temperature);
  }

  public com.google.common.base.Optional<Double> getHumidity() {
    return com.google.common.base.Optional.fromNullable(humidity);
  }

  @Override
  public String toString() {
    String str = super.toString();

    str += "\n";
    str += getTemperature().isPresent() ? String.format("Temperature: %.2f C\n", getTemperature().get()) : "Temperature: --\n";
    str += getHumidity().isPresent() ? String.format("Humidity   : %.1f%% RH\n", getHumidity().get()) : "Humidity: --\n";
    str += "\n";
    return str;
  }
}
