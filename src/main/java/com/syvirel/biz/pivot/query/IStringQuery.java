package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.query.IQuery;

/**
 * Query implemented with an query language like MDX or JMDX. It contains the
 * {@link String} of this query
 * 
 *
 */
public interface IStringQuery<R> extends IQuery<R>{

	/**
	 * @return The mdx corresponding to this query
	 */
	public String getContent();
}
