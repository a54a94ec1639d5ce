package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * Base of the descriptions of the parts of a KPI (value, goal, status, trend): an MDX expression.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AKpiMdxDescription implements Serializable {
	private static final long serialVersionUID = 5094236137724021865L;

	/** The MDX expression. */
	@XmlValue
	protected String expression;

	/** Builds an empty description. */
	protected AKpiMdxDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param expression the MDX expression
	 */
	protected AKpiMdxDescription(String expression) {
		// The expression is not checked when the description is built, only when validate runs.
		this.expression = expression;
	}

	/** @return the MDX expression */
	public String getExpression() {
		return expression;
	}

	/** @param expression the MDX expression */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * @param arguments unused
	 * @throws QuartetRuntimeException if the expression is not set
	 */
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// An expression of whitespace only fails like a missing one. The arguments are ignored.
		if (null == expression || expression.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The expression must be set.");
		}
	}

	/** @return no import: the description names none */
	public List<IUnresolvedImport> getUnresolvedImports() {
		// The list is empty and immutable, so adding an import to it throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}
}
