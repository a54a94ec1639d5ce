package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.dto.CellSetDTO;

/**
 * An MDX select query on a cube, with the context values it runs with.
 */
public interface IMDXQuery extends IContextualQuery<CellSetDTO>, IStringQuery<CellSetDTO> {

	/** @return the MDX statement */
	String getContent();

	/** @return true when only the cells of the result are wanted, without its axes */
	boolean getCellsOnly();
}
