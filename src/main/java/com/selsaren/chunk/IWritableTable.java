package com.selsaren.chunk;

/**
 * A table whose values are written by row and column.
 */
public interface IWritableTable extends ITable {

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value, boxed
	 */
	void write(int row, int column, Object value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value
	 */
	void writeBoolean(int row, int column, boolean value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value
	 */
	void writeInt(int row, int column, int value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value
	 */
	void writeLong(int row, int column, long value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value
	 */
	void writeDouble(int row, int column, double value);

	/**
	 * @param row a row
	 * @param column a column
	 * @param value the value
	 */
	void writeFloat(int row, int column, float value);

}
