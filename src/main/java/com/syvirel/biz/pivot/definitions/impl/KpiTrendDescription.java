package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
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
 * Default implementation of {@link IKpiTrendDescription}: the MDX expression of the trend of a KPI and
 * the graphic that shows it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "trend")
public class KpiTrendDescription implements IKpiTrendDescription {
	private static final long serialVersionUID = 1248016831221192809L;

	/** The MDX expression. */
	@XmlValue
	protected String expression;

	/** The graphic. */
	@XmlAttribute(name = "graphic")
	protected String graphic;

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
		this.expression = expression;
		this.graphic = graphic;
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
	public String getGraphic() {
		return graphic;
	}

	/** @param graphic the graphic */
	public void setGraphic(String graphic) {
		this.graphic = graphic;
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
		return getClass().getSimpleName() + " [expression=" + expression + ", graphic=" + graphic + "]";
	}
}
