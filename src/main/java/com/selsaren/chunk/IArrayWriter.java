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
	 * @param row a row
	 * @param value the value
	 */
	void writeBoolean(int row, boolean value);

	/**
	 * @param row a row
	 * @param value the value
	 */
	void writeInt(int row, int value);

	/**
	 * @param row a row
	 * @param value the value
	 */
	void writeLong(int row, long value);

	/**
	 * @param row a row
	 * @param value the value
	 */
	void writeFloat(int row, float value);

	/**
	 * @param row a row
	 * @param value the value
	 */
	void writeDouble(int row, double value);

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
