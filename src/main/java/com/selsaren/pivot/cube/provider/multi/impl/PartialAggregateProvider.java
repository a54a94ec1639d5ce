package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.logging.MessagesCore;
import com.selsaren.pivot.cube.provider.IAggregateProvider;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationMap;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.APrimitiveAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopedAggregatesRetrievalDescription;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * An aggregate provider that serves a subset of the hierarchies of a parent {@link IHierarchicalMapping} through a
 * delegate provider.
 */
public class PartialAggregateProvider implements IPartialAggregateProvider, IMonitoredComponent {
	/** Logger */
	protected static final transient Logger logger = MessagesCore.getLogger(PartialAggregateProvider.class);

	/**
	 * Cross-index on hierarchies from the parent mapping to the child mapping.<br>
	 * <code>parentToChild[i]</code> is the ordinal in the delegate mapping of the parent hierarchy <code>i</code>.
	 * The value is -1 if the hierarchy is not present.
	 */
	protected final int[] parentToChild;
	/**
	 * For each parent hierarchy, the index of the deepest level available in the delegate when the delegate has fewer
	 * levels than the parent, -1 otherwise.
	 */
	protected final int[] parentLeafRestriction;
	/**
	 * Number of levels, including the intermediate ones, for each of the trees of the parent's mapping.
	 */
	protected final int[] parentDepth;
	protected final int totalNbOfParentLevels;
	/**
	 * Cross-index on hierarchies from the child mapping to the parent mapping.<br>
	 * <code>childToParent[i]</code> is the ordinal in the parent mapping of the delegate hierarchy <code>i</code>.
	 */
	protected final int[] childToParent;
	/** Parent coordinate of each coordinate of the child mapping */
	protected final int[] partialCoordinates;
	/** Partial hierarchies by dimension, with their depth restriction (null when unrestricted) */
	protected final Map<String, Map<String, Integer>> partialHierarchies;
	/** The mapping of the full parent cube */
	protected final IHierarchicalMapping parentMapping;
	/** The provider to which queries are delegated */
	protected final IMultiVersionGlobalAggregateProvider delegate;
	/** The measures of the parent mapping available in the delegate */
	protected final IMeasuresProvider measuresProvider;

