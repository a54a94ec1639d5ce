package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionsDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default implementation of {@link IAxisDimensionsDescription}: the axis dimensions of a cube.
 */
public class AxisDimensionsDescription extends ADescriptionWithImports<IAxisDimensionDescription> implements IAxisDimensionsDescription {
	private static final long serialVersionUID = 8154651651406049734L;

	/** Builds an empty description. */
	public AxisDimensionsDescription() {
	}

	/**
	 * Builds a description of dimensions.
	 *
	 * @param dimensions the dimensions
	 */
	public AxisDimensionsDescription(List<IAxisDimensionDescription> dimensions) {
		this.values = dimensions;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		final Set<String> names = new HashSet<String>();
		// Each dimension is validated before its name is compared, and names must be unique by
		// exact String equality across all dimensions.
		for (IAxisDimensionDescription dimension : values) {
			dimension.validate(arguments);
			if (!names.add(dimension.getName())) {
				throw new QuartetRuntimeException(getClass().getName() + " --> Two dimensions are named " + dimension.getName() + ".");
			}
		}
	}
}
