/*
 * Base for condition DTOs that may carry an optional expression attribute; createCondition wraps
 * the subclass's condition in a SubCondition with a property accessor when the attribute is
 * present.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.impl.MultipleAccessor;
import com.syvirel.fwk.filtering.impl.SingleAccessor;
import com.syvirel.fwk.filtering.impl.SubCondition;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for sub condition
 *
 */
@XmlRootElement(name="subCondition")
@XmlType(name="subCondition")
public abstract class SubConditionDTO extends ConditionDTO {

	/** Expression */
	@XmlAttribute(name="expression", required = false)
	public String expression;

	@Override
	public ICondition createCondition() {
		if(expression != null) {
			// The expression is split on commas and each part trimmed, so "a, b" becomes
			// properties a and b.
			String[] splittedExpr = expression.split(",");
			for(int i=0;i<splittedExpr.length;i++) {
				splittedExpr[i] = splittedExpr[i].trim();
			}
			IAccessor acc;
			// One part gives a SingleAccessor; two or more give a MultipleAccessor.
			if(splittedExpr.length == 1) {
				acc = new SingleAccessor(splittedExpr[0]);
			} else {
				acc = new MultipleAccessor(splittedExpr);
			}
			return new SubCondition(acc, createSubCondition());
		}
		// Without an expression the subclass's condition is returned unwrapped.
		return createSubCondition();
	}

	/**
	 * Create sub condition
	 * @return condition
	 */
	public abstract ICondition createSubCondition();
	
}
