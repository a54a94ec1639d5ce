package com.syvirel.biz.pivot.transaction.feed;

/**
 * Holder of <code>IDataFeed</code> . 
 */
public interface IDataFeedHolder extends Iterable<IDataFeed>{

	/**
	 * Get feed with provided identifier.
	 * 
	 * @param feedId Feed identifier
	 * 
	 * @return <code>IDataFeed</code> associated to provided identifier
	 */
	public IDataFeed getFeed(int feedId);

}
