package com.syvirel.biz.pivot.transaction.feed;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;

import java.util.List;

/**
 * Data feed from a single data source.
 *
 */
public interface IDataFeed {

	/**
	 * Get identifier
	 * 
	 * @return Identifier
	 */
	public int getId();

	/**
	 * Perform add and/or removal of feed entries.
	 * 
	 * @param pivotId Pivot identifier
	 * @param addBlock Records to add
	 * @param removeBlock Records to remove
	 * @param headProducedRecords Head produced records
	 * 
	 * @throws ActivePivotTransactionException Transaction exception
	 */
	public void updateAll(
			int pivotId,					// Source pivot identifier
			IRecordBlock<? extends IRecordReader> addBlock,			// Added rows 
			IRecordBlock<? extends IRecordReader> removeBlock,		// Removed rows
			List<int[]> headProducedRecords
		) throws ActivePivotTransactionException;

	/**
	 * Get number of additions
	 * 
	 * @return Number of additions.
	 */
	public long getNumAdds();
	
	/**
	 * Get number of removals
	 * 
	 * @return Number of removals.
	 */
	public long getNumRemovals();

}
