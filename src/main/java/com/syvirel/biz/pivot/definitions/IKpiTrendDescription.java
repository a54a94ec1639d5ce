/*
 * A KPI trend: an expression with its graphic, also validatable.
 */
package com.syvirel.biz.pivot.definitions;

public interface IKpiTrendDescription extends IKpiGraphicExpression, IDescription {

}
