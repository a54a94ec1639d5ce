package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MEMBER name AS expression, properties; or SET name AS expression.
 */
public class FormulaSpecification implements IFormulaSpecification {

	protected final DefinedType definedType;

	protected final ICompoundIdentifier name;

	/** The expression; replaced by its resolved form when the statement is resolved. */
	protected IExpression expression;

	protected final Map<String, IExpression> properties;

	public FormulaSpecification(DefinedType definedType, ICompoundIdentifier name, IExpression expression,
			Map<String, IExpression> properties) {
		this.definedType = definedType;
		this.name = name;
		this.expression = expression;
		// A LinkedHashMap keeps the written order. Keys are upper-cased so lookups ignore case.
		// Two keys that differ only by case keep the later value at the first one's position.
		this.properties = new LinkedHashMap<>();
		for (Map.Entry<String, IExpression> e : properties.entrySet()) {
			this.properties.put(e.getKey().toUpperCase(), e.getValue());
		}
	}

	@Override
	public DefinedType getDefinedType() {
		return definedType;
	}

	@Override
	public ICompoundIdentifier getName() {
		return name;
	}

	@Override
	public IExpression getExpression() {
		return expression;
	}

	/** Replaces the expression by its resolved form. */
	public void setExpression(IExpression expression) {
		this.expression = expression;
	}

	@Override
	public Map<String, IExpression> getProperties() {
		return properties;
	}

	@Override
	public IExpression getProperty(String name) {
		// The name is upper-cased to match the stored keys; a null name throws.
		return properties.get(name.toUpperCase());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Any type that is neither Set nor Kpi prints as MEMBER.
		sb.append(definedType == DefinedType.Set ? "SET " : definedType == DefinedType.Kpi ? "KPI " : "MEMBER ");
		sb.append(name).append(" AS ").append(expression);
		for (Map.Entry<String, IExpression> e : properties.entrySet()) {
			sb.append(", ").append(e.getKey()).append(" = ").append(e.getValue());
		}
		return sb.toString();
	}

}
