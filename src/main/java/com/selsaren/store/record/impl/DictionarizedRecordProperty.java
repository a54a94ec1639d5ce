package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IDictionarizedRecordProperty;

/**
 * A property reading a dictionarized field of a record.
 *
 */
public class DictionarizedRecordProperty extends RecordProperty implements IDictionarizedRecordProperty {

	private static final long serialVersionUID = 1L;

	/** The dictionary of the field values */
	protected final IDictionary<Object> dictionary;

	/**
	 * @param name the name of the property
	 * @param fieldIndex the index of the field it reads
	 * @param recordClass the class of the objects it reads (a record reader)
	 * @param dictionary the dictionary of the field values
	 */
	public DictionarizedRecordProperty(String name, int fieldIndex, Class<?> recordClass, IDictionary<Object> dictionary) {
		// The dictionary is kept as given, shared with whoever passed it.
		super(name, fieldIndex, recordClass);
		this.dictionary = dictionary;
	}

	@Override
	public IDictionary<Object> getDictionary() {
		return dictionary;
	}

	@Override
	public int getDictionarizedValue(Object record) {
		// Reads the record's value through the property, then looks up its position in the
		// dictionary.
		return dictionary.getPosition(getValue(record));
	}

}
