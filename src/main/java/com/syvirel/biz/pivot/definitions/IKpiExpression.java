package com.syvirel.biz.pivot.definitions;

/** Wrapper element for a KPI measure */
public interface IKpiExpression {
	/** @return the expression used to calculate the measure as string */
	String getExpression();

	/** @return the formatting expression to use */
	String getFormatString();
}
