package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * This profile {@link IHierarchy hierarchy} is a special hierarchy that allows
 * to define the model of measures, as a star schema of columns.
 */
public interface IMeasureHierarchy extends IHierarchy {

	/**
	 * Name of the dimension of the measures dimension
	 */
	public static final String MEASURE_HIERARCHY = "Measures";
	
	/**
	 * Leaf member name
	 */
	public static final String NATIVE_MEASURES_MEMBERS_NAME = "NativeMeasureMember";
	
	/**
	 * Name of the level of the measures
	 */
	public static final String MEASURES_LEVEL_NAME = "MeasuresLevel";
	
	/**
	 * {@link ILevel#getName() Name} of the {@link IAggregatedMeasure} that is added automatically to
	 * the profile and is responsible for counting the number of distinct contributors.
	 */
	public static final String COUNT_NAME = "contributors";

	/**
	 * {@link ILevel#getName() Name} of the {@link ITimestampMeasure} that is added automatically to
	 * the pivot and represents the timestamp of the last update on an {@link ILocation location}.
	 */
	public static final String TIMESTAMP_NAME = "update";
	
	/**
	 * {@link IMember#getId() Id} of the {@link IAggregatedMeasure} that is added automatically to the pivot and is responsible 
	 * for computing the number of distinct contributors on a given {@link ILocation location}.
	 */
	public static final String COUNT_ID = "contributors.COUNT";

	/**
	 * {@link IMember#getId() Id} of the {@link ITimestampMeasure} that is added automatically to the pivot and represents
	 * the timestamp of the last update on an {@link ILocation location}.
	 */
	public static final String TIMESTAMP_ID = "update.TIMESTAMP";
	
	/**
	 * Retrieves all leaf members.
	 * 
	 * @return all leaves member.
	 */
	List<? extends IMeasureMember> retrieveMembers();
	
	/**
	 * @return all IMeasureLevel for this hierarchy
	 */
	@Override
	List<? extends IMeasureLevel> getLevels();

	/** {@inheritDoc} */
	@Override
	List<? extends IMeasureMember> retrieveMembers(int level);
	
	/** {@inheritDoc} */
	@Override
	List<? extends IMeasureMember> retrieveMembers(Object[] path);
	
	/** {@inheritDoc} */
	@Override
	List<? extends IMeasureMember> retrieveMembers(String[] path);

	/**
	 * Creates a new profile hierarchy version based on the give list of leaves and their
	 * discriminator.
	 * 
	 * @param leaves the list of leaves to add
	 * @return the new version of the hierarchy
	 */
	@Override
	IMeasureHierarchy cloneWithMembers(List<? extends IMember> leaves);

}
