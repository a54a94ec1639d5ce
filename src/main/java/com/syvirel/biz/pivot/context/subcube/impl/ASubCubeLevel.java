/*
 * Wraps an ILevel and forwards ordinal, property, value extraction and hierarchy and level info to
 * it. The ordinal, property and getValue methods are final, so subclasses cannot change them;
 * clone is refused.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;

/**
 * Base impl for Subcubed levels
 */
public abstract class ASubCubeLevel<LevelImpl extends ILevel> extends ASubCubeElement<LevelImpl> implements ILevel {

	private static final long serialVersionUID = 4545072055498353168L;

	/**
	 * Constructor
	 * @param level
	 */
	public ASubCubeLevel(final LevelImpl level) {
		super(level);
	}

	@Override
	public final int getOrdinal() {
		return element.getOrdinal();
	}

	@Override
	public final IProperty getProperty() {
		return element.getProperty();
	}

	@Override
	public final Object getValue(Object object) throws QuartetException {
		// Forwards to the wrapped level and lets its QuartetException propagate unchanged.
		return element.getValue(object);
	}

	@Override
	public ILevel clone() {
		// Cloning a wrapped level always fails with UnsupportedOperationException, so callers must
		// not rely on cloning these levels.
		throw new UnsupportedOperationException();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return element.getHierarchyInfo();
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return element.getLevelInfo();
	}
}
