package com.syvirel.biz.pivot.cube.hierarchy.dimension.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation for a possibly hidden axis dimension in a sub cube.
 * 
 *
 */
public class SubCubeAxisDimension extends
		ASubCubeDimension<IAxisHierarchy> {

	private static final long serialVersionUID = 2336001258626946681L;

	/** The sub cube hierarchies */
	protected final List<IAxisHierarchy> subcubeHierarchies = createSubCubeHierarchies(element);

	/** The sub cube default hierarchy */
	protected final IAxisHierarchy subcubeDefaultHierarchy;

	/**
	 * Constructor
	 * 
	 * @param context Context to which this sub cube dimension belongs
	 * @param dim the dimension to be "decorated"
	 */
	public SubCubeAxisDimension(IContext context, IDimension<? extends IAxisHierarchy> dim) {
		// Field initializers run after super() returns, so subcubeHierarchies is already built
		// from element and context when the search below starts.
		super(context, dim);

		// Find the sub cubed default hierarchy
		int defaultHierarchyOrdinal = element.getDefaultHierarchy().getOrdinal();
		// The default sub-cube hierarchy is the wrapper whose ordinal equals that of the base
		// default hierarchy; if none matches, construction fails with an IllegalArgumentException.
		IAxisHierarchy tmp = null;
		for (IAxisHierarchy h : subcubeHierarchies)
			if (h.getOrdinal() == defaultHierarchyOrdinal) {
				tmp = h;
				break;
			}

		if (null == tmp)
			throw new IllegalArgumentException("Cannot find default hierarchy of " + dim.getName());

		subcubeDefaultHierarchy = tmp;
	}

	/**
	 * Creates this dimension's (sub)cubed hierarchies
	 * 
	 * @param element the base dimension
	 * @return this dimension sub-cubed hierarchies
	 */
	protected List<IAxisHierarchy> createSubCubeHierarchies(IDimension<? extends IAxisHierarchy> element) {
		// One wrapper per base hierarchy, kept in the base order, so index and ordinal lookups
		// line up with the base dimension.
		List<IAxisHierarchy> subCubes = new ArrayList<IAxisHierarchy>(element.getHierarchies().size());
		for (IAxisHierarchy hierarchy : element.getHierarchies()) {
			subCubes.add(new SubCubeAxisHierarchy(context, hierarchy));
		}
		return subCubes;
	}

	@Override
	public List<IAxisHierarchy> getHierarchies() {
		return subcubeHierarchies;
	}

	@Override
	public IAxisHierarchy getDefaultHierarchy() {
		return subcubeDefaultHierarchy;
	}

}
