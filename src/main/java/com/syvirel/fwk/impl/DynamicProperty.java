package com.syvirel.fwk.impl;

import com.syvirel.fwk.ICustomProperty;

/**
 * A property whose value is computed by code rather than read on the object. It cannot be
 * written.
 *
 * @param <T> the type of the value
 */
public abstract class DynamicProperty<T> extends AProperty implements ICustomProperty {

	private static final long serialVersionUID = 3129316617436045962L;

	protected DynamicProperty(String name, String expression) {
		super(name, expression);
	}

	@Override
	public abstract T getValue(Object target);

	@Override
	public void setValue(Object target, Object value) {
		// Refuses every write, whatever the target or value.
		throw new UnsupportedOperationException("The dynamic property " + getName() + " cannot be written");
	}

	@Override
	public String getType() {
		// The type is the simple class name, so each subclass has its own type.
		return getClass().getSimpleName();
	}

}
