package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * <code>[WITH formulas] SELECT axes FROM cube [WHERE slicer] [CELL PROPERTIES ...]</code>.
 */
public interface ISelectStatement extends IStatement {

	/** @return the formulas of the WITH clause, in order */
	List<IFormulaSpecification> getWithList();

	/** @return the axes, ordered by axis index */
	List<IAxisSpecification> getAxes();

	/** @return the slicer (WHERE clause), null if none */
	IAxisSpecification getSlicerAxis();

	/** @return the FROM clause */
	IFromClause getFromClause();

	/** @return the names of the cell properties asked for, null for the default ones */
	List<String> getCellProperties();

}
