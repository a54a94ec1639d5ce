package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;

import java.util.logging.Logger;

/**
 * 
 * An implementation to be used in axes
 * 
 */
public class AxisLevel extends  ALevel  {	

	private static final long serialVersionUID = -8464693573882896338L;
	
	/** Logger */
	static protected final transient Logger logger = MessagesCore.getLogger(AxisLevel.class);
	
	/**
	 * Creates an AxisLevel
	 * 
	 * @param levelInfo an ILevelInfo
	 */
	public AxisLevel(ILevelInfo levelInfo) {
		super(levelInfo);
	}
	
	@Override
	public AxisLevel clone() {
		// This builds a new level from getLevelInfo() instead of using Object.clone, so the clone
		// and the original share one level info object.
		return new AxisLevel(getLevelInfo());
	}

	@Override
	public String getType() {
		// Every axis level reports this fixed type name.
		return "Axis";
	}

}
