/*
 * Offers multiversion hierarchy implementations under the IMultiVersionHierarchy interface. The
 * constructor fills the plugin with two entries, each pairing a short key and a description with
 * an implementation class: an axis hierarchy and a measure hierarchy.
 */
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MultiVersionMeasureHierarchy;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Hierarchy types of a multiversion cube.
 *
 *
 */
@QuartetExtendedPlugin (
		intf=IMultiVersionHierarchy.class,
		description=""
		)
public class MultiVersionHierarchyExtendedPlugin extends ExtendedPlugin<IMultiVersionHierarchy> {

	private static final long serialVersionUID = 2129745219928908057L;
	
	/**
	 * Constructor.
	 */
	public MultiVersionHierarchyExtendedPlugin() {
		super();
		
		// Each entry is looked up by its first argument, so "Axis" and "Measures" must stay
		// distinct.
		add("Axis", "Axis hierarchy", MultiVersionAxisHierarchy.class);
		add("Measures", "Measure hierarchy", MultiVersionMeasureHierarchy.class);
	}

}