	/**
	 * Builds a partial provider wrapping the provided delegate.
	 *
	 * @param parentMapping The complete parent mapping
	 * @param delegate      The delegate to which queries on the child mapping structure are forwarded
	 */
	protected PartialAggregateProvider(IHierarchicalMapping parentMapping, IMultiVersionGlobalAggregateProvider delegate) {
		this.delegate = delegate;
		this.parentMapping = parentMapping;
		final IHierarchicalMapping childMapping = delegate.getHierarchicalMapping();

		this.parentToChild = new int[parentMapping.getHierarchyCount()];
		this.parentToChild[0] = 0;
		this.parentLeafRestriction = new int[parentToChild.length];
		this.parentLeafRestriction[0] = -1;
		this.parentDepth = new int[parentToChild.length];
		this.partialHierarchies = new LinkedHashMap<>();

		// Every delegate hierarchy is first registered with a null depth so the slicer check below
		// can find it. The real restriction is written over this entry further down. Ordinal 0 is
		// skipped in every loop over hierarchies.
		for (int i = 1; i < childMapping.getHierarchyCount(); i++) {
			final IHierarchyInfo childHierarchy = childMapping.getHierarchy(i);
			HierarchiesUtil.addToMap(
					partialHierarchies,
					childHierarchy.getDimensionInfo().getName(),
					childHierarchy.getName(),
					null);
		}

		final Collection<String> definedMeasures = delegate.getMeasures();
		final List<IMeasureMember> measures = new ArrayList<>();
		// A null measure list from the delegate means all parent measures; an empty one means
		// none.
		if (definedMeasures != null) {
			for (IAggregatedMeasure<?, ?> member : parentMapping.getAggregatedMeasureMembers()) {
				if (definedMeasures.contains(member.getName())) {
					measures.add(member);
				}
			}
		} else {
			// all measures are taken from the parent because the delegate did not define any in particular
			measures.addAll(parentMapping.getAggregatedMeasureMembers());
		}
		// Measures keep the parent's order, filtered to the names the delegate declares.
		this.measuresProvider = new SimpleMeasuresProvider(MeasuresUtil.indexMeasuresByName(measures));

		// Fill parent depth
		this.parentDepth[0] = 1;
		for (int i = 1; i < parentMapping.getHierarchyCount(); i++) {
			final IHierarchyInfo originalHierarchy = parentMapping.getHierarchy(i);
			this.parentDepth[i] = parentMapping.getLevels(i).size();
			// A hierarchy whose first level is not ALL is a slicer. It has no AllMember to fall
			// back on, so the delegate must contain it or construction fails.
			if (!ILevelInfo.ClassificationType.ALL.equals(parentMapping.getLevels(i).get(0).getClassificationType())) {
				final String dimension = originalHierarchy.getDimensionInfo().getName();
				final String hierarchy = originalHierarchy.getName();
				final Map<String, Integer> partialByDim = partialHierarchies.get(dimension);
				if ((partialByDim == null || !partialByDim.containsKey(hierarchy))) {
					throw new IllegalArgumentException(
							"Hierarchy "
									+ originalHierarchy.getName()
									+ " is a slicer hierarchy and cannot be omitted from a partial provider.");
				}
			}
		}

		// count the number of non root hierarchies, plus the root.
		final int hierarchiesCount = HierarchiesUtil.countHierarchies(partialHierarchies) + 1;
		this.childToParent = new int[hierarchiesCount];
		this.childToParent[0] = 0;
		// Populate the cross index between parent and child hierarchies
		Arrays.fill(this.parentToChild, -1);
		for (int childOrdinal = 1; childOrdinal < childMapping.getHierarchyCount(); childOrdinal++) {
			final IHierarchyInfo childHierarchy = childMapping.getHierarchy(childOrdinal);
			final String childDimension = childHierarchy.getDimensionInfo().getName();
			final String childHier = childHierarchy.getName();

			for (int parentOrdinal = 1; parentOrdinal < parentMapping.getHierarchyCount(); parentOrdinal++) {
				final IHierarchyInfo parentHierarchy = parentMapping.getHierarchy(parentOrdinal);
				final String parentDimension = parentHierarchy.getDimensionInfo().getName();
				final String parentHier = parentHierarchy.getName();
				if (parentDimension.equals(childDimension) && parentHier.equals(childHier)) {
					this.parentToChild[parentOrdinal] = childOrdinal;
					// Index of the delegate's deepest level when it has fewer levels than the
					// parent, otherwise -1. Example: child 3 levels, parent 4 gives 2; equal
					// counts give -1.
					this.parentLeafRestriction[parentOrdinal] =
							childMapping.getLevels(childOrdinal).size() == parentMapping.getLevels(parentOrdinal).size()
									? -1
									: childMapping.getLevels(childOrdinal).size() - 1;
					this.childToParent[childOrdinal] = parentOrdinal;
					// Replaces the null placed earlier with the restriction index, keeping null
					// when the delegate has every level.
					HierarchiesUtil.addToMap(
							partialHierarchies,
							childDimension,
							childHier,
							-1 == this.parentLeafRestriction[parentOrdinal]
									? null
									: this.parentLeafRestriction[parentOrdinal]);
					// Only the first parent hierarchy with the same dimension and name is mapped.
					break;
				}
			}
		}

		this.partialCoordinates = new int[childMapping.getCoordinateCount()];

		// Map each child coordinate to its parent coordinate.
		for (int i = 0; i < childMapping.getCoordinateCount(); i++) {
			final int childHierarchy = childMapping.getHierarchyIndex(i);
			// Map the child hierarchy to the parent, otherwise we can end up with child ordinal pointing above the
			// parent's number of levels.
			final int parentHierarchy = this.childToParent[childHierarchy];
			final int level = childMapping.getLevelIndex(i);

			// The child's level index is reused unchanged in the parent hierarchy, so child levels
			// are taken to match the first levels of the parent.
			final int parentCoordinate = parentMapping.getCoordinate(parentHierarchy, level);
			this.partialCoordinates[i] = parentCoordinate;
		}

		// The total includes the 1 counted for ordinal 0.
		int totalLevelCnt = 0;
		for (int i = 0; i < parentDepth.length; i++) {
			totalLevelCnt += this.parentDepth[i];
		}
		this.totalNbOfParentLevels = totalLevelCnt;
	}

