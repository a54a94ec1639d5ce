package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordProperty;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;

import java.util.Collections;
import java.util.List;

/**
 * A property reading one field of a record.
 *
 */
public class RecordProperty implements IRecordProperty {

	/**
	 * A record property has no nested steps, so its chain holds only itself, and its expression is
	 * its name.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the property */
	protected final String name;

	/** The index of the field read */
	protected final int fieldIndex;

	/** The class of the objects read */
	protected final Class<?> recordClass;

	/**
	 * @param name the name of the property
	 * @param fieldIndex the index of the field it reads
	 * @param recordClass the class of the objects it reads (a record reader)
	 */
	public RecordProperty(String name, int fieldIndex, Class<?> recordClass) {
		this.name = name;
		this.fieldIndex = fieldIndex;
		this.recordClass = recordClass;
	}

	@Override
	public int getFieldIndex() {
		return fieldIndex;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExpression() {
		return name;
	}

	@Override
	public List<IProperty> getPropertyChain() {
		return Collections.<IProperty>singletonList(this);
	}

	@Override
	public Object getValue(Object record) {
		// The record must be an IRecordReader; any other object fails the cast here instead of
		// giving null.
		return ((IRecordReader) record).read(fieldIndex);
	}

	@Override
	public void setValue(Object record, Object value) throws QuartetException {
		// Only acceptors can be written; other records get a QuartetException rather than a cast
		// failure.
		if (!(record instanceof IRecordAcceptor)) {
			throw new QuartetException("The record " + record + " cannot be written");
		}
		((IRecordAcceptor) record).write(fieldIndex, value);
	}

	/**
	 * Every field is final, so sharing this instance is enough as a clone.
	 */
	@Override
	public RecordProperty clone() {
		// Immutable
		return this;
	}

	@Override
	public String toString() {
		return name + "[" + fieldIndex + "]";
	}

}
