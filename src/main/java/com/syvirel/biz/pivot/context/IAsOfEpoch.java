package com.syvirel.biz.pivot.context;

/**
 * If included in the query context, this determines the epoch for the query.
 * 
 *
 */
public interface IAsOfEpoch extends IContextValue {

	/**
	 * @return The epoch value to use, returns null if epoch is not set by this value.
	 */
	public Long getEpoch();

	/**
	 * @return whether this epoch must match exactly the datastore's epoch or the highest epoch below it.
	 */
	public boolean isStrict();

}
