package com.selsaren.pivot.rest.query;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.pivot.mdx.MdxException;

/**
 * A statement run on a catalog at an epoch.
 *
 * @param <T> the type of the result
 */
public interface IExecuteStatement<T> {

	/**
	 * @param catalog the catalog of the cube the statement reads
	 * @param epoch the epoch of the cube
	 * @return the result
	 * @throws MdxException if the statement fails
	 */
	T execute(ICatalog catalog, long epoch) throws MdxException;
}
