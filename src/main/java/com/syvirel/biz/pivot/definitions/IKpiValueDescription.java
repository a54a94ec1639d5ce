/*
 * A KPI value: an expression with a format string, also validatable.
 */
package com.syvirel.biz.pivot.definitions;

public interface IKpiValueDescription extends IKpiExpression, IDescription {

}
