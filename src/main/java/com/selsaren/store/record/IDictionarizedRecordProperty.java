package com.selsaren.store.record;

import com.selsaren.dic.IDictionary;

/**
 * A record property whose values are kept in a dictionary.
 *
 */
public interface IDictionarizedRecordProperty extends IRecordProperty {

	/** @return the dictionary of the field values */
	IDictionary<Object> getDictionary();

	/**
	 * @param record a record
	 * @return the position in the dictionary of the record's value
	 */
	int getDictionarizedValue(Object record);

}
