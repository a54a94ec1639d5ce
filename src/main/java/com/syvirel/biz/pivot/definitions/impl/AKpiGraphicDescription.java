package com.syvirel.biz.pivot.definitions.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the descriptions of the status and the trend of a KPI: an MDX expression
 * and the graphic that shows it.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AKpiGraphicDescription extends AKpiMdxDescription {
	private static final long serialVersionUID = 114455875527319518L;

	/** The graphic. */
	@XmlAttribute(name = "graphic")
	protected String graphic;

	/** Builds an empty description. */
	protected AKpiGraphicDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param expression the MDX expression
	 * @param graphic the graphic
	 */
	protected AKpiGraphicDescription(String expression, String graphic) {
		super(expression);
		// The graphic is not checked anywhere here; validate from the base class looks only at the
		// expression, so null is accepted.
		this.graphic = graphic;
	}

	/** @return the graphic */
	public String getGraphic() {
		return graphic;
	}

	/** @param graphic the graphic */
	public void setGraphic(String graphic) {
		this.graphic = graphic;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [expression=" + expression + ", graphic=" + graphic + "]";
	}
}
