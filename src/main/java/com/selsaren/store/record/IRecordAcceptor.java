package com.selsaren.store.record;

/**
 * Receives the field values of a record.
 *
 */
public interface IRecordAcceptor {

	/**
	 * Accepts a value for a field.
	 *
	 * @param position the field position
	 * @param value the value
	 */
	void write(int position, Object value);

}
