package com.syvirel.biz.pivot;

import com.selsaren.multiversion.ITransaction;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;

/**
 * Representation of an ActivePivot update. It holds the feeds needed to execute the update.
 *
 */
public interface IActivePivotTransaction extends ITransaction {

	/**
	 * Gets the {@link IActivePivotDataFeedHolder Feed Holder} for the transaction.
	 *
	 * @return The Feed Holder containing all feeds.
	 */
	IActivePivotDataFeedHolder getFeedHolder();

	/**
	 * Returns the {@link IDataFeed} of the feed at {@code index}
	 *
	 * @param index feed index
	 * @return the feed
	 */
	IDataFeed getFeed(int index);

	/**
	 * Returns the {@link IDataFeed} of the Fact Feed
	 *
	 * @return the fact feed
	 */
	IDataFeed getFactFeed();

	/**
	 * Sets the datastore version preceding this transaction.
	 *
	 * @param previousDatastoreVersion the previous datastore version
	 */
	public void setPreviousDatastoreVersion(IDatastoreVersion previousDatastoreVersion);

	/**
	 * Returns an {@link IActivePivotTransactionInfo} containing information about the current
	 * transaction.
	 *
	 * @return the transaction information.
	 */
	IActivePivotTransactionInfo getTransactionInfo();

}
