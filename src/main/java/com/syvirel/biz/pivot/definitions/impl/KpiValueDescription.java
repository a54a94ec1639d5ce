package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiValueDescription;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default implementation of {@link IKpiValueDescription}: the MDX expression of the value of a KPI and
 * its format string.
 */
@XmlRootElement(name = "value")
public class KpiValueDescription extends AKpiExpressionDescription implements IKpiValueDescription {
	private static final long serialVersionUID = 2008011347117351246L;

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
		// Either argument may be null. KpiDescription.set builds a value from the half it is given
		// plus the half already held.
		super(expression, formatString);
	}
}
