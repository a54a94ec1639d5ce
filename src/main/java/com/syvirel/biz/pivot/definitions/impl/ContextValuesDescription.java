package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IContextValuesDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of {@link IContextValuesDescription}: the context values shared by the
 * users of a cube.
 */
public class ContextValuesDescription extends ADescriptionWithImports<IContextValue> implements IContextValuesDescription {
	private static final long serialVersionUID = -5694722950245858412L;

	/** Builds an empty description. */
	public ContextValuesDescription() {
	}

	/**
	 * Builds a description of context values.
	 *
	 * @param values the context values
	 */
	public ContextValuesDescription(List<IContextValue> values) {
		// The list is stored as given, not copied, so later changes to it show here.
		this.values = values;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// One value at most for each context value interface.
		final Set<Class<?>> seen = new HashSet<Class<?>>();
		for (IContextValue value : values) {
			// Set.add returns false when the interface was already seen.
			if (!seen.add(value.getContextInterface())) {
				throw new QuartetRuntimeException(getClass().getName() + " --> Two shared context values of type "
						+ value.getContextInterface().getName() + " are defined.");
			}
		}
	}
}
