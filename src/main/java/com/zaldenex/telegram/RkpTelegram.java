/*
 * Reads RKP and RKR frames from device id 1. The frame number is taken directly from byte 11, and
 * only 19 (RKP1), 22, 23 and 24 (RKR1 to RKR3) are accepted. The constructor runs checkLength
 * after the superclass setup, so any other device, frame, or length under 30 fails construction.
 * Getters return unsigned 16-bit values in tenths only for frame 19 or frame 22. C is never
 * present.
 */
package com.zaldenex.telegram;

import com.google.common.base.Optional;
import com.google.common.primitives.UnsignedBytes;

public class RkpTelegram extends BmpTelegram {
	
	protected RkpTelegram(Telegram telegram, Optional<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		checkLength();
	}
	
	@Override
	public Optional<Double> getUValue() {
		if (getFrameNumber() != 22) {
			return Optional.absent();
		} else {
			// Frame 22 puts U at byte 20, while frame 19 uses the same offset for UCn.
			return Optional.of((buffer.getShort(20) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public Optional<Double> getUCn() {
		if (getFrameNumber() != 19) {
			return Optional.absent();
		} else {
			return Optional.of((buffer.getShort(20) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public Optional<Double> getUCn1() {
		if (getFrameNumber() != 19) {
			return Optional.absent();
		} else {
			return Optional.of((buffer.getShort(22) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public Optional<Double> getUCn2() {
		if (getFrameNumber() != 19) {
			return Optional.absent();
		} else {
			return Optional.of((buffer.getShort(24) & 0xFFFF) / 10.0);
		}
	}
	
	public void checkLength() throws TelegramException {
		// The device is checked first, so a wrong device is reported even when the length or frame
		// is also wrong.
		if (getDeviceId() != 1) {
			throw new TelegramException("Device ID not standard: " + getDeviceIdName());
		}
		if (getExpectedLength() < 30) {
			throw new TelegramException("Telegram too short(at least 30), was: " + getExpectedLength());
		}
		// Frames 23 and 24 pass validation but return absent from every value getter.
		switch (getFrameNumber()) {
		case 19:
		case 22:
		case 23:
		case 24:
			break;
		default:
			throw new TelegramException("Frame identifier not correct: " + getFrameName());
		}
	}
	
	@Override
	@Deprecated
	public int getFrameNumber() {
		return UnsignedBytes.toInt(buffer.get(11));
	}
	
	@Override
	public String getFrameName() {
		String name;
		switch (getFrameNumber()) {
		case 19:
			name = "RKP1";
			break;
		case 22:
			name = "RKR1";
			break;
		case 23:
			name = "RKR2";
			break;
		case 24:
			name = "RKR3";
			break;
		default:
			name = "unknown";
			break;
		}
		return name;
	}
	
	@Override
	public Optional<Integer> getStatus() {
		int frameNumber = getFrameNumber();
		if (frameNumber == 19 || frameNumber == 22) {
			// Status is the unsigned 16-bit word at byte 12, returned as a raw number and not
			// scaled.
			return Optional.of(buffer.getShort(12) & 0xFFFF);
		} else {
			return Optional.absent();
		}
	}
	
	@Override
	public Optional<Double> getCValue() {
		return Optional.absent(); // RKP Family doesn't have c value
	}
}
