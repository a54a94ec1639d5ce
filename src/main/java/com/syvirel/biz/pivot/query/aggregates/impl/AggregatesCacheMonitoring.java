package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.UnknownBranchException;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IBufferedCellSetWriterFactory;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the cache monitoring. See also {@link IMonitoredComponent}.
 *
 */
public class AggregatesCacheMonitoring implements IMonitoredComponent {

	// Dependency injection
	protected final MultiVersionActivePivot mvPivot;

	/**
	 * Constructor.
	 * @param mvPivot The ActivePivot on the cache of which we want monitoring.
	 */
	public AggregatesCacheMonitoring(MultiVersionActivePivot mvPivot) {
		this.mvPivot = mvPivot;
	}

	/**
	 * Retrieves the current cache for which the monitoring is done in the MASTER branch
	 * @return The current cache on which the monitoring is done.
	 */
	@SuppressWarnings("rawtypes")
	protected IAggregatesCache<ICachedAggregates> getCurrentCacheOnMaster() {
		return getCurrentCache(IEpoch.MASTER_BRANCH_NAME);
	}

	@SuppressWarnings("rawtypes")
	protected IAggregatesCache<ICachedAggregates> getCurrentCache(String branch) throws UnknownBranchException {
		// A missing head gives a null cache here rather than an exception. The public getters
		// below turn that null into null, or into -1 for the capacity.
		final IActivePivotVersion latestVersion = mvPivot.getHead(branch);
		return latestVersion != null ? latestVersion.getAggregatesCache() : null;
	}

	// /////////////////// CACHE OPERATIONS /////////////////////

	/**
	 * Cleans up the entire cache, that is, ensures that it is empty afterwards
	 * (for all branches).
	 */
	public void invalidate() {
		// Every branch head is visited, not only master. Heads whose version has no cache are
		// skipped.
		for (IHeadInfo<? extends IActivePivotVersion> head : mvPivot.getHeads().values()) {
			final IActivePivotVersion v = head.getVersion();
			@SuppressWarnings("rawtypes")
			final IAggregatesCache<ICachedAggregates> cache = v.getAggregatesCache();
			if (null != cache) {
				cache.invalidate();
			}
		}
	}

	// ////////////////// ATTRIBUTES ////////////////////////////////

	/**
	 * @return the capacity (with respect to the number of buckets!) for the master branch
	 */
	public Integer getCapacity() {
		@SuppressWarnings("rawtypes")
		final IAggregatesCache<ICachedAggregates> cache = getCurrentCacheOnMaster();
		// -1 means master has no cache, which keeps it apart from any real capacity.
		return cache != null ? cache.getCapacity() : -1;
	}

	/**
	 * Sets the capacity (with respect to the number of buckets!) on all branches.
	 * @param capacity the capacity to set
	 */
	public void setCapacity(Integer capacity) {
		for (IHeadInfo<? extends ActivePivotVersion> head : mvPivot.getHeads().values()) {
			final ActivePivotVersion v = head.getVersion();
			@SuppressWarnings("rawtypes")
			final IAggregatesCache<ICachedAggregates> cache = v.getAggregatesCache();
			// The description size is updated on every head, including heads without a cache. It
			// is written before createAggregatesCache is called below.
			final IAggregatesCacheDescription cacheDescription = v.getDescription().getAggregatesCacheDescription();
			cacheDescription.setSize(capacity);
			if (null != cache) {
				cache.setCapacity(capacity);
			} else {
				// A head without a cache gets one only for a capacity of zero or more. A negative
				// value leaves it without a cache.
				if(capacity.intValue() >= 0){
					v.createAggregatesCache();
				}
			}
		}
	}

	/**
	 * @return A string representation of all the cache data for the master branch.
	 */
	public String getAllEntries() {
		@SuppressWarnings("rawtypes")
		final IAggregatesCache<ICachedAggregates> cache = getCurrentCacheOnMaster();
		if(cache == null){
			return null;
		}
		// One builder is shared by every writer the factory creates, so all cells from all
		// measures end up in one string.
		final StringBuilder sb = new StringBuilder();

		final IBufferedCellSetWriterFactory writerFactory = new IBufferedCellSetWriterFactory() {

			@Override
			public IBufferedCellSetWriter createBufferedCellSetWriter(final ILocation scope, final IMeasureMember measure) {
				return new IBufferedCellSetWriter() {

					@Override
					@SuppressWarnings("synthetic-access")
					public void write(ILocation location, Object value) {
						// Each cell becomes one line such as "{<location>, <measure>}= <value>".
						// The measure comes from the enclosing factory call, not from write.
						sb.append("{").append(location).append(", ").append(measure).append("}= ");
						sb.append(value);
						sb.append("\n");
					}

					@Override
					public void flush() {
						// Nothing to do
					}

				};
			}
		};

		// The builder is read only after writeEntireCache returns, once every writer has appended.
		cache.writeEntireCache(writerFactory);

		return sb.toString();
	}

