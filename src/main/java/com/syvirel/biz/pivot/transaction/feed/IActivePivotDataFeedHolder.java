package com.syvirel.biz.pivot.transaction.feed;

/**
 * Holder for {@link IDataFeed} of an ActivePivot
 */
public interface IActivePivotDataFeedHolder extends IDataFeedHolder {
	
	/**
	 * Get feed for facts
	 * 
	 * @return <code>IDataFeed</code> for facts
	 */
	public IDataFeed getFactFeed();
	
	/**
	 * Get feed for hierarchy.
	 * 
	 * @param stageIndex Index of hierarchies
	 * 
	 * @return <code>IDataFeed</code> for hierarchy
	 */
	public IDataFeed getHierarchyFeed(int stageIndex);

}
