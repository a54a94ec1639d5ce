package com.selsaren.store.part;

import com.selsaren.store.record.IRecordFormat;

/**
 * A partitioning described by field names, made concrete on a record format.
 *
 */
public interface IPartitioningDescription {

	/**
	 * @param format the format of the records of the store
	 * @return the partitioning of the store
	 */
	IPartitioning createPartitioning(IRecordFormat format);

}
