/*
 * Combines several subcube restrictions into one whose access and measure rights hold only when
 * every input grants them. The constructor flattens nested intersections into a set of plain
 * SubCubeProperties. It then builds a SubCubeTree for each restricted dimension and hierarchy from
 * the nodes of every input's tree. Member grants are merged path by path, and location checks walk
 * the prebuilt trees. clone returns this instance, and the grant methods throw.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.fwk.filtering.ICondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <p>This class represents the intersection of several {@link ISubCubeProperties} in order to apply restriction
 * coming from different contextual controllers.</p>
 *
 */
public class IntersectedSubCubeProperties implements ISubCubeProperties {

	private static final long serialVersionUID = 1L;
	
	/** The intersected subcube properties */
	protected final Set<SubCubeProperties> intersectedSubCubeProperties = new HashSet<>();
	
	/** A map that collects the subcube trees */
	protected final Map<String, Map<String, SubCubeTree>> intersectedSubCubeTrees = new HashMap<>();
	
	/**
	 * Constructor
	 * @param subCubeProperties several {@link SubCubeProperties} instances to intersect.
	 */
	public IntersectedSubCubeProperties(ISubCubeProperties... subCubeProperties){
		
		// A null array, or one with fewer than two inputs, is rejected; Arrays.toString prints
		// "null" for a null array.
		if(subCubeProperties==null || subCubeProperties.length<2){
			throw new IllegalArgumentException("Expect an array with at least 2 elements: "+Arrays.toString(subCubeProperties));
		}
		for(int i=0;i<subCubeProperties.length;i++)
		{
			ISubCubeProperties scProperties = subCubeProperties[i];
			if(scProperties==null){
				throw new NullPointerException("An instance of SubCubeProperties to intersect cannot be null: index=" + i);
			}
			// Anything that is not a SubCubeProperties is cast to IntersectedSubCubeProperties and
			// its flattened set is merged in, so nesting never deepens. Any other
			// ISubCubeProperties type raises ClassCastException here, and equal inputs collapse in
			// the set.
			if (scProperties instanceof SubCubeProperties) {
					intersectedSubCubeProperties.add((SubCubeProperties) scProperties);
			} else {
				intersectedSubCubeProperties.addAll(((IntersectedSubCubeProperties) scProperties).intersectedSubCubeProperties);
			}
		}
		
		// We build all the other data structures from the subcube properties
		for (Map.Entry<String, Set<String>> dim : getRestrictedHierarchies().entrySet()) {
			// getRestrictedHierarchies reads the set filled just above, giving the union of
			// hierarchies restricted by any input.
			String dimension = dim.getKey();
			Map<String, SubCubeTree> dimensionTree = new HashMap<>();
			for (String hierarchy : dim.getValue()) {
				List<SubCubeNode> roots = new ArrayList<>();
				for (int i = 0; i < subCubeProperties.length; i++) {
					// Trees are read from the constructor arguments, not from the flattened set.
					// An input returning null or another tree type adds no roots for this
					// hierarchy.
					ISubCubeTree subCubeTree = subCubeProperties[i].getSubCubeTree(dimension, hierarchy);
					if (subCubeTree instanceof SubCubeTree) {
						roots.addAll(((SubCubeTree) subCubeTree).intersectedNodes);
					}
				}
				// A hierarchy restricted by only one input still gets a tree, built from that
				// input's nodes alone.
				dimensionTree.put(hierarchy, new SubCubeTree(roots));
			}
			intersectedSubCubeTrees.put(dimension, dimensionTree);
		}
	}

	@Override
	public ISubCubeProperties intersect(
			ISubCubeProperties other) {
		if(other==null){
			throw new NullPointerException("The instance of " + ISubCubeProperties.class.getName() + " to intersect cannot be null.");
		}
		// The constructor flattens both operands; for this class, clone returns the same instance.
		return new IntersectedSubCubeProperties(this.clone(), other.clone());
	}

