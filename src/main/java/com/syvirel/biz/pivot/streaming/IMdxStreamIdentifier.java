package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IMDXQuery;

/**
 * Identifier of the streams of an MDX query on a cube, under a context.
 */
public interface IMdxStreamIdentifier extends IActivePivotStreamIdentifier {

	/** @return the MDX query of the identified streams */
	IMDXQuery getQuery();

	/** @return the context the query runs under */
	IContextSnapshot getContextSnapshot();
}
