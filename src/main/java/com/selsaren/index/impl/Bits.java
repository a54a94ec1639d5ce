package com.selsaren.index.impl;

/**
 * Packing of two integers in a long, and flags set in a long.
 * <p>
 * {@link #pack(int, int)} puts the first integer in the high 32 bits and the second in the low
 * 32 bits; flags are single bits of the high half.
 */
public class Bits {

	private Bits() {
	}

	/**
	 * @param first stored in the high 32 bits
	 * @param second stored in the low 32 bits
	 * @return both integers in one long
	 */
	public static long pack(int first, int second) {
		// The mask stops a negative second value from sign-extending over the high half. For
		// example, pack(1, -1) is 0x00000001FFFFFFFF, not -1.
		return ((long) first << 32) | (second & 0xFFFFFFFFL);
	}

	/**
	 * @param packed a value built by {@link #pack(int, int)}
	 * @return the first integer
	 */
	public static int unpack1(long packed) {
		// The cast keeps the low 32 bits of the shifted value, so a negative first value comes
		// back unchanged.
		return (int) (packed >>> 32);
	}

	/**
	 * @param packed a value built by {@link #pack(int, int)}
	 * @return the second integer
	 */
	public static int unpack2(long packed) {
		return (int) packed;
	}

	/**
	 * @param value a value
	 * @param flags the bits to set
	 * @return the value with the flags set
	 */
	public static long setFlags(long value, long flags) {
		return value | flags;
	}

	/**
	 * @param value a value
	 * @param flags the bits to test
	 * @return true when all the flags are set in the value
	 */
	public static boolean isSet(long value, long flags) {
		return (value & flags) == flags;
	}
}
