package com.zaldenex.telegram;

import com.a.a.a.h;
import com.a.a.bytes.b_2;

public class RkpTelegram extends BmpTelegram {
	
	protected RkpTelegram(Telegram telegram, h<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		checkLength();
	}
	
	@Override
	public h<Double> getUValue() {
		if (getFrameNumber() != 22) {
			return h.e();
		} else {
			return h.b((buffer.getShort(20) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public h<Double> getUCn() {
		if (getFrameNumber() != 19) {
			return h.e();
		} else {
			return h.b((buffer.getShort(20) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public h<Double> getUCn1() {
		if (getFrameNumber() != 19) {
			return h.e();
		} else {
			return h.b((buffer.getShort(22) & 0xFFFF) / 10.0);
		}
	}
	
	@Override
	public h<Double> getUCn2() {
		if (getFrameNumber() != 19) {
			return h.e();
		} else {
			return h.b((buffer.getShort(24) & 0xFFFF) / 10.0);
		}
	}
	
	public void checkLength() throws TelegramException {
		if (getDeviceId() != 1) {
			throw new TelegramException("Device ID not standard: " + getDeviceIdName());
		}
		if (getExpectedLength() < 30) {
			throw new TelegramException("Telegram too short(at least 30), was: " + getExpectedLength());
		}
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
		return b_2.a(buffer.get(11));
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
	public h<Integer> getStatus() {
		int frameNumber = getFrameNumber();
		if (frameNumber == 19 || frameNumber == 22) {
			return h.b(buffer.getShort(12) & 0xFFFF);
		} else {
			return h.e();
		}
	}
	
	@Override
	public h<Double> getCValue() {
		return h.e(); // RKP Family doesn't have c value
	}
}
