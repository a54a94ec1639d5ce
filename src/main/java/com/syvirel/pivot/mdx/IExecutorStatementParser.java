package com.syvirel.pivot.mdx;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;

/**
 * An executor that parses its statement first, so that the cube it reads is known before it runs.
 *
 * @param <R> the type of the result
 */
public interface IExecutorStatementParser<R> extends IExecutor<R> {

	/**
	 * Parses the statement, if not done yet.
	 *
	 * @return the cube the statement reads
	 * @throws MdxException if it does not parse, or its cube is unknown
	 */
	IMultiVersionActivePivot parseAndGetPivot() throws MdxException;

}
