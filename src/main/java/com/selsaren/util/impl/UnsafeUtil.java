package com.selsaren.util.impl;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to {@link Unsafe}: atomic operations on fields located by their offset, and off-heap
 * memory.
 */
public class UnsafeUtil {

	/** The unsafe instance */
	protected static final Unsafe UNSAFE;
	static {
		try {
			// Read by reflection from a private static field; a failure aborts class
			// initialization, so every later use of this class fails.
			final Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			UNSAFE = (Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private UnsafeUtil() {}

	/**
	 * @param n a positive number
	 * @return the smallest order such that {@code 1 << order >= n} (0 for n at most 1)
	 */
	public static int getOrder(int n) {
		if (n <= 1) {
			return 0;
		}
		// getOrder(5) = 32 - numberOfLeadingZeros(4) = 32 - 29 = 3, as 1 << 3 = 8 >= 5; an exact
		// power of two, e.g. 8, also gives 3.
		return 32 - Integer.numberOfLeadingZeros(n - 1);
	}

	/**
	 * Offset of a field declared by the class or one of its super classes.
	 *
	 * @param clazz the class
	 * @param fieldName the name of the field
	 * @return the offset of the field
	 * @throws IllegalArgumentException if there is no such field
	 */
	public static long getFieldOffset(Class<?> clazz, String fieldName) {
		// Walks up the hierarchy because getDeclaredField sees only the fields declared by that
		// exact class.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return UNSAFE.objectFieldOffset(c.getDeclaredField(fieldName));
			} catch (NoSuchFieldException e) {
				// Look in the super class
			}
		}
		throw new IllegalArgumentException("No field " + fieldName + " in " + clazz);
	}

	public static boolean compareAndSwapInt(Object o, long offset, int expected, int value) {
		return UNSAFE.compareAndSwapInt(o, offset, expected, value);
	}

	public static boolean compareAndSwapLong(Object o, long offset, long expected, long value) {
		return UNSAFE.compareAndSwapLong(o, offset, expected, value);
	}

	public static boolean compareAndSwapObject(Object o, long offset, Object expected, Object value) {
		return UNSAFE.compareAndSwapObject(o, offset, expected, value);
	}

	public static Object getObjectVolatile(Object o, long offset) {
		return UNSAFE.getObjectVolatile(o, offset);
	}

	/**
	 * @param arrayClass the class of an array
	 * @return the offset of the first element of such arrays
	 */
	public static int arrayBaseOffset(Class<?> arrayClass) {
		return UNSAFE.arrayBaseOffset(arrayClass);
	}

	/**
	 * Allocates off-heap memory, to be released with {@link #freeMemory(long)}.
	 *
	 * @param bytes the number of bytes
	 * @return the address of the memory
	 */
	public static long allocateMemory(long bytes) {
		// The memory is neither zeroed nor reclaimed by the garbage collector; each address must
		// be passed to freeMemory exactly once.
		return UNSAFE.allocateMemory(bytes);
	}

	public static void freeMemory(long address) {
		UNSAFE.freeMemory(address);
	}

	/**
	 * The address must lie in a block from allocateMemory that is not yet freed; nothing is
	 * checked here.
	 */
	public static int getInt(long address) {
		return UNSAFE.getInt(address);
	}

	public static void putInt(long address, int value) {
		UNSAFE.putInt(address, value);
	}

	/**
	 * Copies memory between two locations, each one given by a base object (null for an
	 * off-heap address) and an offset.
	 */
	public static void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes) {
		UNSAFE.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);
	}

}
