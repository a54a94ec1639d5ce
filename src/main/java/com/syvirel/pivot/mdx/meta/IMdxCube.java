package com.syvirel.pivot.mdx.meta;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.Collection;
import java.util.List;

/**
 * A cube as MDX sees it: the dimensions, hierarchies, levels and members of one version of a
 * cube, with the calculated members and named sets of its MDX context and of the statement being
 * evaluated.
 */
public interface IMdxCube extends IHasDimensionality {

	/** @return the name of the cube */
	String getName();

	/** @return the version of the cube */
	IActivePivotVersion getVersion();

	/** @return the formatter of captions of the cube */
	ICubeFormatter getCubeFormatter();

	/** @return the number of dimensions, the measures first */
	int getDimensionCount();

	/** @return the dimension of that ordinal */
	IMdxDimension getDimension(int ordinal);

	/** @return the ordinal of the epoch hierarchy, -1 if the cube has none */
	int getEpochHierarchyOrdinal();

	/** @return the dimension of that name, null if none */
	IMdxDimension lookupDimension(String name);

	/** @return the hierarchy of that name in the dimension, null if none */
	IMdxHierarchy lookupHierarchy(IMdxDimension dimension, String name);

	/** @return the level of that name in the hierarchy, null if none */
	IMdxLevel lookupLevel(IMdxHierarchy hierarchy, String name);

	/**
	 * @param hierarchy a hierarchy
	 * @param namePath names of the member and its ancestors, from the first level
	 * @return the member, null if none
	 */
	IMdxFixedMember lookupMember(IMdxHierarchy hierarchy, String[] namePath);

	/** @return the ids of the named sets */
	Collection<String> getNamedSetIds();

	/** @return the named set of that id (name, case-insensitive), null if none */
	IMdxNamedSet lookupNamedSet(String id);

	/**
	 * @param hierarchy a hierarchy
	 * @param levelOrdinal a level
	 * @return the members of that level in the cube version
	 */
	List<? extends IMember> retrieveMembers(IMdxHierarchy hierarchy, int levelOrdinal);

	/**
	 * @param sort true to sort the measures by name
	 * @param includeCalculated true to add the calculated measures
	 * @param excludeHidden true to leave out the measures that are not visible
	 * @return the measures
	 */
	List<IMdxFixedMember> retrieveMeasures(boolean sort, boolean includeCalculated, boolean excludeHidden);

	/**
	 * @param member a member or a range
	 * @return the fixed members it stands for, calculated members included
	 */
	List<IMdxFixedMember> expand(IMdxMember member);

	/**
	 * @param member a member or a range
	 * @return the members of the cube it stands for (no calculated member)
	 */
	List<IMdxFixedMember> expandPivot(IMdxMember member);

	/** @return the number of children of the member in the cube version */
	int getChildrenCount(IMdxFixedMember member);

	/** @return the number of members of the hierarchy in the cube version, all levels together */
	int getHierarchyCardinality(IMdxHierarchy hierarchy);

	/** @return the number of members of the level in the cube version */
	int getLevelCardinality(IMdxLevel level);

	/** @return the descriptions of the measures the evaluated statement adds to the cube */
	Collection<IMeasureMemberDescription> getActiveMeasures();

	/**
	 * @param member a measure or a calculated member
	 * @param property name of a cell property (FORMAT_STRING, FORE_COLOR ...)
	 * @param inherit true to look at the parent members too
	 * @return the expression giving the property for the cells of that member, null if none
	 */
	IExpression getCellProperty(IMdxMember member, String property, boolean inherit);

}
