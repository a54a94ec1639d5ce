package com.selsaren.condition;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Function;

/**
 * A condition on the fields of a record.
 */
public interface ICondition extends Serializable {

	/**
	 * @return the type of the condition (AND, OR, NOT, EQUAL, IN ...)
	 */
	String getType();

	/**
	 * @return the names of the fields the condition reads
	 */
	Set<String> getFields();

	/**
	 * @param fieldValues gives the value of a field of the record, by field name
	 * @return true when the record meets the condition
	 */
	boolean evaluate(Function<String, Object> fieldValues);

}
