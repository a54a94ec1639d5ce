package com.selsaren.store.record;

/**
 * Reads the fields of a record, by position or by name.
 *
 */
public interface IRecordReader {

	/** @return the format of the record */
	IRecordFormat getFormat();

	/** @return true when the field holds no value */
	boolean isNull(int position);

	/** @return the value of the field at the given position */
	Object read(int position);

	/** @return the value of the field with the given name */
	Object read(String fieldName);

	/**
	 * Typed reads: the field must hold a value of a matching kind. In ARecordReader, a null value
	 * fails on unboxing.
	 */
	boolean readBoolean(int position);

	/**
	 * In ARecordReader, any Number is converted, so a long field read as int keeps only its low 32
	 * bits.
	 */
	int readInt(int position);

	long readLong(int position);

	double readDouble(int position);

	float readFloat(int position);

	/** @return the hash code of the value of a field */
	int readHashCode(int fieldIndex);

	/**
	 * Copies the values of the record into a tuple.
	 *
	 * @param tuple the tuple to fill, at least as long as the record
	 */
	void transfer(Object[] tuple);

	/**
	 * Writes the values of the record into an acceptor.
	 *
	 * @param acceptor the acceptor receiving each field value
	 */
	void transfer(IRecordAcceptor acceptor);

	/** @return a copy of this record, detached from its source */
	IRecordReader clone();

}
