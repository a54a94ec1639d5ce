package com.selsaren.chunk;

/**
 * Reads the values of an array by row.
 */
public interface IArrayReader {

	/**
	 * @param row a row
	 * @return the value of the row, boxed, null when none
	 */
	Object read(int row);

	/**
	 * @param row a row
	 * @return true when the row holds no value
	 */
	boolean isNull(int row);

	/**
	 * @param row a row
	 * @return the value of the row
	 */
	boolean readBoolean(int row);

	/**
	 * @param row a row
	 * @return the value of the row
	 */
	int readInt(int row);

	/**
	 * @param row a row
	 * @return the value of the row
	 */
	long readLong(int row);

	/**
	 * @param row a row
	 * @return the value of the row
	 */
	float readFloat(int row);

	/**
	 * @param row a row
	 * @return the value of the row
	 */
	double readDouble(int row);

}
