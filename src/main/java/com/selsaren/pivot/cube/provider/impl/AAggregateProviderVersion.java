package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopedAggregatesRetrievalDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base class for {@link AggregateProviderVersion}.
 *
 * @param <V> type of the {@link ATransactionalVersion}
 * @param <B> type of the {@link AggregateProviderBase}
 * @param <T> type of the corresponding transaction
 */
public abstract class AAggregateProviderVersion<V extends AAggregateProviderVersion<V, B, T>, B extends AAggregateProviderBase, T extends ITransaction>
		extends ATransactionalVersion<V, B, T>
		implements ISquashableAggregateProviderVersion {

	/** The hierarchies at this version incl. analysis levels */
	protected final List<? extends IHierarchyVersion> hierarchies;

	/**
	 * Constructor.
	 *
	 * @param epoch
	 * @param base
	 */
	public AAggregateProviderVersion(IEpoch epoch, B base) {
		// Hierarchies are taken from the base when the version is created, so later hierarchy
		// changes on the base do not reach this version.
		super(epoch, base);
		this.hierarchies = base.getLatestHierarchies();
	}

	/**
	 * Constructor with hierarchies to be used.
	 *
	 * @param epoch
	 * @param base
	 * @param hierarchies
	 */
	public AAggregateProviderVersion(IEpoch epoch, B base, List<? extends IHierarchyVersion> hierarchies) {
		// The caller-supplied list is stored as given and used for analysis-level expansion.
		super(epoch, base);
		this.hierarchies = hierarchies;
	}

	/** {@inheritDoc} */
	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return base.getHierarchicalMapping();
	}


	/** {@inheritDoc} */
	@Override
	public IActivePivotContext getContext() {
		return base.getContext();
	}

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return base.getType();
	}

	/** {@inheritDoc} */
	@Override
	public V getNext() {
		Transition<V> transition = getTransition();
		// Returns null while no transition has been recorded from this version.
		return null == transition ? null : transition.getVersion();
	}

	/**
	 * If the given measures collection is not null, then this method returns it, else
	 * it returns the measures collect that was used to initialize the wrapped {@link #base aggregate provider}.
	 *
	 * @param measures the measures that are being retrieved by a query
	 * @return the measures that should be retrieved, do not modify the returned instance.
	 */
	protected Collection<? extends IAggregatedMeasure<?, ?>> selectMeasures(Collection<? extends IAggregatedMeasure<?, ?>> measures) {
		// A null collection means every measure the base provider was built with.
		if(measures == null) {
			return base.measures;
		}
		return measures;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IScopedCellSet retrieveAggregates(Collection<ILocation> locations, Collection<? extends IAggregatedMeasure<?, ?>> measures) {

		// One execution context is shared by every location in this call.
		final IAggregateProviderExecutionContext executionContext = createExecutionContext();

		final ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();

		final Collection<? extends IAggregatedMeasure<?, ?>> selectedMeasures = selectMeasures(measures);
		final IHierarchicalMapping mapping = getHierarchicalMapping();
		// Locations that fail validation are skipped silently, and null results are dropped. With
		// no usable location, the cell set is built from an empty result.
		for (final ILocation loc : locations) {
			if(LocationUtil.isValid(loc, getHierarchicalMapping())) {
				final IAggregatesRetrievalResult result = retrieveAggregates(new ScopedAggregatesRetrievalDescription(new ScopeLocation(loc, mapping), selectedMeasures), executionContext);
				if (result != null) {
					scopedResult.addResult(result);
				}
			}
		}

		return scopedResult.toCellSet(base.measuresProvider);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IInternalAggregatesRetrievalResult retrieveAggregates(IScopedAggregatesRetrievalDescription retrieval, IAggregateProviderExecutionContext executionContext) {

		final IScopeLocation location = retrieval.getLocation();

		// Compute the aggregates vector locations that intersect with that retrieval scope
		final IHierarchicalMapping mapping = getHierarchicalMapping();

		// The location falls into one of three cases: no analysis coordinates, a coordinate only
		// on the first analysis level, or deeper analysis coordinates.
		switch (LocationUtil.hasAnalysisLevelCoordinates(location, mapping)) {
			case DEEP:

				// The query contains some analysis level coordinates deeper than the first analysis level.
				// The coordinate is invalid and cannot be expanded, the result is therefore the empty set.
				return null;

			case TOP_LEVEL:
				// If the retrieval scope contains a value coordinate for an analysis level, retrieve aggregates
				// without analysis level coordinates and expand the result locally if possible
				final ILocation nonAnalysisLoc = LocationUtil.cleanseLocation(location, mapping, true);
				final IScopedAggregatesRetrievalDescription nonAnalysisRetr = new ScopedAggregatesRetrievalDescription(new ScopeLocation(nonAnalysisLoc, mapping), retrieval.getMeasures());
				// This goes through the method that asserts the stripped location really has no
				// analysis coordinates.
				final IInternalAggregatesRetrievalResult nonAnalysisResult = retrieveAggregatesWithoutAnalysisLevels(nonAnalysisRetr, executionContext);

				// The original scope is passed here, not the stripped one, because it holds the
				// analysis coordinates to expand.
				return expandResult(nonAnalysisResult, location);

			case NO:
				return doRetrieveAggregates(retrieval, executionContext);

			default:
				// This case is reachable only if the classification gains a new value. The check
				// is evaluated again just to build the message.
				throw new QuartetRuntimeException("Unexpecte result: " + LocationUtil.hasAnalysisLevelCoordinates(location, mapping));
		}
	}

	/**
	 * Specialization of {@link #retrieveAggregates(IScopedAggregatesRetrievalDescription, IAggregateProviderExecutionContext)}
	 * for queries that do not contain value coordinates for analysis levels.
	 *
	 * @param retrieval
	 * @param executionContext
	 * @return
	 */
	public final IInternalAggregatesRetrievalResult retrieveAggregatesWithoutAnalysisLevels(final IScopedAggregatesRetrievalDescription retrieval, final IAggregateProviderExecutionContext executionContext) {
		// The check runs only when assertions are enabled. Otherwise a wrong location goes
		// straight to the implementation.
		assert LocationUtil.HasAnalysisLevelCoordinatesResult.NO == LocationUtil.hasAnalysisLevelCoordinates(retrieval.getLocation(), getHierarchicalMapping());
		return doRetrieveAggregates(retrieval, executionContext);
	}

	/**
	 * Expands analysis level coordinates in the query scope from non-analysis coordinates in the result.
	 *
	 * @param result
	 * @param scope
	 * @return
	 */
	public final IInternalAggregatesRetrievalResult expandResult(final IInternalAggregatesRetrievalResult result, final IScopeLocation scope) {
		// Null and empty results are returned unchanged, so callers must handle null.
		if (result == null || result.isEmpty()) {
			return result;
		}
		else {
			final IIterableAggregatesRetrievalResult iterableResult = result.expandResult(hierarchies, scope);
			if (iterableResult == null) {
				// The result has packed ranges but cannot be fully expanded locally, a downward query is required
				return result;
			}
			else {
				// We need to return a result that won't be doing any computation on demand, so we need to use a PointListRetrievalResult
				return new PointListRetrievalResult(iterableResult);
			}
		}
	}

	/**
	 * Generic query scope resolution.
	 * @param retrieval
	 * @param executionContext
	 */
	protected abstract IInternalAggregatesRetrievalResult doRetrieveAggregates(final IScopedAggregatesRetrievalDescription retrieval, final IAggregateProviderExecutionContext executionContext);

	/** {@inheritDoc} */
	@Override
	public final Set<ILocation> getAvailableLocations() {
		// Null or empty sets are returned as they are.
		final Set<ILocation> locations = doGetAvailableLocations();
		if (locations == null || locations.isEmpty()) {
			return locations;
		}
		// Expand the core statistics aggregates for each location along the analysis hierarchies
		final IHierarchicalMapping mapping = getBase().getHierarchicalMapping();
		// More coordinates than standard ones means analysis coordinates exist. Otherwise the
		// implementation's own set instance is returned without copying.
		if (mapping.getCoordinateCount() > mapping.getStandardCoordinateCount()) {
			// Sized from the input, but expansion can add several locations per input location.
			final Set<ILocation> expandedLocations = new LocationSet(locations.size());
			for (final ILocation loc : locations) {
				expandLocationAlongAnalysisLevels(loc, expandedLocations, mapping);
			}
			return expandedLocations;
		}
		return locations;
	}

	/**
	 * Generic implementation of the stored addresses, by the underlying implementation.
	 */
	protected abstract Set<ILocation> doGetAvailableLocations();

	/**
	 * Expand along the levels in analysis hierarchies when all/all members coordinates are encountered.
	 *
	 * @param location
	 * @param result
	 * @param mapping
	 */
	protected void expandLocationAlongAnalysisLevels(final ILocation location, final Set<ILocation> result, final IHierarchicalMapping mapping) {
		// May be null when no level needs expanding.
		final List<ILevelInfo> analysisLevelsToExpand = getAnalysisLevelsToExpand(location, hierarchies);
		final Iterator<IPointLocationReader> it = new LocationExpandingIterator(
				LocationUtil.createRangeLocation(analysisLevelsToExpand, location),
				mapping, analysisLevelsToExpand, hierarchies);
		while (it.hasNext()) {
			// asImmutable() is stored so the set keeps a fixed location rather than the iterator's
			// reader.
			result.add(it.next().asImmutable());
		}
	}

	/**
	 * Returns the list of analysis levels to expand along for the given location.
	 *
	 * @param location
	 * @param hierarchies
	 * @return list of levels to expand or null if no levels to expand (empty list never returned)
	 */
	protected List<ILevelInfo> getAnalysisLevelsToExpand(final ILocation location, List<? extends IHierarchyVersion> hierarchies) {
		// Created lazily so that "nothing to expand" is returned as null and an empty list is
		// never returned.
		List<ILevelInfo> analysisLevels = null;
		for (int h = 0, numHierarchies = location.getHierarchyCount(); h < numHierarchies; ++h) {
			// Only hierarchies where the location has at least one coordinate are examined.
			if (location.getLevelDepth(h) > 0) {
				// Location hierarchy h is read from list entry h + 1, so the list must hold at
				// least getHierarchyCount() + 1 entries.
				final ILevelInfo l1 = hierarchies.get(h + 1).getLevels().get(0).getLevelInfo();
				if (l1.getClassificationType().isAnalysis()) {
					final Object coordinate = location.getCoordinate(h, 0);
					// A null or Collection coordinate on the first analysis level marks that level
					// for expansion. A single member does not.
					if (coordinate == null || coordinate instanceof Collection) {
						if (analysisLevels == null) {
							analysisLevels = new ArrayList<>();
						}
						analysisLevels.add(l1);
					}
				}
			}
		}
		return analysisLevels;
	}
}
