package com.selsaren.store.selection.impl;

import com.selsaren.plan.ITransactionContent;

import gnu.trove.list.TIntList;

import java.util.Collection;

/**
 * Plans how the changes of a transaction are published to the listeners of a selection: the
 * changed partitions are grouped, one group per fetch.
 *
 */
public abstract class ATransactionPublishingScheduler {

	/**
	 * @param content what the transaction changed in a selection
	 * @return groups of partition ids, each fetched and published together
	 */
	public abstract Collection<TIntList> scheduleFetching(ITransactionContent content);

}
