package com.syvirel.biz.pivot.query.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

/**
 * Utility methods used by several drillthrough classes.
 */
public class DrillthroughUtils {

	/** NO_ENTRY */
	public static final int NO_ENTRY = -1;

	/**
	 * Produces the tuple associated to the record and its dictionaries, assuming they all have the same size.
	 * 
	 * @param record the record
	 * @param dictionaries the dictionaries.
	 */
	public static Object[] tuple(IRecordReader record, IDictionary<?>[] dictionaries) {
		// Reads as many fields as the record format has, so dictionaries must be at least that
		// long.
		return doTuple(record, dictionaries, record.getFormat().getFieldCount());
	}

	/**
	 * Tuplize.
	 * 
	 * @param record the record
	 * @param dictionaries the dictionaries.
	 */
	public static Object[] tuplize(IRecordReader record, IDictionary<?>[] dictionaries) {
		// Reads only the first dictionaries.length fields and ignores any later ones.
		return doTuple(record, dictionaries, dictionaries.length);
	}

	/**
	 * Tuplize.
	 * 
	 * @param record
	 *            the record
	 * @param dictionaries
	 *            the involved dictionaries
	 * @param numFields
	 *            the number of fields to read
	 */
	protected static Object[] doTuple(IRecordReader record, IDictionary<?>[] dictionaries, int numFields) {
		final IRecordFormat format = record.getFormat();
		final Object[] tuple = new Object[numFields];
		for (int f = 0; f < numFields; ++f) {
			// Null fields stay null without touching the dictionary.
			if (record.isNull(f)) {
				tuple[f] = null;
				continue;
			}
			int type = format.getType(f);
			if (Types.isDictionary(type)) {
				// A dictionary-typed field stores an int position that the dictionary maps back to
				// the value. dictionaries[f] must be non-null for such a field.
				tuple[f] = dictionaries[f].read(record.readInt(f));
			} else {
				tuple[f] = record.read(f);
			}
		}
		return tuple;
	}

}
