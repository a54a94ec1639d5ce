package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default implementation of {@link IKpiGoalDescription}: the MDX expression of the goal of a KPI and
 * its format string.
 */
@XmlRootElement(name = "goal")
public class KpiGoalDescription extends AKpiExpressionDescription implements IKpiGoalDescription {
	private static final long serialVersionUID = 83612951800120112L;

	/** Builds an empty description. */
	public KpiGoalDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param expression the MDX expression
	 * @param formatString the format string
	 */
	public KpiGoalDescription(String expression, String formatString) {
		// Either argument may be null. KpiDescription.set builds a goal from the half it is given
		// plus the half already held.
		super(expression, formatString);
	}
}
