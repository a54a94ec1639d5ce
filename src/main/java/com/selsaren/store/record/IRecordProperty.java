package com.selsaren.store.record;

import com.syvirel.fwk.IProperty;

/**
 * A property that reads one field of a record.
 *
 */
public interface IRecordProperty extends IProperty {

	/** @return the index of the field read by this property */
	int getFieldIndex();

}
