package com.a.a.e;

public final class b_2 {

	/**
	 * Checks that the {@code long} value can be represented as a byte
	 * and returns the corresponding {@code byte} value.
	 *
	 * @param value value to be converted
	 * @return the {@code byte} value
	 * @throws IllegalArgumentException if the specified {@code long}
	 * value is out of the byte range
	 */
	public static byte a(long value) {
		// The arithmetic shift keeps the sign, so only 0 to 255 pass. 200 becomes the byte -56,
		// while -1 and 256 both throw.
		if (value >> 8 != 0) {
			throw new IllegalArgumentException("Out of range: " + value);
		}
		return (byte) value;
	}

	/**
	 * Returns the unsigned {@code int} value represented by the given {@code byte}
	 * value.
	 *
	 * @param value the {@code byte} value to convert
	 * @return the value converted to an unsigned {@code int}
	 */
	public static int a(byte value) {
		// Ensure we're not sensitive to sign extension
		return value & 0xFF;
	}
}
