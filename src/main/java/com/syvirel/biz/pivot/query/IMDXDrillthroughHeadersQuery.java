package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.fwk.query.IListQuery;

import java.util.List;

/**
 * The query for the headers of the result of an MDX drillthrough statement, with the context
 * values it runs with.
 */
public interface IMDXDrillthroughHeadersQuery extends IContextualQuery<List<DrillthroughHeaderDTO>>, IListQuery<DrillthroughHeaderDTO>, IStringQuery<List<DrillthroughHeaderDTO>> {

	/** @return the MDX drillthrough statement */
	String getContent();
}
