package com.syvirel.biz.pivot.cube.hierarchy.dimension.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SubCubeMeasureHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation for a possibly hidden measure dimension in a sub cube.
 * 
 *
 */
public class SubCubeMeasureDimension extends
		ASubCubeDimension<IMeasureHierarchy> {

	private static final long serialVersionUID = 2868398313524067241L;

	/** The sub cube hierarchies */
	protected List<IMeasureHierarchy> subcubeHierarchies;

	/**
	 * Constructor
	 * 
	 * @param context Context to which this sub cube dimension belongs
	 * @param element the dimension to "decorate"
	 */
	public SubCubeMeasureDimension(IContext context, IDimension<? extends IMeasureHierarchy> element) {
		super(context, element);

		// Built after super() so that context, which each wrapper receives, is already set.
		subcubeHierarchies = createSubCubeHierarchies(element);
	}

	@Override
	public List<IMeasureHierarchy> getHierarchies() {
		return subcubeHierarchies;
	}

	@Override
	public IMeasureHierarchy getDefaultHierarchy() {
		// The first sub-cube hierarchy is always the default; a dimension with no hierarchies
		// throws IndexOutOfBoundsException here.
		return subcubeHierarchies.get(0);
	}

	/**
	 * Creates this dimension's (sub)cubed hierarchies
	 * 
	 * @param element the base dimension
	 * @return this dimension sub-cubed hierarchies
	 */
	protected List<IMeasureHierarchy> createSubCubeHierarchies(
			IDimension<? extends IMeasureHierarchy> element) {
		// One wrapper per base hierarchy, in the base order.
		List<IMeasureHierarchy> subCubes = new ArrayList<IMeasureHierarchy>();
		for (IMeasureHierarchy hierarchy : element.getHierarchies())
			subCubes.add(new SubCubeMeasureHierarchy(context, hierarchy));

		return subCubes;
	}

}
