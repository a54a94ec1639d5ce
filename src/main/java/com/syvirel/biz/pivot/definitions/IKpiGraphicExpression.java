package com.syvirel.biz.pivot.definitions;

/** Wrapper element to define graphical representation of a measure in a KPI */
public interface IKpiGraphicExpression {
	/** @return the expression used to calculate the measure as string */
	String getExpression();

	/** returns the graphic that shall be used to represent the KPI measure */
	String getGraphic();
}
