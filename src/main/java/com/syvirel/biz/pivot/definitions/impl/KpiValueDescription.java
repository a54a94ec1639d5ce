package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Default implementation of {@link IKpiValueDescription}: the MDX expression of the value of a KPI and
 * its format string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "value")
public class KpiValueDescription implements IKpiValueDescription {
	private static final long serialVersionUID = 2008011347117351246L;

	/** The MDX expression. */
	@XmlValue
	protected String expression;

	/** The format string. */
	@XmlAttribute(name = "formatString")
	protected String formatString;

	/** Builds an empty description. */
	public KpiValueDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param expression the MDX expression
	 * @param formatString the format string
	 */
	public KpiValueDescription(String expression, String formatString) {
		this.expression = expression;
		this.formatString = formatString;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	/** @param expression the MDX expression */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String getFormatString() {
		return formatString;
	}

	/** @param formatString the format string */
	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		if (null == expression || expression.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The expression must be set.");
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [expression=" + expression + ", formatString=" + formatString + "]";
	}
}