	/**
	 * @return The partial version of the parent measures.
	 */
	public IMeasuresProvider getMeasures() {
		return this.measuresProvider;
	}

	/**
	 * @return The delegate provider.
	 */
	@Override
	public IMultiVersionGlobalAggregateProvider getDelegate() {
		return this.delegate;
	}

	/**
	 * Checks whether the given parent location can be served by the delegate.
	 *
	 * @param parentLocation
	 *            The location in the parent mapping
	 * @return <code>true</code> if the delegate can serve the location
	 */
	protected boolean supports(ILocation parentLocation) {
		for (int D = 1; D < this.parentToChild.length; D++) {
			// the parent hierarchy is omitted, the parent must either not target it or target "AllMember".
			if (this.parentToChild[D] == -1) {
				// Locations have no entry for hierarchy 0, so parent hierarchy D is read at
				// position D-1. An omitted hierarchy passes only at depth 0, or at depth 1 on
				// "AllMember".
				final int levelDepth = parentLocation.getLevelDepth(D - 1);
				if (levelDepth > 1
						|| levelDepth == 1 && !"AllMember".equals(parentLocation.getCoordinate(D - 1, 0))) {
					return false;
				}
			} else {
				final int levelDepth = parentLocation.getLevelDepth(D - 1);

				// A location of depth d uses level indexes 0 to d-1, so it is served only while
				// d-1 does not exceed the deepest delegate level. Example: restriction 1 rejects
				// depth 3.
				if (this.parentLeafRestriction[D] != -1 && this.parentLeafRestriction[D] < levelDepth - 1) {
					// the location goes deeper than the levels of the delegate on this hierarchy.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Maps each parent location to its restricted form; equal parent locations share one entry.
	 */
	protected Map<ILocation, ILocation> restrictScope(Collection<ILocation> parentLocations) {
		final Map<ILocation, ILocation> restrictedResult = new LocationMap<>(parentLocations.size());
		for (ILocation parentLocation : parentLocations) {
			restrictedResult.put(parentLocation, restrictScope(parentLocation));
		}
		return restrictedResult;
	}

	/**
	 * Prunes the coordinates from the hierarchies that are not represented in the delegate provider.
	 *
	 * @param parentLocation The location in parent mapping ordinals.
	 * @return The location in the delegate's mapping
	 */
	protected ILocation restrictScope(ILocation parentLocation) {
		// The child location omits hierarchy 0, hence one slot fewer than childToParent, and
		// parent ordinals are shifted by one when copying.
		final Object[][] childArray = new Object[this.childToParent.length - 1][];
		for (int h = 1; h < this.childToParent.length; h++) {
			final int parentHier = this.childToParent[h];
			childArray[h - 1] = LocationUtil.copyPath(parentLocation, parentHier - 1);
		}
		return new Location(childArray);
	}

	/**
	 * Expands the provided child locations to match the parent's format.
	 *
	 * @param locations The child locations to expand, may be <code>null</code>.
	 * @return The expanded locations, <code>null</code> if <code>locations</code> is <code>null</code>
	 */
	protected Set<ILocation> expandScope(Collection<ILocation> locations) {
		if (locations == null) {
			return null;
		}
		final Set<ILocation> expandedLocations = new LocationSet(locations.size());
		for (ILocation location : locations) {
			expandedLocations.add(expandScope(location));
		}
		return expandedLocations;
	}

	/**
	 * Expands the provided child location to match the parent's format.
	 *
	 * @param childLocation a location of the delegate
	 * @return The expanded location
	 */
	protected ILocation expandScope(ILocation childLocation) {
		return new PartialExpandLocation(childLocation, this.parentToChild);
	}

	/**
	 * Expands the provided child location to match the parent's format, completing it with the parent location.
	 *
	 * @param parentScope   The parent location to complete with the child's content.
	 * @param childLocation The child's content to include in the parent's version.
	 * @return The expanded location
	 */
	protected ILocation expandScope(ILocation parentScope, ILocation childLocation) {
		return new PartialExpandLocationWithParent(parentScope, childLocation, this.parentToChild);
	}

	/**
	 * Restrict the list to match the delegate's structure.
	 *
	 * @param parentHierarchies The hierarchies to restrict
	 * @return The restricted list
	 */
	protected <H extends IHierarchy> List<H> restrictHierarchies(List<H> parentHierarchies) {
		final IHierarchicalMapping childMapping = getDelegate().getHierarchicalMapping();

		final List<H> childHierarchies = new ArrayList<>(childMapping.getHierarchies().size());
		// For each hierarchy in the child mapping, pick the hierarchy at its ordinal in the given list
		for (IHierarchyInfo hierarchy : childMapping.getHierarchies()) {
			// Builds one entry per child hierarchy, in child order. The child mapping keeps the
			// parent's hierarchy infos, so each ordinal is already the one in the given list.
			childHierarchies.add(parentHierarchies.get(hierarchy.getOrdinal()));
		}
		return childHierarchies;
	}

	public Map<String, Map<String, Integer>> getPartialHierarchies() {
		return partialHierarchies;
	}

	public IInternalAggregatesRetrievalResult retrieveAggregates(
			IAggregateProvider delegate,
			IHierarchicalMapping parentMapping,
			IAggregateProviderExecutionContext delegateExecutionContext,
			IScopedAggregatesRetrievalDescription retrieval) {
		final IScopeLocation parentLocation = retrieval.getLocation();
		// The retrieval runs on the delegate in child coordinates, and its result is expanded back
		// to the original parent location.
		final ILocation childLocation = restrictScope(parentLocation);
		final IInternalAggregatesRetrievalResult delegateResult = delegate.retrieveAggregates(
				new ScopedAggregatesRetrievalDescription(
						new ScopeLocation(childLocation, delegate.getHierarchicalMapping()),
						retrieval.getMeasures()),
				delegateExecutionContext);
		// A null delegate result is passed on unchanged, without expansion.
		if (delegateResult == null) {
			return null;
		} else {
			return delegateResult.expandScope(parentLocation);
		}
	}

	/**
	 * Returns the locations available in the delegate, expanded to the parent's format.
	 *
	 * @param delegate the delegate to call
	 * @return Set of {@link ILocation}
	 */
	public Set<ILocation> getAvailableLocations(IAggregateProvider delegate) {
		Set<ILocation> childResult = delegate.getAvailableLocations();
		final Set<ILocation> result = new LocationSet(childResult.size());
		for (ILocation childLocation : childResult) {
			result.add(expandScope(childLocation));
		}
		return result;
	}

	public int getLocationAffinity(ILocation parentLocation) {
		// A parent location holds every parent hierarchy except ordinal 0.
		if (parentLocation.getHierarchyCount() != this.parentToChild.length - 1) {
			throw new IllegalArgumentException("Unexpected parent location length: " + parentLocation);
		}

		// Affinity starts from the total parent level count and loses points for each level the
		// location leaves unused. Example: depths 1, 3 and 4 give 8; an unrestricted hierarchy of
		// depth 3 at depth 2 costs 3 - 2 = 1, and a restricted one (deepest index 2) at depth 2
		// costs 2 - 1 = 1, leaving 6. -1 means the location cannot be served.
		int affinity = totalNbOfParentLevels;
		for (int D = 1; D < this.parentToChild.length; D++) {
			final int levelDepth = parentLocation.getLevelDepth(D - 1);
			if (this.parentToChild[D] == -1) {
				// If no mapping is defined for this hierarchy, then the location must target Root and AllMember only
				if (levelDepth > 1
						|| levelDepth == 1 && !"AllMember".equals(parentLocation.getCoordinate(D - 1, 0))) {
					return -1;
				}
				// otherwise, no penalty is applied
			} else {
				// If this hierarchy is mapped by the delegate hierarchy
				// And if the delegate has fewer levels for this hierarchy...
				if (this.parentLeafRestriction[D] != -1 && this.parentLeafRestriction[D] < levelDepth - 1) {
					// ... a location deeper than the delegate's levels cannot be served
					return -1;
				}
				if (this.parentLeafRestriction[D] != -1) {
					affinity -= this.parentLeafRestriction[D] - (levelDepth - 1);
				} else {
					affinity -= this.parentDepth[D] - levelDepth;
				}
			}
		}

		return affinity;
	}

	public String[] getScopeDetail() {
		return calculateScope(this.partialHierarchies);
	}

	/**
	 * Describes all the hierarchies that are set in the provided map.
	 *
	 * @param partialHierarchies  The partial definition
	 * @return the list of hierarchies described as Hierarchy X@DimA - Depth= Y
	 */
	public static String[] calculateScope(final Map<String, Map<String, Integer>> partialHierarchies) {
		final List<String> scopeDetails = new ArrayList<>();
		for (Map.Entry<String, Map<String, Integer>> dimEntry : partialHierarchies.entrySet()) {
			final String dimName = dimEntry.getKey();
			for (Map.Entry<String, Integer> hierEntry : dimEntry.getValue().entrySet()) {
				final String hierName = hierEntry.getKey();
				final Integer depth = hierEntry.getValue();
				if (depth == null) {
					scopeDetails.add("Hierarchy " + hierName + "@" + dimName);
				} else {
					scopeDetails.add("Hierarchy " + hierName + "@" + dimName + " - Depth= " + depth);
				}
			}
		}
		return scopeDetails.toArray(new String[scopeDetails.size()]);
	}

	public IPrimitiveRetrieval[] createRetrievals(
			CancellableCountedCompleter<?>[] parents,
			ExecutionPlan executionPlan,
			IScopeLocation location,
			IGlobalAggregateProviderVersion delegate,
			IAggregateProviderExecutionContext delegateExecutionContext) {
		final int numParents = parents.length;
		final PartialPrimitiveAggregatesRetrieval[] partialRetrievals =
				new PartialPrimitiveAggregatesRetrieval[numParents];
		// The partial retrievals must exist before the delegate call, because they are handed to
		// it as parents. Each one keeps the partition index of its own parent.
		for (int i = 0; i < numParents; i++) {
			partialRetrievals[i] =
					new PartialPrimitiveAggregatesRetrieval(parents[i], location, executionPlan, i, this.parentMapping);
		}
		final ILocation restrictedLoc = restrictScope(location);
		// The delegate attaches its retrievals under the partial ones, which expand the results
		// when they complete.
		delegate.createRetrievals(
				partialRetrievals,
				executionPlan,
				new ScopeLocation(restrictedLoc, this.getDelegate().getHierarchicalMapping()),
				delegateExecutionContext);

		return partialRetrievals;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + this.partialHierarchies.keySet().toString();
	}

	public String getType() {
		return getDelegate().getType();
	}

	/**
	 * These attributes are served by getScopeDetail and getType.
	 */
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(new Property("ScopeDetail"), new Property("Type"));
	}

	public List<IOperationInfo> getAvailableOperations() {
		// No operations are exposed; the caller receives null.
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		// Statistics are those of the delegate, or null when it is not monitored.
		if (this.delegate instanceof IMonitoredComponent) {
			return ((IMonitoredComponent) this.delegate).getStatistics();
		}
		return null;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// The delegate is the only monitored child; null when it is not monitored.
		if (this.delegate instanceof IMonitoredComponent) {
			return Collections.singletonMap("DelegateProvider", this.delegate);
		}
		return null;
	}

	public IScopedCellSet retrieveAggregates(
			IHierarchicalMapping parentMapping,
			Collection<? extends ILocation> parentLocations,
			Collection<? extends IAggregatedMeasure<?, ?>> measures) {
		// All locations are read from the delegate's most recent version through one shared
		// execution context.
		final IAggregateProviderVersion delegateVersion = this.delegate.getMostRecentVersion();
		final IAggregateProviderExecutionContext executionContext = delegateVersion.createExecutionContext();

		final ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();
		for (ILocation loc : parentLocations) {
			final IInternalAggregatesRetrievalResult result = retrieveAggregates(
					delegateVersion,
					parentMapping,
					executionContext,
					new ScopedAggregatesRetrievalDescription(new ScopeLocation(loc, parentMapping), measures));
			// Locations the delegate cannot answer give null and are left out of the cell set.
			if (result != null) {
				scopedResult.addResult(result);
			}
		}
		return scopedResult.toCellSet(measuresProvider);
	}

	public Set<ILocation> expandLocations(
			MultiVersionGlobalMultipleAggregateProvider parent,
			Collection<? extends ILocation> parentLocations) {
		// A count of contributors is retrieved only to learn which locations hold data. A null
		// cell set gives an empty set.
		final IMeasureMember ccMeasure = MeasuresUtil.getMemberNamed(
				parent.getHierarchicalMapping().getAggregatedMeasureMembers(),
				"contributors.COUNT");
		final IScopedCellSet cellset = retrieveAggregates(
				parent.getHierarchicalMapping(),
				parentLocations,
				Collections.singletonList((IAggregatedMeasure<?, ?>) ccMeasure));
		return cellset != null ? cellset.getLocations() : Collections.emptySet();
	}

	/**
	 * Wraps the single delegate retrieval. It reports the parent mapping and expands the
	 * delegate's result to the parent scope.
	 */
	protected static class PartialPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {
		/** Serial UID */
		private static final long serialVersionUID = 1L;
		protected final IHierarchicalMapping parentMapping;

		public PartialPrimitiveAggregatesRetrieval(
				CancellableCountedCompleter<?> parent,
				IScopeLocation location,
				ExecutionPlan executionPlan,
				int partition,
				IHierarchicalMapping parentMapping) {
			super(parent, executionPlan, location, partition);
			this.parentMapping = parentMapping;
		}

		@Override
		public IMixedWorkloadPool getMixedWorkloadPool() {
			// The children field is read once into a local. When a delegate child exists, its pool
			// is used; otherwise the default applies.
			final List<CancellableCountedCompleter<?>> children = this.children;
			if (children != null && !children.isEmpty()) {
				assert children.size() == 1;
				final IPrimitiveRetrieval underlyingRetrieval = (IPrimitiveRetrieval) children.get(0);
				return underlyingRetrieval.getMixedWorkloadPool();
			}
			return super.getMixedWorkloadPool();
		}

		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			// Consumers read results in the parent mapping, not the delegate's.
			return parentMapping;
		}

		@Override
		public void addMeasure(IMeasureMember measure) {
			// Measures added after the children are attached are forwarded to them, so the
			// delegate computes the same measures.
			super.addMeasure(measure);
			final List<CancellableCountedCompleter<?>> children = this.children;
			if (children != null) {
				children.forEach(child -> ((IPrimitiveRetrieval) child).addMeasure(measure));
			}
		}

		protected void computeSafely() {
			startElapsedTimer();
			final List<CancellableCountedCompleter<?>> children = this.children;
			if (children != null && !children.isEmpty()) {
				assert children.size() == 1;
				// The single child is computed directly on the current thread, not forked.
				children.get(0).compute();
			}
		}

		@Override
		protected void onCancelledComputation(Throwable t) {
			super.onCancelledComputation(t);
			for (AAggregatesRetrieval subtaskRetr : getSubtaskRetrievals()) {
				subtaskRetr.syncExec();
			}
		}

		protected void afterCompute(Throwable t) {
			// Follows CountedCompleter rules: this completes the task if no child is pending,
			// otherwise it decrements the pending count.
			this.tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);

			// With no child, or with a null or empty child result, the raw result is null rather
			// than an expanded empty result.
			if (children.isEmpty()) {
				setRawResult(null);
			} else {
				assert children.size() == 1;
				final IPrimitiveRetrieval underlyingRetrieval = (IPrimitiveRetrieval) children.get(0);
				final IInternalAggregatesRetrievalResult underlyingResult = underlyingRetrieval.getResult();
				if (underlyingResult == null || underlyingResult.isEmpty()) {
					setRawResult(null);
				} else {
					// Results are expanded to this retrieval's parent-scope location.
					setRawResult(underlyingResult.expandScope(location));
				}
			}
		}

		@Override
		protected Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
			// no sub-retrievals to print
			return Collections.emptySet();
		}
	}
}
