package com.syvirel.biz.pivot.context;

/**
 * Interface representing a time in seconds above which server must abort queries as being too time consuming
 * 
 *
 */
public interface IQueriesTimeLimit extends IContextValue {
	
	
	/** Default value */
	int DEFAULT = 30;

	/**
	 * Get the time limit in seconds
	 */
	int getTimeLimitInSeconds();

}
