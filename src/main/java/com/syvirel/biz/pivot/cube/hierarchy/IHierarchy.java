package com.syvirel.biz.pivot.cube.hierarchy;

import java.util.List;

/**
 * 
 * Base interface for other hierarchies
 * 
 *
 */
public interface IHierarchy extends IOlapElement {
	
	/** Name of the axis dimension. */
	public static final String AXIS = "Axis";

	/** Name of the measures dimension. */
	public static final String MEASURES = "Measures";

	/**
	 * Name of the hierarchy in the dimension {@link IDimension#EPOCH_DIMENSION_NAME}. It exposes the internal epoch id of a cube.
	 */
	public static final String EPOCH_HIERARCHY_NAME = "Epoch";

	/**
	 * @return the hierarchy ordinal ({@link IHierarchyInfo#getOrdinal()}).
	 */
	int getOrdinal();

	/**
	 * Get hierarchy levels list
	 * 
	 * @return levels list
	 */
	List<? extends ILevel> getLevels();

	/**
	 * Clone the hierarchy, keep levels definitions, but replace members
	 * 
	 * @param members the members of the clone
	 * @return the cloned hierarchy
	 */
	IHierarchy cloneWithMembers(List<? extends IMember> members);

	/**
	 * @return true if the hierarchy is empty (no root member).
	 */
	boolean isEmpty();

	/**
	 * The user use this API to build the key of a Member. It fail if the size is not the correct
	 * number of discriminant in the Member. First try to use a firstLevel.getValue(null). If is not
	 * possible, use the nextMember.getFirstLevel().getValue(prevMember) instead.
	 * 
	 * @param levelIndex Max index to get.
	 * @return Return a List of member with a value the value of the last call of retrieve the first member
	 *         of the first level of the Iterator.
	 */
	List<? extends IMember> retrieveMembers(int levelIndex);

	/**
	 * Retrieves Member from its path.
	 * 
	 * The size of the path must be equal to the Membership of the {@link IHierarchy}.
	 * 
	 * @param path Path of the Member to get.
	 * @return The founded {@link Member} or null.
	 */
	List<? extends IMember> retrieveMembers(String[] path);

	/**
	 * This call fail if the size are not consistent
	 * 
	 * @param path
	 */
	List<? extends IMember> retrieveMembers(Object[] path);

	/**
	 * Hierarchy metadata; getOrdinal() on the hierarchy is documented to match this info's
	 * ordinal. The three retrieveMembers overloads differ in path form: String[] must match the
	 * hierarchy depth, Object[] fails when sizes disagree, and the int form takes a maximum level
	 * index rather than a path. Returned lists may be empty when nothing matches.
	 */
	IHierarchyInfo getHierarchyInfo();

}
