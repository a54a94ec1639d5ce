package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default implementation of {@link IKpiTrendDescription}: the MDX expression of the trend of a KPI and
 * the graphic that shows it.
 */
@XmlRootElement(name = "trend")
public class KpiTrendDescription extends AKpiGraphicDescription implements IKpiTrendDescription {
	private static final long serialVersionUID = 1248016831221192809L;

	/** Builds an empty description. */
	public KpiTrendDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param expression the MDX expression
	 * @param graphic the graphic
	 */
	public KpiTrendDescription(String expression, String graphic) {
		// Either argument may be null. KpiDescription.set builds a trend from the half it is given
		// plus the half already held.
		super(expression, graphic);
	}
}
