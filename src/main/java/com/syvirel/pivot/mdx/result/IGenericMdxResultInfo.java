package com.syvirel.pivot.mdx.result;

import java.util.List;

/**
 * Description of an MDX result: its cube, its axes with the hierarchies they hold, the member
 * properties returned for each hierarchy and the cell properties returned for each cell.
 * <p>
 * Axes are numbered from 0 to {@link #getAxesCount()} - 1; the slicer axis, when present, comes
 * last, with the index {@link #getAxesCount()}.
 *
 * @param <M> the type of the member properties
 * @param <C> the type of the cell properties
 */
public interface IGenericMdxResultInfo<M, C> {

	/**
	 * @return the name of the cube the result was computed on
	 */
	String getCubeName();

	/**
	 * @return the number of axes of the result, the slicer axis excluded
	 */
	int getAxesCount();

	/**
	 * @return true if the result has a slicer axis
	 */
	boolean hasSlicerAxis();

	/**
	 * @param axisIndex index of an axis ({@link #getAxesCount()} for the slicer)
	 * @return the name of the axis (Axis0, Axis1 ..., SlicerAxis)
	 */
	String getAxisName(int axisIndex);

	/**
	 * @param axisIndex index of an axis ({@link #getAxesCount()} for the slicer)
	 * @return the number of hierarchies on that axis
	 */
	int getHierarchiesCount(int axisIndex);

	/**
	 * @param axisIndex index of an axis ({@link #getAxesCount()} for the slicer)
	 * @param hierarchyIndex index of the hierarchy on the axis
	 * @return the unique name of the hierarchy
	 */
	String getHierarchyUniqueName(int axisIndex, int hierarchyIndex);

	/**
	 * @param axisIndex index of an axis ({@link #getAxesCount()} for the slicer)
	 * @param hierarchyIndex index of the hierarchy on the axis
	 * @return the member properties returned for the members of that hierarchy (intrinsic
	 *         properties first), never null
	 */
	List<M> getMemberProperties(int axisIndex, int hierarchyIndex);

	/**
	 * @return the names of the intrinsic member properties added to every hierarchy
	 */
	List<String> getAdditionalIntrinsicMemberProperties();

	/**
	 * @return the properties returned for each cell
	 */
	List<C> getCellProperties();

}
