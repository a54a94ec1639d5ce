package com.syvirel.biz.pivot.cube;

import com.selsaren.multiversion.ITransaction;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;

/**
 * A {@link ITransaction} wrapping a {@link IDatastoreTransaction datastore transaction} and commit
 * task with possible additional knowledge to be added.
 * 
 */
public interface ICubeTransaction extends ITransaction {

	/**
	 * @return the object holding all pending feeds, to dispatch feeds fetched much more
	 *         efficiently than individually pulling each of them. This might return <code>null</code>
	 */
	public IActivePivotDataFeedHolder getFeedHolder();
	
}
