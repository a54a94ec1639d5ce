package com.selsaren.chunk;

/**
 * A table of values read by row and column.
 */
public interface ITable {

	/**
	 * @param row a row
	 * @param column a column
	 * @return true when the cell holds no value
	 */
	boolean isNull(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value, boxed
	 */
	Object read(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value
	 */
	boolean readBoolean(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value
	 */
	int readInt(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value
	 */
	long readLong(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value
	 */
	double readDouble(int row, int column);

	/**
	 * @param row a row
	 * @param column a column
	 * @return the value
	 */
	float readFloat(int row, int column);

}
