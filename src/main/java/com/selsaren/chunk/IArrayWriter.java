package com.selsaren.chunk;

/**
 * Writes the values of an array by row.
 */
public interface IArrayWriter {

	/**
	 * @param row a row
	 * @param value the value, boxed
	 */
	void write(int row, Object value);

	/**
	 * Writes a value; by default boxed, through {@link #write(int, Object)}.
	 *
	 * @param row a row
	 * @param value the value
	 */
	default void writeBoolean(int row, boolean value) {
		// The default boxes the value. An implementation that overrides only write(int, Object)
		// still gets every typed write through it, and one with primitive storage overrides these
		// methods to skip the boxing.
		write(row, value);
	}

	/**
	 * @param row a row
	 * @param value the value
	 * @see #writeBoolean(int, boolean)
	 */
	default void writeInt(int row, int value) {
		// Boxed to Integer. The implementation then decides whether to narrow or widen the value.
		write(row, value);
	}

	/**
	 * @param row a row
	 * @param value the value
	 * @see #writeBoolean(int, boolean)
	 */
	default void writeLong(int row, long value) {
		write(row, value);
	}

	/**
	 * @param row a row
	 * @param value the value
	 * @see #writeBoolean(int, boolean)
	 */
	default void writeFloat(int row, float value) {
		write(row, value);
	}

	/**
	 * @param row a row
	 * @param value the value
	 * @see #writeBoolean(int, boolean)
	 */
	default void writeDouble(int row, double value) {
		write(row, value);
	}

	/**
	 * Adds to the value of a row.
	 *
	 * @param row a row
	 * @param value the value to add
	 */
	void addInt(int row, int value);

	/**
	 * Adds to the value of a row.
	 *
	 * @param row a row
	 * @param value the value to add
	 */
	void addLong(int row, long value);

	/**
	 * Adds to the value of a row.
	 *
	 * @param row a row
	 * @param value the value to add
	 */
	void addFloat(int row, float value);

	/**
	 * Adds to the value of a row.
	 *
	 * @param row a row
	 * @param value the value to add
	 */
	void addDouble(int row, double value);

}
