package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * Base of the descriptions of the value and the goal of a KPI: an MDX expression
 * and its format string.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AKpiExpressionDescription implements Serializable {
	private static final long serialVersionUID = -4186203917464580211L;

	/** The MDX expression. */
	@XmlValue
	protected String expression;

	/** The format string. */
	@XmlAttribute(name = "formatString")
	protected String formatString;

	/** Builds an empty description. */
	protected AKpiExpressionDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param expression the MDX expression
	 * @param formatString the format string
	 */
	protected AKpiExpressionDescription(String expression, String formatString) {
		this.expression = expression;
		this.formatString = formatString;
	}

	/** @return the MDX expression */
	public String getExpression() {
		return expression;
	}

	/** @param expression the MDX expression */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** @return the format string */
	public String getFormatString() {
		return formatString;
	}

	/** @param formatString the format string */
	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	/**
	 * @param arguments unused
	 * @throws QuartetRuntimeException if the expression is not set
	 */
	public void validate(Object... arguments) throws QuartetRuntimeException {
		if (null == expression || expression.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The expression must be set.");
		}
	}

	/** @return no import: the description names none */
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [expression=" + expression + ", formatString=" + formatString + "]";
	}
}
