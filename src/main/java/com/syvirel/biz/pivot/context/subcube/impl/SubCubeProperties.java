package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ISubCubeProperties}: the part of a cube a user may see. Without
 * access, nothing is visible. Otherwise each restricted hierarchy lists its granted member paths
 * (a granted member is visible with all the members below it, and the members above it are visible
 * with their granted children only), and, once a measure is granted, only the granted measures are
 * visible.
 */
public class SubCubeProperties extends AContextValue implements ISubCubeProperties {
	/**
	 * The id is fixed so that serialized forms stay readable after the class changes. The
	 * transient tree cache is not part of that form.
	 */
	private static final long serialVersionUID = 2609914577620519312L;

	/** The access to a location of a hierarchy, from the widest to the narrowest. */
	public enum LocationState {
		/** The location and everything it aggregates is visible. */
		FULL_ACCESS(0),
		/** The location is visible but aggregates its granted children only. */
		CHILDREN_LIMITED_ACCESS(1),
		/** The location is not visible. */
		NO_ACCESS(2);

		/** The rank of the access: the higher the narrower. */
		public final int value;

		/**
		 * The values only order the states, from widest (0) to narrowest (2).
		 */
		LocationState(int value) {
			this.value = value;
		}
	}

	/** Whether the cube is visible at all. */
	protected final boolean accessGranted;

	/** Dimension -> hierarchy -> granted member paths, for the restricted hierarchies. */
	protected Map<String, Map<String, Set<List<?>>>> grantedMembers = new HashMap<String, Map<String, Set<List<?>>>>();

	/** Dimension -> hierarchy -> tree of the granted member paths. */
	protected transient Map<String, Map<String, SubCubeTree>> subCubeTrees = new HashMap<String, Map<String, SubCubeTree>>();

	/** The granted measures, null when the measures are not restricted. */
	protected Set<String> grantedMeasures = null;

	/** Builds properties that grant the whole cube. */
	public SubCubeProperties() {
		// Access is granted and nothing is restricted, so every member and measure is visible.
		this(true);
	}

