package com.selsaren.plan;

import gnu.trove.set.TIntSet;

/**
 * What a committed transaction changed in one selection.
 *
 */
public interface ITransactionContent {

	/** @return the selection */
	int getSelectionId();

	/** @return the partitions of the selection that have changes */
	TIntSet getAvailablePartitionIds();

}
