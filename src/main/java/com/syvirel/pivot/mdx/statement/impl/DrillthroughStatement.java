package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * DRILLTHROUGH [MAXROWS n] [FIRSTROWSET n] select [RETURN columns].
 */
public class DrillthroughStatement implements IDrillthroughStatement {

	protected final ISelectStatement select;

	protected final int maxRows;

	protected final int firstRow;

	protected final List<IExpression> returnAttributes;

	public DrillthroughStatement(ISelectStatement select, int maxRows, int firstRow, List<IExpression> returnAttributes) {
		this.select = select;
		this.maxRows = maxRows;
		this.firstRow = firstRow;
		// The RETURN columns are copied. Pass an empty list when there are none, since a null list
		// throws here.
		this.returnAttributes = new ArrayList<>(returnAttributes);
	}

	@Override
	public StatementType getType() {
		return StatementType.DRILLTHROUGH;
	}

	@Override
	public ISelectStatement getSelect() {
		return select;
	}

	@Override
	public int getMaxRows() {
		return maxRows;
	}

	@Override
	public int getFirstRow() {
		return firstRow;
	}

	@Override
	public List<IExpression> getReturnAttributes() {
		return returnAttributes;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DRILLTHROUGH ");
		// MAXROWS is printed only when given, -1 meaning absent; MAXROWS 0 is still printed.
		if (maxRows >= 0) {
			sb.append("MAXROWS ").append(maxRows).append(' ');
		}
		// FIRSTROWSET is printed only above its default of 0, so an explicit FIRSTROWSET 0 drops
		// out on printing without changing the meaning.
		if (firstRow > 0) {
			sb.append("FIRSTROWSET ").append(firstRow).append(' ');
		}
		sb.append(select);
		if (!returnAttributes.isEmpty()) {
			sb.append(" RETURN ");
			for (int i = 0; i < returnAttributes.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(returnAttributes.get(i));
			}
		}
		return sb.toString();
	}

}
