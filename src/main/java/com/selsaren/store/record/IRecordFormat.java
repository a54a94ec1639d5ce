package com.selsaren.store.record;

import java.io.Serializable;
import java.util.List;

/**
 * Describes the fields of records: names, types, defaults.
 *
 */
public interface IRecordFormat extends Serializable {

	/** The value given to a field when no value can be computed for it */
	Object GLOBAL_DEFAULT_OBJECT = "N/A";

	/** @return the names of the fields, in order */
	List<String> getFieldNames();

	/** @return the number of fields */
	int getFieldCount();

	/** @return the name of a field */
	String getFieldName(int fieldIndex);

	/** @return the index of a field, -1 if the format has no such field */
	int getFieldIndex(String fieldName);

	/** @return the default value of a field */
	Object getDefault(int fieldIndex);

	/** @return the class of the values of a field */
	Class<?> getContentClass(int fieldIndex);

	/** @return the number of fields of primitive type */
	int getPrimitiveFieldCount();

	/** @return the number of fields of object type */
	int getObjectFieldCount();

	/** @return true when the field holds primitive values */
	boolean isPrimitive(int fieldIndex);

	/** @return the type of a field, see {@link com.selsaren.store.Types} */
	int getType(int fieldIndex);

	/** Writes the default value of a field into a record */
	void writeDefault(IWritableRecord record, int fieldIndex);

	/**
	 * Writes the default value of a field into the selected rows of a block.
	 *
	 * @param records the block
	 * @param fieldIndex the field
	 * @param rowMask the rows to write
	 * @param selectedRows the number of rows of the mask to use
	 * @return the number of rows written
	 */
	int writeDefault(IWritableRecordBlock<?> records, int fieldIndex, int[] rowMask, int selectedRows);

	/** @return a new record holding the default values */
	IWritableRecord newRecord();

	/** @return a new record holding the given values */
	IRecord newRecord(Object... fieldsValue);

}
