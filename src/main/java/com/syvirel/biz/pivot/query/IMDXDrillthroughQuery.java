package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;

/**
 * An MDX drillthrough query on a cube, with the context values it runs with.
 */
public interface IMDXDrillthroughQuery extends IContextualQuery<DrillthroughResultDTO>, IStringQuery<DrillthroughResultDTO> {

	/** @return the MDX drillthrough statement */
	String getContent();
}
