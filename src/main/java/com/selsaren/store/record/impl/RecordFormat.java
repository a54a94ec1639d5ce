package com.selsaren.store.record.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IWritableByteRecord;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.IByteRecordFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record format given by field names, types and defaults.
 *
 */
public class RecordFormat implements IByteRecordFormat {

	private static final long serialVersionUID = 1L;

	/** Field names */
	protected final String[] names;
	/** Field types, see {@link Types} */
	protected final int[] types;
	/** Default values */
	protected final Object[] defaults;
	/** Field name to index */
	protected final Map<String, Integer> indexes;
	/** The dictionaries of the dictionarized fields (null for the other fields), null for none */
	protected final IWritableDictionary<Object>[] dictionaries;

	/**
	 * A format whose defaults are the defaults of the types.
	 *
	 * @param names the field names
	 * @param types the field types
	 */
	public RecordFormat(String[] names, int[] types) {
		this(names, types, null);
	}

	/**
	 * @param names the field names
	 * @param types the field types
	 * @param defaults the default values, null for the defaults of the types
	 */
	public RecordFormat(String[] names, int[] types, Object[] defaults) {
		this(names, types, defaults, null);
	}

	/**
	 * @param names the field names
	 * @param types the field types
	 * @param defaults the default values, null for the defaults of the types
	 * @param dictionaries the dictionaries of the dictionarized fields, shared with the store they
	 *        come from (null for the other fields), null for none
	 */
	public RecordFormat(String[] names, int[] types, Object[] defaults, IWritableDictionary<Object>[] dictionaries) {
		// names, types and dictionaries are kept, not copied. types must be at least as long as
		// names.
		this.names = names;
		this.dictionaries = dictionaries;
		this.types = types;
		this.defaults = new Object[names.length];
		this.indexes = new HashMap<>();
		for (int i = 0; i < names.length; i++) {
			// A missing array or a null entry falls back to the type default, so a null given as a
			// default never replaces it.
			this.defaults[i] = defaults != null && defaults[i] != null ? defaults[i] : Types.getDefaultValue(types[i]);
			// With duplicate names, the last index wins.
			indexes.put(names[i], i);
		}
	}

	@Override
	public List<String> getFieldNames() {
		// A read-only view over the names array.
		return Collections.unmodifiableList(Arrays.asList(names));
	}

	@Override
	public int getFieldCount() {
		return names.length;
	}

	@Override
	public String getFieldName(int fieldIndex) {
		return names[fieldIndex];
	}

	@Override
	public int getFieldIndex(String fieldName) {
		Integer i = indexes.get(fieldName);
		return i == null ? -1 : i;
	}

	@Override
	public Object getDefault(int fieldIndex) {
		return defaults[fieldIndex];
	}

	/** @return the dictionary of a dictionarized field, null for the other fields */
	public IWritableDictionary<Object> getDictionary(int fieldIndex) {
		return dictionaries == null ? null : dictionaries[fieldIndex];
	}

	/** Puts the values of the dictionarized fields of a record in their dictionaries */
	public void dictionarize(Object[] values) {
		// Only the first values.length fields are mapped; without dictionaries, nothing is done.
		for (int i = 0; dictionaries != null && i < values.length; i++) {
			if (dictionaries[i] != null) {
				dictionaries[i].map(values[i]);
			}
		}
	}

	@Override
	public Class<?> getContentClass(int fieldIndex) {
		return Types.getTypeClass(types[fieldIndex]);
	}

	@Override
	public int getPrimitiveFieldCount() {
		int n = 0;
		for (int t : types) {
			if (Types.isPrimitive(t)) {
				n++;
			}
		}
		return n;
	}

	@Override
	public int getObjectFieldCount() {
		// Example: three fields, two of them primitive, give 1.
		return types.length - getPrimitiveFieldCount();
	}

	@Override
	public boolean isPrimitive(int fieldIndex) {
		return Types.isPrimitive(types[fieldIndex]);
	}

	@Override
	public int getType(int fieldIndex) {
		return types[fieldIndex];
	}

	@Override
	public void writeDefault(IWritableRecord record, int fieldIndex) {
		record.write(fieldIndex, defaults[fieldIndex]);
	}

	@Override
	public int writeDefault(IWritableRecordBlock<?> records, int fieldIndex, int[] rowMask, int selectedRows) {
		// Only the first selectedRows entries of rowMask are used, and each one is a row of the
		// block.
		for (int i = 0; i < selectedRows; i++) {
			records.write(rowMask[i], fieldIndex, defaults[fieldIndex]);
		}
		return selectedRows;
	}

	@Override
	public IWritableByteRecord newRecord() {
		// Starts from the defaults, not from nulls.
		return new Record(this);
	}

	@Override
	public IRecord newRecord(Object... fieldsValue) {
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			// Example: a three-field format given one value converts it to the first field's type
			// and takes the defaults for the other two. Extra values are ignored.
			values[i] = i < fieldsValue.length ? Types.convert(types[i], fieldsValue[i]) : defaults[i];
		}
		return new Record(this, values);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RecordFormat[");
		for (int i = 0; i < names.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(names[i]).append(':').append(Types.getTypeString(types[i]));
		}
		return sb.append(']').toString();
	}

}