	/**
	 * @return The number of point aggregates stored in cache for the master branch
	 */
	public Integer getNbOfPointEntries() {
		return getNbOfPointEntriesInBranch(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * @return The number of point aggregates stored in cache for the given branch.
	 */
	public Integer getNbOfPointEntriesInBranch(final String branch) throws UnknownBranchException {
		@SuppressWarnings("rawtypes")
		final IAggregatesCache<ICachedAggregates> cache = getCurrentCache(branch);
		if(cache == null){
			return null;
		}

		// A one-element array lets the anonymous writer change a count that it can only capture as
		// a final local.
		final int[] counter = { 0 };

		final IBufferedCellSetWriterFactory writerFactory = new IBufferedCellSetWriterFactory() {

			@Override
			public IBufferedCellSetWriter createBufferedCellSetWriter(final ILocation scope, final IMeasureMember measure) {
				return new IBufferedCellSetWriter() {

					@Override
					@SuppressWarnings("synthetic-access")
					public void write(ILocation location, Object value) {
						// Each written cell counts once, whatever its value.
						counter[0]++;
					}

					@Override
					public void flush() {
						// Nothing to do
					}

				};
			}
		};

		cache.writeEntireCache(writerFactory);

		// An empty cache gives 0, while a branch without a cache gives null above.
		return counter[0];
	}

	/**
	 * @return the number of entries in the cache for the master branch.
	 */
	public Integer getNbOfEntries() {
		return getNbOfEntries(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * @return the number of entries in the cache for the given branch.
	 */
	public Integer getNbOfEntries(final String branch) throws UnknownBranchException {
		@SuppressWarnings("rawtypes")
		final IAggregatesCache<ICachedAggregates> cache = getCurrentCache(branch);
		if(cache == null){
			return null;
		}
		return cache.getNbOfEntries();
	}

	/**
	 * @return <code>true</code> if the cache is in inclusion mode, <code>false</code> if the cache is in reject mode.
	 */
	public Boolean getIncludeMode() {
		@SuppressWarnings("rawtypes")
		final IAggregatesCache<ICachedAggregates> cache = getCurrentCache(IEpoch.MASTER_BRANCH_NAME);
		if(cache == null){
			return null;
		}
		return cache.isIncludeMode();
	}

	/**
	 * @return The set of selected (included or rejected depending on the mode) measure
	 *         names.
	 */
	public Collection<String> getSelectedMeasures() {
		@SuppressWarnings("rawtypes")
		final IAggregatesCache<ICachedAggregates> cache = getCurrentCache(IEpoch.MASTER_BRANCH_NAME);
		if(cache == null){
			return null;
		}
		return cache.getSelectedMeasures();
	}

	/**
	 * Available cache attributes descriptions.
	 */
	protected final static List<IProperty> availableAttributes = Arrays
			.<IProperty> asList(new Property("Mode inclusion", "IncludeMode"),
					new Property("Selected measures", "SelectedMeasures"), new Property(
							"Nb of {location,measure} entries in the '"
									+ IEpoch.MASTER_BRANCH_NAME + "' branch", "NbOfEntries"),
                    new Property(
                            "Capacity"));

	/**
	 * Available cache operations descriptions.
	 */
	protected final static List<IOperationInfo> availableOperations;
	static {
		// The list is filled here and then wrapped read-only, so callers of getAvailableOperations
		// cannot change it.
		final List<IOperationInfo> _availableOperations = new ArrayList<>();
		_availableOperations.add(new SimpleCallOperationInfo("invalidate", "Invalidate all the data in the cache"));

		// The parameter name and type mirror setCapacity(Integer).
		_availableOperations.add(new OperationInfo("setCapacity", "Set new capacity for the cache",
				new String[] { "capacity" },
				new Class<?>[] { Integer.class },
				null));

		_availableOperations.add(new SimpleCallOperationInfo("getAllEntries",
				"Returns all the data in the cache of the '" + IEpoch.MASTER_BRANCH_NAME + "' branch", String.class));

		_availableOperations.add(new SimpleCallOperationInfo("getNbOfPointEntries",
				"Returns the number of point aggregates stored in the cache of the '" + IEpoch.MASTER_BRANCH_NAME + "' branch",
				Integer.class));

		_availableOperations.add(new OperationInfo("getNbOfPointEntriesInBranch",
				"Returns the number of point aggregates stored in the cache", new String[] { "branch" },
				new Class<?>[] { String.class },
				Integer.class));

		// Only the overload of getNbOfEntries that takes a branch is described here.
		_availableOperations.add(new OperationInfo("getNbOfEntries",
				"Returns the number of {location,measure} entries", new String[] { "branch" },
				new Class<?>[] { String.class },
				Integer.class));

		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	/** {@inheritDoc} */
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	// / STATISTICS

	/** {@inheritDoc} */
	@Override
	public IStatistics getStatistics() {
		// Statistics come from the master head only.
		final IAggregatesCache<?> cache = getCurrentCacheOnMaster();
		if (cache != null) {
			return cache.getStatistics();
		} else {
			return null;
		}
	}

	// / SUB COMPONENTS

	/** {@inheritDoc} */
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// No child components are exposed, and the result is null rather than an empty map.
		return null;
	}

}
