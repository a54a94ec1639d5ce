package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFromClause;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * [WITH formulas] SELECT axes FROM cube [WHERE slicer] [CELL PROPERTIES ...].
 */
public class SelectStatement implements ISelectStatement {

	protected final List<IFormulaSpecification> withList;

	protected final List<IAxisSpecification> axes;

	protected final IAxisSpecification slicer;

	protected final IFromClause fromClause;

	protected final List<String> cellProperties;

	/**
	 * @param withList formulas of the WITH clause
	 * @param axes the axes, ordered by index
	 * @param slicer the slicer, null if none
	 * @param fromClause the FROM clause
	 * @param cellProperties names of the cell properties asked for, null for the default ones
	 */
	public SelectStatement(List<IFormulaSpecification> withList, List<IAxisSpecification> axes,
			IAxisSpecification slicer, IFromClause fromClause, List<String> cellProperties) {
		// withList and axes are copied, so later changes to the caller's lists do not reach the
		// statement; cellProperties is kept as given.
		this.withList = new ArrayList<>(withList);
		this.axes = new ArrayList<>(axes);
		this.slicer = slicer;
		this.fromClause = fromClause;
		this.cellProperties = cellProperties;
	}

	@Override
	public StatementType getType() {
		return StatementType.SELECT;
	}

	@Override
	public List<IFormulaSpecification> getWithList() {
		return withList;
	}

	@Override
	public List<IAxisSpecification> getAxes() {
		return axes;
	}

	@Override
	public IAxisSpecification getSlicerAxis() {
		return slicer;
	}

	@Override
	public IFromClause getFromClause() {
		return fromClause;
	}

	@Override
	public List<String> getCellProperties() {
		return cellProperties;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each formula is followed by a space, so the WITH part ends right before SELECT.
		if (!withList.isEmpty()) {
			sb.append("WITH ");
			for (IFormulaSpecification f : withList) {
				sb.append(f).append(' ');
			}
		}
		sb.append("SELECT ");
		for (int i = 0; i < axes.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(axes.get(i));
		}
		sb.append(" FROM ").append(fromClause);
		// A slicer whose expression is an empty Literal prints no WHERE clause, the same as having
		// no slicer.
		if (slicer != null && !(slicer.getExpression() instanceof Literal && ((Literal) slicer.getExpression()).isEmpty())) {
			sb.append(" WHERE ").append(slicer.getExpression());
		}
		// Null means the default properties and prints nothing; an empty list still prints the
		// CELL PROPERTIES keyword with no names after it.
		if (cellProperties != null) {
			sb.append(" CELL PROPERTIES ").append(String.join(", ", cellProperties));
		}
		return sb.toString();
	}

}
