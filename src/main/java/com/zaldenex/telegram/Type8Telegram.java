package com.zaldenex.telegram;

import com.a.a.a.h;
import com.a.a.a.i;

public class Type8Telegram extends BmpTelegram {
	
	protected Type8Telegram(Telegram telegram, h<String> password) throws PasswordException, TelegramException {
		super(telegram, password);
		checkLength();
	}
	
	@Override
	public h<Double> getUValue() {
		if (getVariant() == Variant.P1) {
			return h.e();
		} else {
			return h.b(((buffer.get(43) & 0xFF) << 8 | buffer.get(42) & 0xFF) / 10.0);
		}
	}
	
	@Override
	public h<Double> getUCn() {
		return getVariant() == Variant.P0 ? h.<Double> e()
				: h.b(buffer.getShort(18) / 10.0);
	}
	
	@Override
	public h<Double> getUCn1() {
		return getVariant() == Variant.P0 ? h.<Double> e()
				: h.b(buffer.getShort(20) / 10.0);
	}
	
	@Override
	public h<Double> getUCn2() {
		return getVariant() == Variant.P0 ? h.<Double> e()
				: h.b(buffer.getShort(22) / 10.0);
	}
	
	public void checkLength() {
		i.b(getSoftwareVersion() == 2.9 || getSoftwareVersion() == 3.0,
				"Wrong version, should be 2.9, was: " + getSoftwareCode());
		i.b(getDeviceType() == 8, "Wrong device type, should be 8, was: " + getDeviceType());
	}
	
	public Variant getVariant() {
		return (getConfigWord() & 0b0010_0000_0000_0000L) == 0b0010_0000_0000_0000L ? Variant.P0 : Variant.P1;
	}
	
	@Override
	@Deprecated
	public int getFrameNumber() {
		throw new Error("Don't call this");
	}
	
	@Override
	public h<Integer> getStatus() {
		return getVariant() != Variant.P0 ? h.<Integer> e()
				: h.b(Integer.valueOf(buffer.getShort(24)));
	}
	
	@Override
	public h<Double> getCValue() {
		return getVariant() == Variant.P1 ? h.<Double> e()
				: h.b((buffer.getInt(19) & 0x00FFFFFF) / 10.0);
	}
	
	public enum Variant {
		P0,
		P1
	}
}
