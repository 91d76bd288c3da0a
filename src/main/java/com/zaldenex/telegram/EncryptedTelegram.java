/*
 * Decodes RKP-family frames whose payload may be scrambled, and reads voltage, status and C values
 * at offsets that differ from the plain RKP layout. The constructor first runs the superclass
 * setup, then checkLength, then decodeIfKeyed. decodeIfKeyed overwrites the payload from byte 14
 * onward in the shared buffer, so every getter afterwards reads decoded bytes. Each getter checks
 * getFrameNumber and returns absent for frames that do not carry its field.
 */
package com.zaldenex.telegram;

import com.google.common.base.Optional;
import com.google.common.primitives.UnsignedBytes;

import java.nio.Buffer;

public class EncryptedTelegram extends RkpTelegram {
	
	protected EncryptedTelegram(Telegram telegram, Optional<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		checkLength();
		decodeIfKeyed();
	}
	
	private void decodeIfKeyed() {
		// Unscrambling needs a non-empty password and a nonzero frame id at byte 13; otherwise the
		// received bytes stay as they are.
		if (password.isPresent() && !password.get().isEmpty() && getFrameId() != 0) {
			// The password must be decimal text, or parseInt throws NumberFormatException. It is
			// cut to 16 bits, so "70000" becomes 4464.
			short password = (short) Integer.parseInt(this.password.get());
			byte[] unscrambled = unscramble(getPayloadBytes(), UnsignedBytes.checkedCast(getFrameId()), password, getRawSerial());
			writePayload(unscrambled);
		}
	}
	
	private void writePayload(byte[] payload) {
		((Buffer) buffer).position(14);
		buffer.put(payload);
	}
	
	@Override
	public Optional<Double> getUValue() {
		if (this.getFrameNumber() != 22) {
			return Optional.absent();
		} else {
			// This reads an unsigned 16-bit word in tenths, so raw 2305 gives 230.5.
			return Optional.of((buffer.getShort(22) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public Optional<Double> getUCn() {
		if (this.getFrameNumber() != 19) {
			return Optional.absent();
		} else {
			return Optional.of((buffer.getShort(24) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public Optional<Double> getUCn1() {
		if (this.getFrameNumber() != 19) {
			return Optional.absent();
		} else {
			return Optional.of((buffer.getShort(26) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public Optional<Double> getUCn2() {
		if (this.getFrameNumber() != 19) {
			return Optional.absent();
		} else {
			return Optional.of((buffer.getShort(28) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public void checkLength() throws TelegramException {
		// The minimum of 36 is higher than RKP's 30 because the fields here sit further into the
		// frame.
		if (getExpectedLength() < 36) {
			throw new TelegramException("Telegram too short (at least 36), was: " + getExpectedLength());
		}
	}
	
	public int getFrameId() {
		return UnsignedBytes.toInt(buffer.get(13));
	}
	
	public byte[] getPayloadBytes() {
		((Buffer) buffer).position(14);
		byte[] payloadBytes = new byte[buffer.remaining()];
		buffer.get(payloadBytes);
		return payloadBytes;
	}
	
	@Override
	public Optional<Integer> getStatus() {
		int frameNumber = getFrameNumber();
		if (frameNumber == 19 || frameNumber == 22) {
			return Optional.of(buffer.getShort(14) & 0xFFFF);
		} else {
			return Optional.absent();
		}
	}
	
	@Override
	public Optional<Double> getCValue() {
		if (getFrameNumber() != 19) {
			return Optional.absent();
		} else {
			return Optional.of((buffer.getShort(22) & 0xFFFF) / 10.0);
		}
	}
}
