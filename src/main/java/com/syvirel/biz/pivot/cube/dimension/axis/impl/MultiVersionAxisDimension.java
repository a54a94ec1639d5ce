package com.syvirel.biz.pivot.cube.dimension.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionAxisDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.MultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;

import java.util.Collections;
import java.util.List;

/**
 * Default {@link IMultiVersionAxisDimension} implementation.
 */
public class MultiVersionAxisDimension
		extends
		MultiVersionDimension<IMultiVersionAxisHierarchy, IAxisHierarchyVersion>
		implements
		IMultiVersionAxisDimension {

	/**
	 * Constructor
	 * 
	 * @param hierarchies
	 *            List of hierarchies
	 * @param dimensionInfo
	 *            Dimension info
	 * @param defaultHierarchyIndex
	 *            Index of default hierarchy
	 */
	public MultiVersionAxisDimension(
			List<IMultiVersionAxisHierarchy> hierarchies,
			IDimensionInfo dimensionInfo,
			int defaultHierarchyIndex) {
		// Versioning starts at Epoch.INITIAL_EPOCH when no epoch is given.
		this(hierarchies, dimensionInfo, Epoch.INITIAL_EPOCH,
				defaultHierarchyIndex);
	}

	/**
	 * Constructor
	 * 
	 * @param hierarchies
	 *            List of hierarchies
	 * @param dimensionInfo
	 *            Dimension info
	 * @param initialEpoch
	 *            initial epoch
	 * @param defaultHierarchyIndex
	 *            Index of default hierarchy
	 */
	public MultiVersionAxisDimension(
			List<IMultiVersionAxisHierarchy> hierarchies,
			IDimensionInfo dimensionInfo,
			IEpoch initialEpoch,
			int defaultHierarchyIndex) {
		super(hierarchies, dimensionInfo, initialEpoch, defaultHierarchyIndex);
	}

	/**
	 * Constructor for a dimension with a single hierarchy.
	 */
	public MultiVersionAxisDimension(
			MultiVersionAxisHierarchy mah,
			IDimensionInfo info,
			int defaultHierarchyIndex) {
		// The single hierarchy sits at index 0, so defaultHierarchyIndex must be 0. Any other
		// value makes hierarchies.get throw IndexOutOfBoundsException in MultiVersionDimension.
		// The singleton list cannot be modified.
		this(Collections.singletonList(mah), info, defaultHierarchyIndex);
	}

}
