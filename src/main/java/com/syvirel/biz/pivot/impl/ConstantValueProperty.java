/*
 * A named property whose getValue returns the value fixed at construction for any target; setValue
 * throws, and clone hands back the same instance.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.AProperty;

import java.io.Serializable;

/**
 * A simple static value property (read-only)
 * 
 *
 */
public class ConstantValueProperty extends AProperty implements IProperty,Serializable{

	/** Serial UID*/
	private static final long serialVersionUID = 1L;
	
	/** Static value */
	protected final Object value;

	public ConstantValueProperty(String name,Object value) {
		// The description is built from the value's string form, so a value of 5 gives
		// "CONSTANT[5]".
		super(name,"CONSTANT["+value+"]");
		this.value = value;
	}

	/** @see com.syvirel.fwk.IProperty#getValue(java.lang.Object)	 */
	@Override
	public Object getValue(Object target) {
		return this.value;
	}

	/** @see com.syvirel.fwk.IProperty#setValue(java.lang.Object, java.lang.Object) */
	@Override
	public void setValue(Object target, Object value) {
		throw new UnsupportedOperationException();
	}
	
	/** @see com.syvirel.fwk.impl.AProperty#clone() */
	@Override
	public AProperty clone() {
		// Returns this instance rather than a copy; its only field is final.
		return this;
	}


}
