/*
 * Reads device-type-8 telegrams with software version 2.9 or 3.0. Construction fails with
 * IllegalArgumentException for anything else. Bit 13 of the config word picks the variant. P0
 * carries U, status and C; P1 carries the three UCn values. Each getter returns absent for the
 * variant that lacks its field.
 */
package com.zaldenex.telegram;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class Type8Telegram extends BmpTelegram {
	
	protected Type8Telegram(Telegram telegram, Optional<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		checkVersion();
	}
	
	@Override
	public Optional<Double> getUValue() {
		if (getVariant() == Variant.P1) {
			return Optional.absent();
		} else {
			// U is built little-endian from bytes 42 (low) and 43 (high), whatever the buffer's
			// byte order: 0x09, 0x01 gives 265, which is 26.5.
			return Optional.of(((buffer.get(43) & 0xFF) << 8 | buffer.get(42) & 0xFF) / 10.0);
		}
	}
	
	@Override
	public Optional<Double> getUCn() {
		return getVariant() == Variant.P0 ? Optional.<Double> absent()
				: Optional.of(buffer.getShort(18) / 10.0);
	}
	
	@Override
	public Optional<Double> getUCn1() {
		return getVariant() == Variant.P0 ? Optional.<Double> absent()
				: Optional.of(buffer.getShort(20) / 10.0);
	}
	
	@Override
	public Optional<Double> getUCn2() {
		return getVariant() == Variant.P0 ? Optional.<Double> absent()
				: Optional.of(buffer.getShort(22) / 10.0);
	}
	
	public void checkVersion() {
		// Preconditions throws IllegalArgumentException, which is unchecked and so passes through
		// callers that only catch TelegramException.
		Preconditions.checkArgument(getSoftwareVersion() == 2.9 || getSoftwareVersion() == 3.0,
				"Wrong version, should be 2.9, was: " + getSoftwareCode());
		Preconditions.checkArgument(getDeviceType() == 8, "Wrong device type, should be 8, was: " + getDeviceType());
	}
	
	public Variant getVariant() {
		// Bit 13 (0x2000) set selects P0; clear selects P1.
		return (getConfigWord() & 0b0010_0000_0000_0000L) == 0b0010_0000_0000_0000L ? Variant.P0 : Variant.P1;
	}
	
	@Override
	@Deprecated
	public int getFrameNumber() {
		// Telegrams of this type have no frame number, so any inherited code that calls this
		// method fails with an Error.
		throw new Error("Don't call this");
	}
	
	@Override
	public Optional<Integer> getStatus() {
		return getVariant() != Variant.P0 ? Optional.<Integer> absent()
				: Optional.of(Integer.valueOf(buffer.getShort(24)));
	}
	
	@Override
	public Optional<Double> getCValue() {
		return getVariant() == Variant.P1 ? Optional.<Double> absent()
				: Optional.of((buffer.getInt(19) & 0x00FFFFFF) / 10.0);
	}
	
	public enum Variant {
		P0,
		P1
	}
}
