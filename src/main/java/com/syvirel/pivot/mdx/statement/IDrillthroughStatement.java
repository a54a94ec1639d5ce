package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * <code>DRILLTHROUGH [MAXROWS n] [FIRSTROWSET n] select [RETURN columns]</code>.
 */
public interface IDrillthroughStatement extends IStatement {

	/** @return the select designating the drilled cell */
	ISelectStatement getSelect();

	/** @return the maximum number of rows, -1 if not given */
	int getMaxRows();

	/** @return the index of the first row returned, 0 if not given */
	int getFirstRow();

	/** @return the columns of the RETURN clause, empty if none */
	List<IExpression> getReturnAttributes();

}
