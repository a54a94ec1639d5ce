/*
 * A KPI status: an expression with its graphic, also validatable.
 */
package com.syvirel.biz.pivot.definitions;

public interface IKpiStatusDescription extends IKpiGraphicExpression, IDescription {

}
