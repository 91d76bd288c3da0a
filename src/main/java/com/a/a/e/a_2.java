package com.a.a.e;

/**
 * Null elements throw NullPointerException. No arguments gives an empty array. The total length
 * must fit in an int.
 */
public final class a_2 {

	/**
	 * Returns a new byte array consisting of the elements from each array, in order.
	 *
	 * @param arrays the arrays to be concatenated, not null
	 * @return the new array containing the concatenated elements
	 * @throws NullPointerException if any of the arrays is {@code null}
	 */
	public static byte[] a(final byte[]... arrays) {

		int size = 0;
		for (byte[] array : arrays) {
			size += array.length;
		}

		byte[] concat = new byte[size];
		int pos = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, concat, pos, array.length);
			pos += array.length;
		}

		return concat;
	}
}
