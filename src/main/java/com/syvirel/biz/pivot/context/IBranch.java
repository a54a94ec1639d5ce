package com.syvirel.biz.pivot.context;

/**
 * If included in the query context, this determines the branch to use for the query.
 * 
 *
 */
public interface IBranch extends ITransientContextValue {

	/**
	 * @return the branch name value.
	 */
	public String getName();

}
