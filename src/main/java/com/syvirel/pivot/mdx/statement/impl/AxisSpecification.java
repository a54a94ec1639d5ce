package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis of a select statement, or its slicer.
 */
public class AxisSpecification implements IAxisSpecification {

	protected final IAxisName name;

	/** The set; replaced by its resolved form when the statement is resolved. */
	protected IExpression expression;

	protected final boolean nonEmpty;

	protected final List<IExpression> propertyExpressions;

	/** Member properties, set when the statement is resolved. */
	protected List<IMdxMemberProperty> memberProperties;

	/**
	 * @param name name of the axis
	 * @param expression set of the axis
	 * @param nonEmpty true for NON EMPTY
	 * @param propertyExpressions expressions of the DIMENSION PROPERTIES clause
	 */
	public AxisSpecification(IAxisName name, IExpression expression, boolean nonEmpty,
			List<? extends IExpression> propertyExpressions) {
		this.name = name;
		this.expression = expression;
		this.nonEmpty = nonEmpty;
		// The property expressions are copied, so later changes to the caller's list do not reach
		// this axis.
		this.propertyExpressions = new ArrayList<>(propertyExpressions);
	}

	@Override
	public IAxisName getName() {
		return name;
	}

	@Override
	public IExpression getExpression() {
		return expression;
	}

	/** Replaces the set of the axis by its resolved form. */
	public void setExpression(IExpression expression) {
		this.expression = expression;
	}

	@Override
	public boolean isNonEmpty() {
		return nonEmpty;
	}

	@Override
	public List<IExpression> getPropertyExpressions() {
		return propertyExpressions;
	}

	@Override
	public List<IMdxMemberProperty> getMemberProperties() {
		// An empty list is reported as null, so callers only have to test for null to know whether
		// the axis asks for member properties.
		return memberProperties == null || memberProperties.isEmpty() ? null : memberProperties;
	}

	/** Sets the member properties resolved from the DIMENSION PROPERTIES clause. */
	public void setMemberProperties(List<IMdxMemberProperty> memberProperties) {
		this.memberProperties = memberProperties;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (nonEmpty) {
			sb.append("NON EMPTY ");
		}
		sb.append(expression);
		if (!propertyExpressions.isEmpty()) {
			sb.append(" DIMENSION PROPERTIES ");
			for (int i = 0; i < propertyExpressions.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(propertyExpressions.get(i));
			}
		}
		// The slicer has index -1 and prints no ON clause. Other axes print their number, not
		// their name, e.g. "ON 1" for ROWS.
		if (name.getIndex() >= 0) {
			sb.append(" ON ").append(name.getIndex());
		}
		return sb.toString();
	}

}
