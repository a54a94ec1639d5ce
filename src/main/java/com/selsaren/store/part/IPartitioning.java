package com.selsaren.store.part;

import gnu.trove.map.TIntIntMap;

/**
 * Splits the records of a store into partitions, from the values of some of their fields.
 *
 */
public interface IPartitioning {

	/** @return the indexes of the fields the partitioning depends on */
	int[] getPartitioningFields();

	/** @return the number of partitions */
	int getCardinality();

	/**
	 * @param record the values of a record, one per store field
	 * @return the partition of the record
	 */
	int getPartitionId(Object[] record);

	/**
	 * Projects a partition of a finer partitioning onto this one.
	 *
	 * @param finerPartitioning a partitioning that implies this one
	 * @param fieldMapping maps the fields of the finer partitioning to the fields of this one
	 *        (null or absent keys: same index)
	 * @param finerPartitionId a partition of the finer partitioning
	 * @return the partition of this partitioning holding all the records of the finer partition
	 */
	int getPartitionId(IPartitioning finerPartitioning, TIntIntMap fieldMapping, int finerPartitionId);

	/**
	 * @param other another partitioning
	 * @param fieldMapping maps the fields of the other partitioning to the fields of this one
	 * @return true when each partition of the other partitioning lies in one partition of this one
	 */
	boolean isImpliedBy(IPartitioning other, TIntIntMap fieldMapping);

}
