package com.syvirel.biz.pivot.definitions.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the descriptions of the value and the goal of a KPI: an MDX expression
 * and its format string.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AKpiExpressionDescription extends AKpiMdxDescription {
	private static final long serialVersionUID = -4186203917464580211L;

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
		super(expression);
		// validate comes from the base class and checks only the expression, so a null or blank
		// format string still passes.
		this.formatString = formatString;
	}

	/** @return the format string */
	public String getFormatString() {
		return formatString;
	}

	/** @param formatString the format string */
	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	@Override
	public String toString() {
		// The expression field is inherited from AKpiMdxDescription.
		return getClass().getSimpleName() + " [expression=" + expression + ", formatString=" + formatString + "]";
	}
}
