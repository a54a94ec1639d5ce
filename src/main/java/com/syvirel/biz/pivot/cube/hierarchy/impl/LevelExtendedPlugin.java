package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureLevel;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plug-in for {@link ILevel}. There are two implementation of {@link ILevel}:
 * 
 * <ul>
 * <li>{@link AxisLevel}, the default level on an axis of the cube,</li>
 * <li>{@link MeasureLevel}, the default level for a measure.</li>
 * </ul>
 *
 */
@QuartetExtendedPlugin(
        intf=ILevel.class,
        description = "")
public class LevelExtendedPlugin extends ExtendedPlugin<ILevel> {

	/** Serial version UID */
	private static final long serialVersionUID = 2129745219928908057L;
	
	/**
	 * Constructor
	 */
	public LevelExtendedPlugin() {
		// Registers the two level implementations under the keys "Axis" and "Measure", each with a
		// short description.
		add("Axis","Axis level",AxisLevel.class);
		add("Measure","Measure level",MeasureLevel.class);
	}
	
}
