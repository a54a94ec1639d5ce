package com.selsaren.condition;

/**
 * A condition built by {@link com.selsaren.condition.impl.BaseConditions}: a constant, a
 * comparison of one field with an operand, or a logical combination of conditions.
 */
public interface IBaseCondition extends ICondition {

	/**
	 * @return the compared field, null for constants and logical conditions
	 */
	String getFieldName();

	/**
	 * @return the operand the field is compared to, null for constants and logical conditions
	 */
	Object getOperand();

	/**
	 * @return the combined conditions of a logical condition, empty for the others
	 */
	ICondition[] getSubConditions();

}
