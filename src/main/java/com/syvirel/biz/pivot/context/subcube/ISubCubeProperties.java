package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context stack value holding sub cube information for the current thread.
 * <p>
 * This class is used to propagate additional context required by the sub cube manager
 * to add authorization properties to the currently running query.
 * @see IContext
 */
public interface ISubCubeProperties extends IContextValue,IIntersectable<ISubCubeProperties> {

	/** Constant prefix for all sub cube classes key. */
	public static final String PLUGIN_KEY_PREFIX = "SubCube-";

	/**
	 * Check if this query has not been locally denied.
	 * @return true if the access is currently granted
	 */
	boolean isAccessGranted();

	/**
	 * @return all the restricted hierarchies
	 */
	Map<String, Set<String>> getRestrictedHierarchies();

	/**
	 * @param dimension The dimension to check.
	 * @param hierarchy The hierarchy to check in the dimension.
	 * @return Whether or not the hierarchy is restricted.
	 */
	int isHierarchyRestricted(String dimension, String hierarchy);

	/**
	 * Removes the restriction pointed by a given dimension and hierarchy name
	 * @param dimension The dimension of the restriction
	 * @param hierarchy The hierarchy of the restriction in the dimension
	 * @return the resulting sub cube properties
	 */
	ISubCubeProperties removeRestriction(String dimension, String hierarchy);

	/**
	 * Retrieve the sub cube tree on the given dimension and hierarchy if it exists.
	 *
	 * @param dimension The dimension to check.
	 * @param hierarchy The hierarchy to check in the dimension.
	 *
	 * @return The sub cube tree on these dimension and hierarchy, <code>null</code> if no such sub cube tree was defined.
	 */
	ISubCubeTree getSubCubeTree(String dimension, String hierarchy);
	
	/**
	 * Indicate that the authorization is granted on all the given members of the given hierarchy in a dimension.
	 * @param dimension The dimension to restrict
	 * @param hierarchy The hierarchy to restrict in the dimension
	 * @param paths All the axis member path to authorize. Only these paths are permitted (every thing 
	 * else is implicitly denied). Note: a member is authorized if one of its parent is in these paths.
	 * @throws UnsupportedOperationException if the hierarchy is a native hierarchy (not an IAxisHierarchy).
	 */
	void grantMembers(String dimension, String hierarchy, List<?> paths);
	
	/**
	 * Get the complete list of all member path that have been authorized on the given hierarchy in the given dimension.
	 * @param dimension The dimension to query
	 * @param hierarchy The hierarchy to query in the dimension
	 * @return The complete list of all authorized member paths for the given hierarchy in the given dimension. 
	 * The set is empty if access has been prohibited.
	 * @throws UnsupportedOperationException if the hierarchy is a native hierarchy (not an IAxisHierarchy).
	 */
	Set<List<?>> getGrantedMembers(String dimension, String hierarchy);
	
	/**
	 * Indicate that the authorization is granted on a specific measure.
	 * @param measure The measure to authorize
	 */
	void grantMeasure(String measure);
	
	/**
	 * @param measure The measure to check
	 * @return Whether this measure has been authorized for the current query.
	 */
	boolean isMeasureGranted(String measure);

	/**
	 * Add the given restrictions to the current sub cube properties (this is analogous to an intersection).
	 *
	 * @param directParent The other sub cube properties to apply over this instance (must have been created on the same 
	 * base cube has this instance or strange behavior may happen).
	 * 
	 * @return An intersection of the current sub cube settings with the input settings.
	 */
	@Override
	ISubCubeProperties intersect(ISubCubeProperties directParent);

	/**
	 * Get the access level of the given path in the given hierarchy. If access is not authorized, this method does not return in fact.
	 * A user either has access or not.
	 * 
	 * @param hierarchies The hierarchies forming a set of coordinates.
	 * @param location	  The set of axis member paths forming a location.
	 * 
	 * @return The lower level of the granted access for the given hierarchy or {@link ILocation#ABORT}.
	 * 
	 * @see ILocation#ABORT
	 * @see ILocation#trim(int, int) 
	 */
	int isLocationGranted(List<? extends IHierarchyInfo> hierarchies, ILocation location);
	
	/**
	 * Get the allowed levels of the given path in the given hierarchy. If access is not authorized, this method does not return in fact.
	 * A user either has access or not.
	 *
	 * @param hierarchies The hierarchies forming a set of coordinates.
	 * @param location	  The set of axis member paths forming a location.
	 *
	 * @return The granted level list for the given hierarchy or {@link ILocation#ABORT}.
	 *
	 * @see ILocation#ABORT
	 * @see ILocation#trim(int, int)
	 */
	Set<Integer> isLocationGrantedMultiple(final List<? extends IHierarchyInfo> hierarchies, final ILocation location);

	/**
	 * Clones these properties, removing any references to underlying hierarchy.
	 */
	@Override
	ISubCubeProperties clone();
	
}