	@Override
	public Map<String, Set<String>> getRestrictedHierarchies() {
		
		// Builds a new map on each call holding, per dimension, the union of hierarchy names
		// restricted by any input. For example, {Geo:[City]} and {Geo:[Country], Time:[Year]} give
		// {Geo:[City, Country], Time:[Year]}.
		Map<String, Set<String>> restrictedAxisDimensions = new HashMap<>();
		for (SubCubeProperties subCubeProperties : intersectedSubCubeProperties) {
			Map<String, Set<String>> restricted = subCubeProperties.getRestrictedHierarchies();
			for (Map.Entry<String, Set<String>> dimensionsEntries : restricted.entrySet()) {
				if (!restrictedAxisDimensions.containsKey(dimensionsEntries.getKey())) {
					restrictedAxisDimensions.put(dimensionsEntries.getKey(), new HashSet<String>());
				}
				restrictedAxisDimensions.get(dimensionsEntries.getKey()).addAll(dimensionsEntries.getValue());
			}
		}
		return restrictedAxisDimensions;
	}

	@Override
	public boolean isAccessGranted() {
		// A single input denying access is enough to refuse; measures follow the same rule below.
		for (SubCubeProperties subCubeProperties : intersectedSubCubeProperties) {
			if (!subCubeProperties.isAccessGranted()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isMeasureGranted(String measureName) {
		for (SubCubeProperties subCubeProperties : intersectedSubCubeProperties) {
			if (!subCubeProperties.isMeasureGranted(measureName)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int isHierarchyRestricted(String dimension, String hierarchy) {
		// Returns the largest value reported by any input, starting from -1, so -1 means no input
		// restricts the hierarchy. For example, inputs giving -1 and 2 yield 2.
		int result = -1;
		for (SubCubeProperties subCubeProperties : intersectedSubCubeProperties) {
			int cur = subCubeProperties.isHierarchyRestricted(dimension, hierarchy);
			if (cur > result) {
				result = cur;
			}
		}
		return result;
	}
	
	@Override
	public ISubCubeProperties removeRestriction(String dimension, String hierarchy) {
		// Rewritten only when some input restricts the hierarchy and all inputs grant access;
		// otherwise this instance is returned unchanged.
		if (isHierarchyRestricted(dimension, hierarchy)>=0 && isAccessGranted()) {
			ISubCubeProperties[] rewrittenSC = new ISubCubeProperties[intersectedSubCubeProperties.size()];
			int i = 0;
			for (ISubCubeProperties sc : intersectedSubCubeProperties) {
				rewrittenSC[i] = sc.removeRestriction(dimension, hierarchy);
				++i;
			}
			// When equal inputs collapsed into a single properties object, its rewrite is returned
			// directly, because the constructor needs at least two inputs.
			if (rewrittenSC.length == 1) {
				return rewrittenSC[0];
			}
			
			return new IntersectedSubCubeProperties(rewrittenSC);
		}
		return this;
	}

	@Override
	public Set<List<?>> getGrantedMembers(String dimension, String hierarchy) {
		// A null result means no input restricts members. An empty result from any input makes the
		// result empty, and it stays empty because empty grants are never merged further. For
		// example, inputs giving null, [[A]] and [[A,B]] merge to [[A,B]].
		Set<List<?>> grants = null;
		for (ISubCubeProperties subCubeProperties : intersectedSubCubeProperties) {
			Set<List<?>> partialGrants = subCubeProperties.getGrantedMembers(dimension, hierarchy);
			if (partialGrants != null) {
				if (!partialGrants.isEmpty()) {
					if (grants == null) {
						grants = new HashSet<>(partialGrants);
					} else if (!grants.isEmpty()) {
						grants = mergeIntersectedGrants(grants, partialGrants);
					}
				} else {
					grants = new HashSet<>();
				}
			}
		}
		return grants;
	}

	/**
	 * Intersects every plain right path with every plain left path through findIntersection and
	 * drops pairs that do not match. Any path holding an ICondition is copied through unchanged.
	 */
	protected Set<List<?>> mergeIntersectedGrants(Set<List<?>> lefts, Set<List<?>> rights) {
		Set<List<?>> intersection = new HashSet<>();
		Iterator<List<?>> itRight = rights.iterator();
		boolean leftHasBeenVisited = false; 
		while (itRight.hasNext()) {
			List<?> right = itRight.next();
			// paths with a condition are kept as is
			boolean rightHasCondition = containCondition(right);
			if (rightHasCondition) {
				intersection.add(right);
				if (!itRight.hasNext() && !leftHasBeenVisited) {
					// no plain right path has been met: keep all the lefts
					intersection.addAll(lefts);
				}
			} else {
				// Marks that a plain right path has been met, so conditional right paths seen
				// later no longer trigger copying all the lefts.
				leftHasBeenVisited = true;
				boolean rightHasBeenTested = false;
				Iterator<List<?>> itLeft = lefts.iterator();
				while (itLeft.hasNext()) {
					List<?> left = itLeft.next();
					// paths with a condition are kept as is
					boolean leftHasCondition = containCondition(left);
					if (!leftHasCondition) {
						rightHasBeenTested = true;
						// For example, [Europe, null] and [Europe, France] give [Europe, France],
						// while [Europe] and [Asia] give null and add nothing.
						List<?> common = findIntersection(left, right);
						if (common != null) {
							intersection.add(common);
						}
					} else {
						intersection.add(left);
						if (!rightHasBeenTested && !itLeft.hasNext()) {
							// no plain left path has been met: keep the right
							intersection.add(right);
						}
					}
				}
			}
		}
		return intersection;
	}
	
	
	/**
	 * Compute the intersection between two paths
	 * @param left the first path
	 * @param right the second path
	 * @return the intersection or null if there is no intersection
	 */
	public static List<?> findIntersection(List<?> left, List<?> right) {
		// On equal sizes, left is taken as the longer path and right as the shorter.
		List<?> longer = left.size() >= right.size() ? left : right;
		List<?> smaller = left.size() < right.size() ? left : right;
		// An empty shorter path yields null, so an empty path intersects nothing.
		if (smaller.isEmpty()) {
			return null;
		}
		Iterator<?> iLonger = longer.iterator();
		Iterator<?> iSmaller = smaller.iterator();
		List<Object> intersection = new ArrayList<>();
		while (iSmaller.hasNext()) {
			Object eLonger = iLonger.next();
			Object eSmaller = iSmaller.next();
			// Equal elements match, and a null on one side acts as a wildcard filled by the other
			// side's value. Two different non-null elements end the comparison with null.
			if (Objects.equals(eLonger, eSmaller)) {
				intersection.add(eLonger);
			} else if (eLonger!=null && eSmaller==null) {
				intersection.add(eLonger);
			} else if (eLonger==null && eSmaller!=null) {
				intersection.add(eSmaller);
			} else {
				return null;
			}
		}
		// longer has more elements that are considered as filters: push them to intersection
		while (iLonger.hasNext()) {
			intersection.add(iLonger.next());
		}
		return intersection;
	}
	
	/**
	 * True when any element of the path is an ICondition; an empty path has none.
	 */
	protected boolean containCondition(List<?> list) {
		for (Object e : list) {
			if (e instanceof ICondition) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 when access is denied or any restricted hierarchy reports NO_ACCESS. Otherwise it
	 * returns the 1-based index of the last hierarchy reporting CHILDREN_LIMITED_ACCESS, or 0 if
	 * no hierarchy does.
	 */
	public int isLocationGranted(List<? extends IHierarchyInfo> hierarchies, ILocation location) {
		if (!isAccessGranted()) {
			return -1;
		}
		int result = 0;
		for (int i = 0; i < location.getHierarchyCount(); i++) {
			// Location hierarchy i is matched to entry i+1 of hierarchies, so the list's first
			// entry is skipped.
			IHierarchyInfo hierarchy = hierarchies.get(i+1);
			Map<String, SubCubeTree> dimensionTree = intersectedSubCubeTrees.get(hierarchy.getDimensionInfo().getName());
			if (dimensionTree != null) {
				SubCubeTree subCubeTree = dimensionTree.get(hierarchy.getName());
				if (subCubeTree != null) {
					// The path holds the location's coordinates for hierarchy i down to its level
					// depth.
					List<Object> hierarchyPath = new ArrayList<Object>(location.getLevelDepth(i));
					for (int j = 0; j < location.getLevelDepth(i); j++) {
						hierarchyPath.add(location.getCoordinate(i, j));
					}
					SubCubeProperties.LocationState state = subCubeTree.canAccessLocation(hierarchyPath);
					if (state.equals(SubCubeProperties.LocationState.NO_ACCESS)) {
						result = -1;
						break;
					}
					if (state.equals(SubCubeProperties.LocationState.CHILDREN_LIMITED_ACCESS)) {
						result = i + 1;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public Set<Integer> isLocationGrantedMultiple(List<? extends IHierarchyInfo> hierarchies, ILocation location) {
		// Denial is signalled by null here, where isLocationGranted uses -1.
		if (!isAccessGranted()) {
			return null;
		}
		// Starts as the immutable empty set and is replaced by a HashSet only on the first limited
		// hierarchy, so a result with no limits allocates nothing.
		Set<Integer> result = Collections.emptySet();
		for (int i = 0; i < location.getHierarchyCount(); i++) {
			IHierarchyInfo hierarchy = hierarchies.get(i + 1);
			Map<String, SubCubeTree> dimensionTree = intersectedSubCubeTrees.get(hierarchy.getDimensionInfo().getName());
			if (dimensionTree != null) {
				SubCubeTree subCubeTree = dimensionTree.get(hierarchy.getName());
				if (subCubeTree != null) {
					List<Object> hierarchyPath = new ArrayList<Object>(location.getLevelDepth(i));
					for (int j = 0; j < location.getLevelDepth(i); j++) {
						hierarchyPath.add(location.getCoordinate(i, j));
					}
					SubCubeProperties.LocationState state = subCubeTree.canAccessLocation(hierarchyPath);
					if (state.equals(SubCubeProperties.LocationState.NO_ACCESS)) {
						return null;
					}
					if (state.equals(SubCubeProperties.LocationState.CHILDREN_LIMITED_ACCESS)) {
						if (result.isEmpty()) {
							result = new HashSet<>();
						}
						result.add(i + 1);
					}
				}
			}
		}
		return result;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public ISubCubeTree getSubCubeTree(String dimension, String hierarchy) {
		// Denied access returns the deny-all tree before any lookup; a dimension that no input
		// restricts gives null.
		if (!isAccessGranted()) {
			return AllExcludedSubCubeTree.getInstance();
		}
		Map<String, SubCubeTree> dimTree = intersectedSubCubeTrees.get(dimension);
		if (dimTree == null) {
			return null;
		}
		return dimTree.get(hierarchy);
	}

	/**
	 * @return the intersectedSubCubeProperties
	 */
	public Set<SubCubeProperties> getIntersectedSubCubeProperties() {
		// Returns the live set, not a copy.
		return intersectedSubCubeProperties;
	}

	@Override
	public ISubCubeProperties clone() {
		// Returns this instance, so intersect and other callers share it instead of copying it.
		return this;
	}

	/**
	 * Grants cannot be added to an intersection; both grant methods throw
	 * UnsupportedOperationException.
	 */
	public void grantMeasure(String measureName) {
		throw new UnsupportedOperationException();
	}

	public void grantMembers(String dimension, String hierarchy, List<?> memberPath) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Check if specified path is granted for the specified subCubeProperties
	 * @param scp the {@link ISubCubeProperties}
	 * @param dimension the dimension name
	 * @param hierarchy the hierarchy name
	 * @param memberPath the member path
	 * @return true if it has granted member
	 */
	public static boolean isGranted(ISubCubeProperties scp, String dimension, String hierarchy, List<?> memberPath) {
		// Denied access refuses the path before any granted members are read.
		if (!scp.isAccessGranted()) {
			return false;
		}
		Set<List<?>> grantedMembers = scp.getGrantedMembers(dimension, hierarchy);
		if (grantedMembers==null) {
			// a null grant means everything has been granted, without any restriction
			return true;
		} else if (grantedMembers.isEmpty()) {
			return false;
		} else {
			// The path is granted when it intersects any granted path, using findIntersection's
			// null wildcard. For example, a grant of [Europe] accepts [Europe, France] but not
			// [Asia].
			boolean atLeastOneIntersection = false;
			for (List<?> grantedMember : grantedMembers) {
				if (findIntersection(grantedMember, memberPath) != null) {
					atLeastOneIntersection = true;
					break;
				}
			}
			return atLeastOneIntersection;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality depend only on the flattened set, so intersections of the same inputs
		// in any order or nesting are equal.
		result = prime * result + ((intersectedSubCubeProperties == null) ? 0 : intersectedSubCubeProperties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IntersectedSubCubeProperties other = (IntersectedSubCubeProperties) obj;
		if (intersectedSubCubeProperties == null) {
			if (other.intersectedSubCubeProperties != null) {
				return false;
			}
		} else if (!intersectedSubCubeProperties.equals(other.intersectedSubCubeProperties)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Intersected subCubeProperties: ");
		// Inputs are appended in HashSet order with no separator.
		for (SubCubeProperties subCubeProperties : intersectedSubCubeProperties) {
			sb.append(subCubeProperties);
		}
		return sb.toString();
	}
}
