package com.syvirel.biz.pivot.transaction.feed;

/**
 * Factory that creates {@link IActivePivotDataFeedHolder}. 
 */
public interface IDataFeedHolderFactory {
	
	/**
	 * Create holder for {@link IDataFeed}. 
	 * 
	 * @return <code>IActivePivotDataFeedHolder</code> created
	 */
	public IActivePivotDataFeedHolder create();

}
