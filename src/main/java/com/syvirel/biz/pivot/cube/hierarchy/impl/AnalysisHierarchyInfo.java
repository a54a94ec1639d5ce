package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IWritableAnalysisHierarchyInfo;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Properties;

/**
 * Hierarchy info that also records whether an all-member level exists and, once
 * setUseIntrospection has been called, which levels are introspected; until then the array is
 * null.
 */
public class AnalysisHierarchyInfo extends HierarchyInfo implements IWritableAnalysisHierarchyInfo {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Flag to denote if this hierarchy has an all member level. */
	protected boolean isAllMemberEnabled;

	/** Optional array of boolean to denote the fields which are introspected. It is null in all other hierarchies. */
	protected boolean[] useIntrospectionPerLevel;

	public AnalysisHierarchyInfo(String name, Properties properties, int ordinal, String folder, boolean visible,
			boolean isAllMemberEnabled, IDimensionInfo dimensionInfo) {
		super(name, properties, ordinal, folder, visible, dimensionInfo);
		this.isAllMemberEnabled = isAllMemberEnabled;
	}

	@Override
	public boolean isAllMembersEnabled() {
		return isAllMemberEnabled;
	}

	/**
	 * Fails with a QuartetRuntimeException if the array was never set or levelOrdinal is past its
	 * end; a negative ordinal is not checked and fails on the array access.
	 */
	public boolean getUseInstropection(int levelOrdinal) {
		if (useIntrospectionPerLevel == null) {
			throw new QuartetRuntimeException(
					"[" + getName() + "]: the use introspection array should have been set in the hierarchy info");
		}
		if (useIntrospectionPerLevel.length <= levelOrdinal) {
			throw new QuartetRuntimeException("[" + getName()
					+ "]: the level ordinal cannot exceed the number of levels = " + useIntrospectionPerLevel.length);
		}
		return useIntrospectionPerLevel[levelOrdinal];
	}

	@Override
	public void setUseIntrospection(boolean[] useIntrospectionPerLevel) {
		// Stores the caller's array itself, so later changes to it are seen here and through
		// getUseIntrospectionPerLevel.
		this.useIntrospectionPerLevel = useIntrospectionPerLevel;
	}

	/**
	 * @return the useIntrospectionPerLevel
	 */
	public boolean[] getUseIntrospectionPerLevel() {
		return useIntrospectionPerLevel;
	}

	/**
	 * Builds the exception when the hierarchy has no default discriminator. It can be due to the allMember caracteristic
	 * or impossibility to retrieve (use) an introspected field. In any case, the exception is returned, then this method
	 * must be called like this:
	 * 
	 * <pre>
	 * {@code
	 * if(defaultDiscriminator == null){
	 * 	throw buildInvalidDiscriminatorException(levelOrdinal);
	 * }
	 * }
	 * </pre>
	 * 
	 * @param levelOrdinal the ordinal of the level
	 * @return the <code>QuartetRuntimeException</code> to throw.
	 */
	protected QuartetRuntimeException buildInvalidDiscriminatorException(final int levelOrdinal) {
		QuartetRuntimeException exception;
		// Checked in this order: the all-member level at ordinal 0, then an introspected level,
		// then a generic message. levelOrdinal is not bounds-checked against the array here.
		if (levelOrdinal == 0 && isAllMemberEnabled) {
			exception = new QuartetRuntimeException("[" + getName()
					+ "]: It is forbidden to retrieve a default discriminator for the allMember level");
		} else if (useIntrospectionPerLevel != null && useIntrospectionPerLevel[levelOrdinal]) {
			exception = new QuartetRuntimeException("[" + getName()
					+ "]: It is forbidden to retrieve a default discriminator for an introspecting level, ordinal = "
					+ levelOrdinal);
		} else {
			exception = new QuartetRuntimeException(
					"[" + getName() + "]: null default discriminator for level at ordinal = " + levelOrdinal);
		}
		return exception;
	}

}
