/*
 * A KPI goal: an expression with a format string, also validatable.
 */
package com.syvirel.biz.pivot.definitions;

public interface IKpiGoalDescription extends IKpiExpression, IDescription {

}
