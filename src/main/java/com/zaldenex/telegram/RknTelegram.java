/*
 * Reads RKN frames numbered 17 to 24 (RKN1 to RKN8) from device id 1 or 2. The frame code lives at
 * byte 11 or byte 13, depending on the CI field, and its bit 5 is cleared to get the frame number.
 * The constructor runs the superclass setup, then checkLength, which also sets extended, then
 * decodeIfKeyed, which unscrambles the payload in place. The payload starts at byte 14 for frames
 * above 22 and at byte 16 otherwise. getPayloadBytes and writePayload repeat that rule so that
 * decoded bytes go back where they came from.
 */
package com.zaldenex.telegram;

import com.google.common.base.Optional;
import com.google.common.primitives.UnsignedBytes;

import java.nio.Buffer;

public class RknTelegram extends BmpTelegram {
	
	/**
	 * Only checkLength sets this flag; it stays false for device 2 unless that device's software
	 * version is 2.7. When true, getUValue, getUCn and getCValue use the extended offsets.
	 */
	boolean extended;
	
	protected RknTelegram(Telegram telegram, Optional<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		checkLength();
		decodeIfKeyed();
	}
	
	private void decodeIfKeyed() {
		boolean passwordEmpty;
		try {
			passwordEmpty = password.get().isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
			passwordEmpty = true;
		}
		// Unscrambling needs a non-empty password and bit 5 of the frame code clear. The device id
		// at byte 12 is passed to unscramble.
		if (password.isPresent() && !passwordEmpty && isFrameStandard()) {
			short password = (short) Integer.parseInt(this.password.get());
			byte[] decoded = unscramble(getPayloadBytes(), UnsignedBytes.checkedCast(getDeviceId2()), password, getRawSerial());
			writePayload(decoded);
		}
	}
	
	private void writePayload(byte[] payload) {
		// For example, frame 23 writes from byte 14 and frame 19 writes from byte 16.
		if (getFrameNumber() > 22) {
			((Buffer) buffer).position(14);
		} else {
			((Buffer) buffer).position(16);
		}
		buffer.put(payload);
	}
	
	@Override
	public Optional<Double> getUValue() {
		Optional<Double> value;
		if (extended) {
			try {
				// In extended telegrams U sits at byte 42. A read past the buffer end gives absent
				// instead of an exception.
				value = Optional.of((buffer.getShort(42) & 0xFFFF) / 10.0);
			} catch (Exception e) {
				value = Optional.absent();
			}
		} else {
			if (getFrameNumber() >= 17 && getFrameNumber() <= 22) {
				value = Optional.of((buffer.getShort(20) & 0xFFFF) / 10.0);
			} else {
				value = Optional.absent();
			}
		}
		return value;
	}
	
	@Override
	public Optional<Double> getUCn() {
		if (extended) {
			return Optional.of((buffer.getShort(34) & 0xFFFF) / 10.0);
		} else if (getFrameNumber() == 19 || getFrameNumber() == 21 || getFrameNumber() == 22) {
			return Optional.of((buffer.getShort(28) & 0xFFFF) / 10.0);
		} else if (getFrameNumber() == 23) {
			 return Optional.of((buffer.getShort(14) & 0xFFFF) / 10.0);
		} else {
			return Optional.absent();
		}
	}
	
	@Override
	public Optional<Double> getUCn1() {
		if (getFrameNumber() == 17) {
			return Optional.of((buffer.getShort(42) & 0xFFFF) / 10.0);
		} else if (getFrameNumber() == 19 || getFrameNumber() == 22) {
			return Optional.of((buffer.getShort(32) & 0xFFFF) / 10.0);
		} else if (getFrameNumber() == 23) {
			 return Optional.of((buffer.getShort(16) & 0xFFFF) / 10.0);
		} else {
			return Optional.absent();
		}
	}
	
