package com.syvirel.biz.pivot.transaction.feed.impl;

import com.selsaren.agg.impl.Timestamp;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.FilteredRecordBlock;
import com.syvirel.biz.pivot.contribution.IContributionPipeline;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.fwk.filtering.ICondition;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * {@link IDataFeed} implementation that filters the added and removed facts according to the provided {@link ICondition}.
 *
 */
public class FilteredDataFeed extends DataFeed {

	/** The {@link ICondition} to apply on the added and removed facts */
	protected final ICondition condition;

	/**
	 * Constructor.
	 * 
	 * @param id the ID of the {@link DataFeed}
	 * @param timestamp the associated {@link Timestamp}
	 * @param condition the {@link ICondition} to apply on the fact
	 * @param contributionPipelines the {@link IContributionPipeline} classes
	 */
	public FilteredDataFeed(
			int id,
			Timestamp timestamp,
			ICondition condition,
			IContributionPipeline[] contributionPipelines) {
		super(id, timestamp, contributionPipelines);
		this.condition = condition;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateAll(
			int datastorePartitionId,
			IRecordBlock<? extends IRecordReader> adds,
			IRecordBlock<? extends IRecordReader> removals,
			List<int[]> dropConditionsFields) throws ActivePivotTransactionException {
		// Adds and removals are filtered with the same condition before the parent counts them, so
		// getNumAdds and getNumRemovals reflect only matching records.
		super.updateAll(
				datastorePartitionId,
				filter(adds),
				filter(removals),
				dropConditionsFields);
	}

	/**
	 * Filter the {@link IRecordReader}s accordingly to the {@link ICondition} to apply on the fact.
	 * 
	 * @param records the {@link IRecordReader}s to filter
	 * 
	 * @return the filtered {@link IRecordReader}s
	 */
	protected IRecordBlock<? extends IRecordReader> filter(IRecordBlock<? extends IRecordReader> records) {
		// A null condition passes the block through unchanged.
		if (null == condition) {
			return records;
		}

		TIntArrayList validPositions = new TIntArrayList();

		// Positions are indices into the original block in iteration order; if records 0 and 2 of
		// three match, validPositions holds [0, 2].
		int position = 0;
		for (IRecordReader record : records) {
			if (condition.evaluate(record)) {
				validPositions.add(position);
			}
			position++;
		}
		// The result is a view of the kept positions of the input block; the cast is unchecked.
		return (IRecordBlock<? extends IRecordReader>) FilteredRecordBlock.create(records, validPositions);
	}

}
