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
 * Base of the descriptions of the status and the trend of a KPI: an MDX expression
 * and the graphic that shows it.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AKpiGraphicDescription implements Serializable {
	private static final long serialVersionUID = 114455875527319518L;

	/** The MDX expression. */
	@XmlValue
	protected String expression;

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
		this.expression = expression;
		this.graphic = graphic;
	}

	/** @return the MDX expression */
	public String getExpression() {
		return expression;
	}

	/** @param expression the MDX expression */
	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** @return the graphic */
	public String getGraphic() {
		return graphic;
	}

	/** @param graphic the graphic */
	public void setGraphic(String graphic) {
		this.graphic = graphic;
	}

	/**
	 * @param arguments unused
	 * @throws QuartetRuntimeException when the expression is not set
	 */
	public void validate(Object... arguments) throws QuartetRuntimeException {
		if (null == expression || expression.trim().isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The expression must be set.");
		}
	}

	/** @return no import */
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [expression=" + expression + ", graphic=" + graphic + "]";
	}
}