	/**
	 * Builds properties without restriction.
	 *
	 * @param accessGranted whether the cube is visible at all
	 */
	public SubCubeProperties(boolean accessGranted) {
		this.accessGranted = accessGranted;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public boolean isAccessGranted() {
		return accessGranted;
	}

	@Override
	public Map<String, Set<String>> getRestrictedHierarchies() {
		final Map<String, Set<String>> restricted = new HashMap<String, Set<String>>();
		for (Map.Entry<String, Map<String, Set<List<?>>>> dimension : grantedMembers.entrySet()) {
			restricted.put(dimension.getKey(), new HashSet<String>(dimension.getValue().keySet()));
		}
		return restricted;
	}

	@Override
	public int isHierarchyRestricted(String dimension, String hierarchy) {
		if (!accessGranted) {
			// Without access, every hierarchy reports restriction depth 0, meaning restricted from
			// the top. A value of -1 is kept for hierarchies without restriction.
			return 0;
		}
		// Once any measure is granted, the measure hierarchy counts as restricted at depth 0,
		// whether or not it has member grants.
		if (null != grantedMeasures && IMeasureHierarchy.MEASURE_HIERARCHY.equals(dimension)
				&& IMeasureHierarchy.MEASURE_HIERARCHY.equals(hierarchy)) {
			return 0;
		}
		final SubCubeTree tree = tree(dimension, hierarchy);
		// A hierarchy without granted paths is unrestricted (-1). Otherwise its tree gives the
		// depth.
		return null == tree ? -1 : tree.getRestrictionDepth();
	}

	@Override
	public ISubCubeProperties removeRestriction(String dimension, String hierarchy) {
		// Without access, isHierarchyRestricted returns 0, so the access check is what makes this
		// method return the receiver unchanged.
		if (isHierarchyRestricted(dimension, hierarchy) < 0 || !accessGranted) {
			return this;
		}
		// The work is done on a copy, so the receiver and anyone holding it see no change.
		final SubCubeProperties copy = (SubCubeProperties) clone();
		if (IMeasureHierarchy.MEASURE_HIERARCHY.equals(dimension) && IMeasureHierarchy.MEASURE_HIERARCHY.equals(hierarchy)) {
			// Lifting the measure restriction makes every measure visible again in the copy.
			copy.grantedMeasures = null;
		}
		final Map<String, Set<List<?>>> dimensionGrants = copy.grantedMembers.get(dimension);
		if (null != dimensionGrants) {
			dimensionGrants.remove(hierarchy);
			// An emptied dimension is dropped so that getRestrictedHierarchies does not list it
			// with no hierarchies, and so that equals matches properties built without it.
			if (dimensionGrants.isEmpty()) {
				copy.grantedMembers.remove(dimension);
			}
		}
		copy.subCubeTrees = null;
		return copy;
	}

	@Override
	public ISubCubeTree getSubCubeTree(String dimension, String hierarchy) {
		if (!accessGranted) {
			return AllExcludedSubCubeTree.getInstance();
		}
		return tree(dimension, hierarchy);
	}

	/**
	 * The tree of a restricted hierarchy, built from its grants when first asked for.
	 *
	 * @param dimension the dimension
	 * @param hierarchy the hierarchy
	 * @return the tree, null when the hierarchy is not restricted
	 */
	protected SubCubeTree tree(String dimension, String hierarchy) {
		// A hierarchy counts as restricted only while it has an entry in the grants, even an empty
		// one.
		final Map<String, Set<List<?>>> dimensionGrants = grantedMembers.get(dimension);
		if (null == dimensionGrants) {
			return null;
		}
		final Set<List<?>> grants = dimensionGrants.get(hierarchy);
		if (null == grants) {
			return null;
		}
		// The cache is filled and invalidated under the same lock as grantMembers, so a tree is
		// not rebuilt while another thread drops it.
		synchronized (this) {
			// The cache is transient and clone clears it, so it is null after deserialization or
			// cloning and is recreated here.
			if (null == subCubeTrees) {
				subCubeTrees = new HashMap<String, Map<String, SubCubeTree>>();
			}
			final Map<String, SubCubeTree> dimensionTrees = subCubeTrees.computeIfAbsent(dimension, k -> new HashMap<String, SubCubeTree>());
			SubCubeTree tree = dimensionTrees.get(hierarchy);
			if (null == tree) {
				tree = new SubCubeTree();
				// The tree holds one condition per granted path. An empty grant set yields an
				// empty tree.
				for (List<?> path : grants) {
					tree.addConditions(path);
				}
				dimensionTrees.put(hierarchy, tree);
			}
			return tree;
		}
	}

	@Override
	public void grantMembers(String dimension, String hierarchy, List<?> paths) {
		// The insertion-ordered set keeps paths in grant order and drops a path granted twice,
		// because lists compare by content.
		final Set<List<?>> grants = grantedMembers
				.computeIfAbsent(dimension, k -> new HashMap<String, Set<List<?>>>())
				.computeIfAbsent(hierarchy, k -> new LinkedHashSet<List<?>>());
		// A list of lists grants each path; any other list is one path.
		boolean listOfPaths = !paths.isEmpty();
		// For example, [[a, b], [c]] grants two paths, [a, b] grants one path, and an empty list
		// grants one empty path.
		for (Object o : paths) {
			if (!(o instanceof List<?>)) {
				listOfPaths = false;
				break;
			}
		}
		if (listOfPaths) {
			for (Object path : paths) {
				// Each path is copied, so later changes to the caller's lists do not alter the
				// grants.
				grants.add(new ArrayList<Object>((List<?>) path));
			}
		} else {
			grants.add(new ArrayList<Object>(paths));
		}
		// The cached tree for this hierarchy is dropped, so the next lookup rebuilds it including
		// the new path.
		synchronized (this) {
			if (null != subCubeTrees && subCubeTrees.containsKey(dimension)) {
				subCubeTrees.get(dimension).remove(hierarchy);
			}
		}
	}

	@Override
	public Set<List<?>> getGrantedMembers(String dimension, String hierarchy) {
		if (!accessGranted) {
			// No access gives an empty set. A null result means the hierarchy is unrestricted.
			return Collections.emptySet();
		}
		final Map<String, Set<List<?>>> dimensionGrants = grantedMembers.get(dimension);
		if (null == dimensionGrants) {
			return null;
		}
		final Set<List<?>> grants = dimensionGrants.get(hierarchy);
		// The view is read-only but live, so later grants on this instance show through it.
		return null == grants ? null : Collections.unmodifiableSet(grants);
	}

	@Override
	public void grantMeasure(String measure) {
		// The first granted measure turns the measure restriction on. Before that, every measure
		// is visible.
		if (null == grantedMeasures) {
			grantedMeasures = new HashSet<String>();
		}
		grantedMeasures.add(measure);
	}

	@Override
	public boolean isMeasureGranted(String measure) {
		return accessGranted && (null == grantedMeasures || grantedMeasures.contains(measure));
	}

	@Override
	public ISubCubeProperties intersect(ISubCubeProperties other) {
		if (null == other) {
			throw new NullPointerException("The instance of " + ISubCubeProperties.class.getName() + " to intersect cannot be null.");
		}
		// Both sides are cloned, so later grants on either original do not change the
		// intersection.
		return new IntersectedSubCubeProperties(this.clone(), other.clone());
	}

	@Override
	public int isLocationGranted(List<? extends IHierarchyInfo> hierarchies, ILocation location) {
		if (!accessGranted) {
			return -1;
		}
		// The result is the highest 1-based index of a hierarchy with limited access, or 0 when
		// all are full. For example, full, limited, full gives 2.
		int result = 0;
		for (int i = 0; i < location.getHierarchyCount(); i++) {
			// Location hierarchy i is described by entry i + 1 of the list. Entry 0 is never read
			// here.
			final LocationState state = locationState(hierarchies.get(i + 1), location, i);
			if (LocationState.NO_ACCESS == state) {
				// One denied hierarchy denies the whole location.
				return -1;
			}
			if (LocationState.CHILDREN_LIMITED_ACCESS == state) {
				result = i + 1;
			}
		}
		return result;
	}

	@Override
	public Set<Integer> isLocationGrantedMultiple(List<? extends IHierarchyInfo> hierarchies, ILocation location) {
		if (!accessGranted) {
			// A null result means no access. An empty set means the location is fully visible.
			return null;
		}
		Set<Integer> result = Collections.emptySet();
		for (int i = 0; i < location.getHierarchyCount(); i++) {
			final LocationState state = locationState(hierarchies.get(i + 1), location, i);
			if (LocationState.NO_ACCESS == state) {
				return null;
			}
			if (LocationState.CHILDREN_LIMITED_ACCESS == state) {
				if (result.isEmpty()) {
					// The shared empty set is immutable, so a mutable set replaces it before the
					// first add.
					result = new HashSet<Integer>();
				}
				result.add(i + 1);
			}
		}
		return result;
	}

	/**
	 * The access to the coordinates of a location on a hierarchy.
	 *
	 * @param hierarchy the hierarchy
	 * @param location the location
	 * @param index the index of the hierarchy in the location
	 * @return the access, full for a hierarchy without restriction
	 */
	protected LocationState locationState(IHierarchyInfo hierarchy, ILocation location, int index) {
		final SubCubeTree tree = tree(hierarchy.getDimensionInfo().getName(), hierarchy.getName());
		if (null == tree) {
			return LocationState.FULL_ACCESS;
		}
		// The path holds the location's coordinates down to its level on this hierarchy. For
		// example, depth 2 gives [coordinate 0, coordinate 1].
		final int depth = location.getLevelDepth(index);
		final List<Object> path = new ArrayList<Object>(depth);
		for (int j = 0; j < depth; j++) {
			path.add(location.getCoordinate(index, j));
		}
		return tree.canAccessLocation(path);
	}

	@Override
	public ISubCubeProperties clone() {
		final SubCubeProperties clone = (SubCubeProperties) super.clone();
		// The grant maps and sets are copied so the clone can be changed on its own. The path
		// lists inside them are shared.
		clone.grantedMembers = new HashMap<String, Map<String, Set<List<?>>>>();
		for (Map.Entry<String, Map<String, Set<List<?>>>> dimension : grantedMembers.entrySet()) {
			final Map<String, Set<List<?>>> hierarchies = new HashMap<String, Set<List<?>>>();
			for (Map.Entry<String, Set<List<?>>> hierarchy : dimension.getValue().entrySet()) {
				hierarchies.put(hierarchy.getKey(), new LinkedHashSet<List<?>>(hierarchy.getValue()));
			}
			clone.grantedMembers.put(dimension.getKey(), hierarchies);
		}
		clone.grantedMeasures = null == grantedMeasures ? null : new HashSet<String>(grantedMeasures);
		// Trees are not shared with the clone. They are rebuilt from its own grants when first
		// needed.
		clone.subCubeTrees = null;
		return clone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// These are the constants Boolean.hashCode uses for true and false.
		int result = accessGranted ? 1231 : 1237;
		// The tree cache is left out because it is derived from the grants.
		result = prime * result + grantedMembers.hashCode();
		result = prime * result + (grantedMeasures == null ? 0 : grantedMeasures.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing exact classes means a subclass instance is never equal to this class.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final SubCubeProperties other = (SubCubeProperties) obj;
		return accessGranted == other.accessGranted && grantedMembers.equals(other.grantedMembers)
				&& java.util.Objects.equals(grantedMeasures, other.grantedMeasures);
	}

	@Override
	public String toString() {
		return "SubCubeProperties [accessGranted=" + accessGranted + ", grantedMembers=" + grantedMembers
				+ ", grantedMeasures=" + grantedMeasures + "]";
	}
}
