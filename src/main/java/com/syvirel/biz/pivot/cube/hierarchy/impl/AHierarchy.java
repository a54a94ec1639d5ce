package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.logging.Logger;

/**
 * Base implementation of a cube hierarchy.
 * 
 * A hierarchy is responsible for managing the levels of a multidimensional 
 * dataset schema.
 * 
 *
 */
public abstract class AHierarchy implements IHierarchy {

	/** Serialization id */
	private static final long serialVersionUID = 6877077037494745835L;
	
	/** Logger */
	static final Logger logger = MessagesCore.getLogger(AHierarchy.class);

	/** Hierarchy generic info */
	protected final IHierarchyInfo hierarchyInfo;

	/**
	 * Constructor
	 * 
	 * @param hierarchyInfo the hierarchy generic info, must not be null
	 */
	public AHierarchy(IHierarchyInfo hierarchyInfo) {
		// Assigning before the check is harmless: a null info throws, so no instance is ever built
		// with a null hierarchyInfo.
		this.hierarchyInfo = hierarchyInfo;
		if (hierarchyInfo == null) {
			throw new QuartetRuntimeException(
					"The hierarchy info is null: unable to create the hierarchy");
		}
	}

	/**
	 * Ordinal and name are never stored here; they are always read from the hierarchy info.
	 */
	@Override
	public int getOrdinal() {
		return getHierarchyInfo().getOrdinal();
	}

	@Override
	public String getName() {
		return getHierarchyInfo().getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}
	
	@Override
	public String toString(){
		return getName();
	}
}
