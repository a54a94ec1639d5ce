package com.syvirel.biz.pivot.cube.dimension.axis.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.ADimension;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;

import java.util.List;

/**
 * Basic implementation of an axis dimension.
 */
public class AxisDimension extends ADimension<IAxisHierarchy> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param hierarchies The hierarchies of this dimensions
	 * @param dimensionInfo the information related to this dimension
	 * @param defaultHierarchyName the name of the default hierarchy
	 */
	public AxisDimension(
			final List<IAxisHierarchy> hierarchies,
			final IDimensionInfo dimensionInfo,
			final String defaultHierarchyName) {
		// The default hierarchy is resolved by name in ADimension, so this class only fixes the
		// hierarchy type to IAxisHierarchy.
		super(hierarchies, dimensionInfo, defaultHierarchyName);
	}
}
