package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default implementation of {@link IKpiStatusDescription}: the MDX expression of the status of a KPI and
 * the graphic that shows it.
 */
@XmlRootElement(name = "status")
public class KpiStatusDescription extends AKpiGraphicDescription implements IKpiStatusDescription {
	private static final long serialVersionUID = 114455875527319518L;

	/** Builds an empty description. */
	public KpiStatusDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param expression the MDX expression
	 * @param graphic the graphic
	 */
	public KpiStatusDescription(String expression, String graphic) {
		// Either argument may be null. KpiDescription.set builds a status from the half it is
		// given plus the half already held.
		super(expression, graphic);
	}
}
