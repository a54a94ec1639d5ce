package com.syvirel.pivot.mdx.result;

import java.util.Map;

/**
 * Iterator over the axes of an MDX result, then over the positions of the current axis, then over
 * the members of the current position.
 * <p>
 * After {@link #nextAxis()}, {@link #filterProperties(IPropertyFilter)} chooses the member
 * properties that {@link #getFilteredMemberProperties()} returns for each member of that axis.
 *
 * @param <P> the type of the member properties
 */
public interface IMdxAxesIterator<P> {

	/**
	 * Chooses the member properties to return.
	 */
	interface IPropertyFilter {

		/**
		 * @param hierarchyUniqueName unique name of the hierarchy
		 * @param level name of the level the property belongs to, null if the property belongs to
		 *        every level
		 * @param property name of the property
		 * @return true to return this property
		 */
		boolean accept(String hierarchyUniqueName, String level, String property);
	}

	/** @return true if there is an axis after the current one (the slicer axis comes last) */
	boolean hasNextAxis();

	/** Moves to the next axis. */
	void nextAxis();

	/** @return the index of the current axis, negative for the slicer axis */
	int getAxisIndex();

	/** @return the name of the current axis (Axis0, Axis1 ..., SlicerAxis) */
	String getAxisName();

	/**
	 * Chooses the properties returned for the members of the current axis.
	 *
	 * @param selector the property filter
	 */
	void filterProperties(IPropertyFilter selector);

	/** @return true if the current axis has a position after the current one */
	boolean hasNextPosition();

	/** Moves to the next position of the current axis. */
	void nextPosition();

	/** @return true if the current position has a member after the current one */
	boolean hasNextMember();

	/** Moves to the next member of the current position. */
	void nextMember();

	/**
	 * @return the values of the chosen properties for the current member, in the order they were
	 *         chosen
	 */
	Map<P, Object> getFilteredMemberProperties();

}