	@Override
	public Optional<Double> getUCn2() {
		if (getFrameNumber() == 19 || getFrameNumber() == 22) {
			return Optional.of((buffer.getShort(34) & 0xFFFF) / 10.0);
		} else if (getFrameNumber() == 23) {
			 return Optional.of((buffer.getShort(18) & 0xFFFF) / 10.0);
		} else {
			return Optional.absent();
		}
	}
	
	public void checkLength() throws TelegramException {
		if (getExpectedLength() < 38) {
			throw new TelegramException("Telegram too short (at least 38), was: " + getExpectedLength());
		}
		// Device 2 frames skip the frame-number check below, so any frame code is accepted for
		// them.
		if (getDeviceId() != 1 && getDeviceId() != 2) {
			throw new TelegramException("Device ID not standard: " + getDeviceIdName());
		}
		if (getDeviceId() == 2) {
			if (getSoftwareVersion() == 2.7) {
				extended = true;
			}
		} else {
			extended = false;
			switch (getFrameNumber()) {
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				break;
			default:
				throw new TelegramException("Frame identifier not correct: " + getFrameName());
			}
		}
	}
	
	public boolean isFrameStandard() {
		// This is true exactly when bit 5 (0x20) of the frame code is clear: 0x13 passes and 0x33
		// does not.
		return readFrameCode() == (readFrameCode() & 0b11011111);
	}
	
	public int readFrameCode() {
		// A CI field of 0xB2 moves the frame code from byte 13 to byte 11.
		if (getCiField() == 0xB2) {
			return UnsignedBytes.toInt(buffer.get(11));
		} else {
			return UnsignedBytes.toInt(buffer.get(13));
		}
	}
	
	public int getDeviceId2() {
		return UnsignedBytes.toInt(buffer.get(12));
	}
	
	public byte[] getPayloadBytes() {
		if (getFrameNumber() > 22) {
			((Buffer) buffer).position(14);
		} else {
			((Buffer) buffer).position(16);
		}
		byte[] payloadBytes = new byte[buffer.remaining()];
		buffer.get(payloadBytes);
		return payloadBytes;
	}
	
	@Override
	@Deprecated
	public int getFrameNumber() {
		// Clearing bit 5 maps both 0x33 and 0x13 to 19, so the flagged and plain forms of a frame
		// share one number.
		return readFrameCode() & 0b11011111;
	}
	
	@Override
	public String getFrameName() {
		String name;
		int number = getFrameNumber();
		if (number >= 17 && number <= 24) {
			// Names count from 17, so frame 17 is RKN1 and 24 is RKN8.
			name = "RKN" + Integer.toString(number - 16);
		} else {
			name = "unknown";
		}
		return name;
	}
	
	@Override
	public Optional<Integer> getStatus() {
		int frameNumber = getFrameNumber();
		if (frameNumber >= 17 && frameNumber <= 22) {
			return Optional.of(buffer.getShort(14) & 0xFFFF);
		} else {
			return Optional.absent();
		}
	}
	
	@Override
	public Optional<Double> getCValue() {
		Optional<Double> value;
		if (extended) {
			try {
				String temp = "" + (buffer.get(19) & 0xFF) + (buffer.get(20) & 0xFF) + (buffer.get(21) & 0xFF);
				// The extended C value is a 20-bit little-endian count: byte 19 is low, byte 20 is
				// middle, and only the low nibble of byte 21 is used. Bytes 0x10, 0x27, 0x00 give
				// 10000, which is 1000.0.
				long cValue = (buffer.get(19) & 0xFF) | (buffer.get(20) & 0xFF)
						<< 8 | (buffer.get(21) & 0x0F) << 16;
				value = Optional.of(cValue / 10.0);
			} catch (Exception e) {
				value = Optional.absent();
			}
		} else {
			// Frames 17 to 22 carry C at byte 24, except frame 20.
			if (getFrameNumber() >= 17 && getFrameNumber() <= 22 && getFrameNumber() != 20) {
				value = Optional.of((buffer.getShort(24) & 0xFFFF) / 10.0);
			} else {
				value = Optional.absent();
			}
		}
		return value;
	}
}
