package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.bitmap.impl.QFSBitmapIndex;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderBase;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.agg.IPointAggregateStore;
import com.syvirel.biz.pivot.agg.IPointAggregator;
import com.syvirel.biz.pivot.agg.impl.BatchPointAggregator;
import com.syvirel.biz.pivot.agg.impl.PointAggregateStore;
import com.syvirel.biz.pivot.agg.impl.SynchronousPointAggregator;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.IBitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.BitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.impl.FirstLevelBitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeFilterNode.SubCubeNodeFactory;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeHelper;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.impl.PluginValue;

import gnu.trove.TIntCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * {@link IAggregateProvider} implementation based on a {@link IBitmapIndex} AND an {@link IAggregateStore}.
 *
 */
public class BitmapAggregateProviderBase extends AAggregateProviderBase {

	/** Serial UID */
	private static final long serialVersionUID = 6612794892155546365L;
	
	/** Provider type identifier */
	public static final String PLUGIN_TYPE = "BITMAP";
	
	/**
	 * ratio of total aggregate rows used by this provider
	 * on top of which a rebuild is considered.
	 */
	public static final double DEFAULT_REBUILD_RATIO = 50D;
	
	/**
	 * The factory is looked up under PLUGIN_TYPE, the key that BitmapNodeFactory returns. The cast
	 * is unchecked.
	 */
	@SuppressWarnings("unchecked")
	protected final SubCubeNodeFactory<IBitmapSubCubeFilterNode> subCubeNodeFactory = (SubCubeNodeFactory<IBitmapSubCubeFilterNode>) Registry
			.getPlugin(SubCubeNodeFactory.class).valueOf(PLUGIN_TYPE);
	
	/** The {@link IBitmapIndex} used to index this provider's points*/
	protected IBitmapIndex bitmapIndex;	
	/** the {@link Lock} used to guard this provider's {@link IBitmapIndex}*/ 
	protected final ReadWriteLock bitmapIndexLock = new ReentrantReadWriteLock();

	/**The provider {@link ColumnarIntegerArrayDictionary} storing the provider points*/
	protected ColumnarIntegerArrayDictionary pointIndex;

	/**The {@link IAggregateStore} storing the provider aggregates*/
	protected AggregateStore aggregateStore;
	/** The number of aggregate rows used by this provider*/
	protected int aggregateStoreSize;
	
	/** the {@link MultiVersionIntegerArray} used to map the points with their corresponding aggregates (i.e. each point index
	 * represents a row of the {@link MultiVersionIntegerArray} and its values correspond to a row in the {@link AggregateStore})*/
	protected MultiVersionIntegerArray pointToAggregateMapping;

	/** the number of rows per chunk in the aggregate store */
	protected final int chunkSize;
	
	/**
	 * Contains the rows stored in the aggregate store that are not used anymore. It is a queue containing all the lists of rows
	 * that are not used anymore. They cannot be freed directly by the transaction because there might still be some queries running.
	 */
	protected final Queue<TIntCollection> discardableRowsLists = new ConcurrentLinkedDeque<>();
	
	/**
	 * ratio of total aggregate rows used by this provider
	 * on top of which a rebuild is considered.
	 */
	protected final double rebuildLimit;

	/**
	 * @param mapping The provider hierarchy mapping
	 * @param mvHierarchies The provider hierarchies
	 * @param definedMeasures The provider measures
	 * @param properties The properties guiding the provider behavior
	 * @param datastoreSession The {@link IFilteredDatastoreSelectionSession} of the provider
	 */
	public BitmapAggregateProviderBase(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies,
			Collection<String> definedMeasures, Properties properties, IFilteredDatastoreSelectionSession datastoreSession) {
		// Missing properties fall back to the defaults. A value that is not a number throws
		// NumberFormatException out of the constructor.
		super(mapping, mvHierarchies, properties);
		//Aggregate store chunk size
		this.chunkSize = Integer.parseInt(this.properties.getProperty("chunkSize", Integer.toString(DEFAULT_CHUNK_SIZE)));
		//Rebuild ratio
		this.rebuildLimit = Double.parseDouble(this.properties.getProperty("rebuildLimit", Double.toString(DEFAULT_REBUILD_RATIO)));
		final int vectorBlockSize = Integer.parseInt(this.properties.getProperty("vectorsBlockSize", Integer.toString(DEFAULT_VECTOR_BLOCK_SIZE)));

		// get standard measure members
		final List<? extends IMeasureMember> measureMembers = getMeasures(definedMeasures, measureHierarchy.retrieveMembers());
		// Retrieve aggregated measures (vector members)
		final Collection<? extends IAggregatedMeasure<?, ?>> measures = MeasuresUtil.getAggregatedMeasures(measureMembers);

		// Initial creation of the aggregate store and the associated operations
		this.aggregateStore = createAggregateStore(this.chunkSize, vectorBlockSize, measures);
		
		// Created after the aggregate store because its discard procedure frees rows of that
		// store.
		this.pointToAggregateMapping = createPointToAggregateMapping();
		
		//Creates the bitmap index 
		this.bitmapIndex = createBitmapIndex(mapping.getStandardCoordinateCount());	
		
		//Creates the point index
		this.pointIndex = createPointIndex(mapping.getStandardCoordinateCount(), this.chunkSize);
	}
	
	/**
	 * <p>Initializes the {@link BitmapAggregateProviderBase} with a pre-filled {@link ColumnarIntegerArrayDictionary} containing 
	 * its pre-filtered points</p> 
	 *	
	 * @param base The un-filtered provider storage
	 * @param filteredPointIndex The {@link ColumnarIntegerArrayDictionary} storing the filtered points
	 * @param filteredPointToAggMapping The {@link IMultiVersionIntegerArray} storing the corresponding aggregates
	 */
	public BitmapAggregateProviderBase(BitmapAggregateProviderBase base, ColumnarIntegerArrayDictionary filteredPointIndex, MultiVersionIntegerArray filteredPointToAggMapping) {
		super(base.mapping, base.mvHierarchies, base.properties);
		this.chunkSize = base.chunkSize;
		this.rebuildLimit = base.rebuildLimit;

		// The context is taken from the base provider, so sub-cube nodes are built from the same
		// context.
		setContext(base.getContext());

		// the aggregate store is shared with the base provider
		this.aggregateStore = base.aggregateStore;
		// Copied once at construction. Later changes to the base provider's size are not seen
		// here.
		this.aggregateStoreSize = base.aggregateStoreSize;

		//the filteredPointIndex is used directly (no addition on it occurs). This is possible because it is a filtered re-writing of the
		//actual point index (such that similar points will have the same index and be supplied to the aggregateStore at the same place)
		this.pointIndex = filteredPointIndex;
		// A fresh bitmap index is built over the filtered points in a single append, before the
		// instance is returned.
		this.bitmapIndex = createBitmapIndex(this.mapping.getStandardCoordinateCount());
		this.bitmapIndex.append(this.pointIndex);

		// The filtered mapping is used as given. This instance does not install a discard
		// procedure on it.
		this.pointToAggregateMapping = filteredPointToAggMapping;
	}

	/**
	 * 
	 * @param definedMeasures A {@link String} {@link Collection} of the defined measures
	 * @param members The defined {@link IMeasureMember}
	 * @return The measure members matching with definedMeasures, or the given members if the provided collection of definedMeasures is null
	 */
	protected static List<? extends IMeasureMember> getMeasures(Collection<String> definedMeasures, List<? extends IMeasureMember> members) {
		// A null collection returns every member, aggregated or not. Otherwise only aggregated
		// members whose names are listed are kept; listed names that match no member are ignored.
		if (definedMeasures == null) {
			return members;
		} else {
			final List<IAggregatedMeasure<?, ?>> measures = new ArrayList<>(definedMeasures.size());
			// Members are walked once each, so a name listed twice still yields the member once.
			for (IMeasureMember member : members) {
				if (definedMeasures.contains(member.getName()) 
						&& member instanceof IAggregatedMeasure) {
					measures.add((IAggregatedMeasure<?, ?>) member);
				} 
			}
			return measures;
		}
	}
	
	/**
	 * Create the {@link AggregateStore} used by this provider
	 * @param chunkSize The number of rows per chunk
	 * @param vectorBlockSize The vector block size
	 * @param measures The measures to store
	 * @return The created {@link AggregateStore}
	 */
	protected AggregateStore createAggregateStore(int chunkSize, int vectorBlockSize, Collection<? extends IAggregatedMeasure<?, ?>> measures) {
		return new AggregateStore(new ArrayList<>(measures), chunkSize, false, vectorBlockSize, -1.0);
	}
	
	/**
	 * 
	 * @param levels the number of levels being indexed by hierarchies
	 * @return The created {@link IBitmapIndex}
	 */
	protected IBitmapIndex createBitmapIndex(int levels) {
		return new QFSBitmapIndex(levels);
	}
	
	/**
	 * 
	 * @param levels The number of levels indexed by the dictionary
	 * @param chunkSize The number of points per chunk 
	 * @return The created {@link ColumnarIntegerArrayDictionary} storing the provider points
	 */
	protected ColumnarIntegerArrayDictionary createPointIndex(int levels, int chunkSize) {
		return new ColumnarIntegerArrayDictionary(levels, chunkSize, false, true);
	}

	/**
	 * 
	 * @return The created {@link MultiVersionIntegerArray} used to build the map between 
	 * the points indexed by this provider, and their corresponding aggregates.
	 */
	protected MultiVersionIntegerArray createPointToAggregateMapping() {
		final MultiVersionIntegerArray pointToAggMapping = new MultiVersionIntegerArray(false);
		// When an entry of the mapping is discarded, its aggregate row is freed in this provider's
		// aggregate store.
		pointToAggMapping.setDiscardProcedure(new DiscardedRowsProcedure(this));
		return pointToAggMapping;
	}
	
	/**
	 * Returns the {@link Set} of {@link ILocation} that can be retrieved using this provider. Namely, the wildcard variant of the
	 * indexed points.
	 * @param pointToAggregateMapping The {@link IIntegerArray} containing a mapping between the provider points vs the associated aggregates
	 * @param hierarchies the actives hierarchies of the provider
	 * @return The {@link Set} of available {@link ILocation} (in the form of an {@link LocationSet})
	 */
	protected Set<ILocation> getAvailableLocations(IIntegerArray pointToAggregateMapping, List<? extends IHierarchy> hierarchies) {
		final IPointList pointIndex = this.pointIndex;
		final IHierarchicalMapping mapping = this.mapping;
		final Set<ILocation> result = new LocationSet();
		final List<ILocation> pointLocations = new ArrayList<>(pointIndex.size());
		for (int position = 0, locationCount = pointIndex.size(); position < locationCount; ++position) {
			// Points whose mapping holds Integer.MAX_VALUE have no aggregate and are not exposed
			// as locations.
			if (pointToAggregateMapping.getValue(position) != Integer.MAX_VALUE) {
				final int[] pattern = pointIndex.readCoordinates(position);
				pointLocations.add(mapping.pointToLocation(pattern));
			}
		}
		
		for (ILocation point : pointLocations) {
			// Each point is expanded into all its wildcard variants. The set collapses variants
			// shared by several points.
			result.addAll(generateAllLocations(point, hierarchies));
		}
		return result;
	}
	
	/**
	 * <p>We cannot free added removed rows directly after the transaction commit because a query
	 * can be running at that time, and thus fail. Such in-transaction added-removed
	 * rows are therefore kept and stored inside the provider {@link #discardableRowsLists}</p>
	 * 
	 * @param discardableRows The rows added and then removed during the last transaction
	 */
	protected void addDiscardableRows(final TIntCollection discardableRows) {
		// The queue is a ConcurrentLinkedDeque, so lists can be added while another thread drains
		// it in freeAddedRemovedWithinTransactionRows.
		this.discardableRowsLists.add(discardableRows);
	}
	
	/**
	 * 
	 * @see #addDiscardableRows(TIntCollection)
	 * 
	 * <p>Frees rows of the {@link AggregateStore} that have been added then removed during a prior 
	 * transaction</p>
	 */
	protected void freeAddedRemovedWithinTransactionRows() {
		IMultiVersionIntegerArray.IDiscardProcedure discardProcedure = null;
		TIntCollection discardableRows;
		// Drains every queued list, including lists added concurrently while draining. The discard
		// procedure is created only when at least one list is present.
		while ((discardableRows = this.discardableRowsLists.poll()) != null) {
			if (discardProcedure == null) {
				discardProcedure = new DiscardedRowsProcedure(this);
			}
			// Each row is freed in the aggregate store through freeRow.
			discardableRows.forEach(discardProcedure);
		}
	}
	
	/**
	 * <p>Updates the capacity of the aggregate store</p>
	 * 
	 * @param newCapacity The wanted capacity
	 */
	protected void ensureCapacity(int newCapacity) {
		this.aggregateStore.ensureCapacity(newCapacity);
	}

	/**
	 * <p>Appends the points with index from <code>from</code> (inclusive) to <code>to</code> (exclusive) to the bitmap index </p>
	 * 
	 * @param from The first added point index
	 * @param to The index after the last added point
	 */
	protected void appendPointsToBitmapIndex(int from, int to) {
		// make sure the index is not accessed while it is updated
		final Lock lock = this.bitmapIndexLock.writeLock();
		// Points are appended in blocks of 131072. The write lock is released between blocks, so
		// readers can run while a large batch is indexed. For example, from 0 to 300000 gives
		// three appends: [0, 131072), [131072, 262144) and [262144, 300000).
		final int blockSize = 1<<17; // 131072
		for (int row = from; row < to; row += blockSize) {
			// update bitmap index
			lock.lock();
			try {
				bitmapIndex.append(
						pointIndex,
						row,
						Math.min(row + blockSize, to));
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Context for the bitmap provide, containing the sub-cube's IBitmaps
	 * 
	 */
	protected static class ExecutionContext implements IAggregateProviderExecutionContext {
		/** the execution sub-cubes bitmaps */
		final IBitmap[] subCubeBitmaps;

		public ExecutionContext(IBitmap[] subCubeBitmaps) {
			super();
			// Keeps the given array itself, so changes to it are visible through this context.
			this.subCubeBitmaps = subCubeBitmaps;
		}
	}

	protected IAggregateProviderExecutionContext createExecutionContext(long epoch, List<? extends IHierarchyVersion> hierarchies) {
		// Sub-cube bitmaps are compiled once per execution context and reused by every retrieval
		// made with it.
		final IBitmap[] subCubeBitmaps = compileSubCubes(epoch, hierarchies);
		return new ExecutionContext(subCubeBitmaps);
	}

	/**
	 * Computes the {@link IBitmap} implementing a the sub-cubes filtering defined for this provider.<br>
	 * Note that this method guard the {@link IBitmapIndex} by a {@link Lock} to ensure consistency.
	 * 
	 * @param epoch The current working epoch
	 * @param hierarchies The active hierarchies of this store
	 * @return the produced sub-cube {@link IBitmap}
	 */
	protected IBitmap[] compileSubCubes(long epoch, List<? extends IHierarchy> hierarchies) {
		final IBitmapSubCubeFilterNode[] subCubeNodes = SubCubeHelper.buildSubCubeNodes(context, mapping, hierarchies, subCubeNodeFactory, epoch,
				epoch, false);
		// make sure the bitmaps are not queried while this method is called
		final Lock lock = this.bitmapIndexLock.readLock();
		lock.lock();
		try {
			// Under the read lock no block append can run, so every filter is computed against one
			// state of the index.
			return subCubeFilters(subCubeNodes, this.bitmapIndex);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * <p>Builds the sub-cube {@link IBitmap}s of this provider for the given sub-cube nodes.</p>
	 * <p>This method IS guarded by a {@link Lock} for the bitmap storage to ensure consistency</p>
	 * 
	 * @see #compileSubCubes(long, List)
	 * 
	 * @param subCubeNodes The {@link IBitmapSubCubeFilterNode} storing the provider sub-cube
	 * @return the produced bitmap
	 */
	protected IBitmap[] compileSubCubes(IBitmapSubCubeFilterNode[] subCubeNodes) {
		// make sure the index is not modified while it's being read
		final Lock lock = this.bitmapIndexLock.readLock();
		lock.lock();
		try {
			return subCubeFilters(subCubeNodes, this.bitmapIndex);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Compute the {@link IInternalAggregatesRetrievalResult} expressed by the given {@link IScopedAggregatesRetrievalDescription}.
	 * <p>The result is computed by a {@link BitmapProcedure} aggregating the matching points
	 * within a {@link IPointAggregator}.
	 * </p>
	 * <p>This method IS locked by the bitmap store {@link Lock} in read mode to ensure the data
	 * does not change while it is read.</p>
	 * 
	 * @param retrieval The {@link IScopedAggregatesRetrievalDescription}
	 * @param standardLocation The {@link StandardScopeLocation} of the query to execute
	 * @param executionContext The stored context of query execution
	 * @param pointToAggregateMapping The {@link IIntegerArray} that maps the indexed points to aggregates
	 * @return The {@link IInternalAggregatesRetrievalResult} expressed by the retrieval description
	 */
	protected IInternalAggregatesRetrievalResult retrieveAggregates(final IScopedAggregatesRetrievalDescription retrieval,
			final StandardScopeLocation standardLocation, IAggregateProviderExecutionContext executionContext, final IIntegerArray pointToAggregateMapping) {
		// The context must be this class's ExecutionContext, as built by createExecutionContext;
		// any other type throws ClassCastException.
		final IBitmap[] subCubeBitmaps = ((ExecutionContext) executionContext).subCubeBitmaps;

		// The procedure and its aggregator are built before the read lock is taken. Only the
		// bitmap matching and result building run under the lock.
		final BitmapProcedure procedure = createRetrieveAggregatesBitmapProcedure(pointToAggregateMapping, retrieval, standardLocation, subCubeBitmaps);

		final Lock lock = this.bitmapIndexLock.readLock();
		lock.lock();
		try {
			return procedure.process();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 
	 * @param pointToAggregateMapping The {@link IIntegerArray} used by the provider to map the IPoint
	 * index with the {@link #aggregateStore} row index
	 * @param retrieval The {@link IScopedAggregatesRetrievalDescription} defining the query scopes
	 * @param standardLocation The standard representation of the retrieval Location 
	 * @param subCubeBitmaps The {@link IBitmap} defining the sub-cube filter of the current provider
	 * @return The {@link BitmapProcedure} used to fill the {@link IInternalAggregatesRetrievalResult} produced 
	 * by the current query
	 */
	protected BitmapProcedure createRetrieveAggregatesBitmapProcedure(final IIntegerArray pointToAggregateMapping,
			final IScopedAggregatesRetrievalDescription retrieval,
			final StandardScopeLocation standardLocation, final IBitmap[] subCubeBitmaps) {
		BitmapProcedure procedure;
		// Range locations go through the range procedure. Both procedures share the same buffering
		// and aggregation.
		if (standardLocation.getCleansedLocation().isRange()) {
			procedure = new RangeGetAggregatesProcedure(pointToAggregateMapping,retrieval.getLocation(), standardLocation, retrieval.getMeasures(), subCubeBitmaps);
		} else {
			procedure = new GetAggregatesProcedure(pointToAggregateMapping, retrieval.getLocation(), standardLocation, retrieval.getMeasures(), subCubeBitmaps);
		}
		return procedure;
	}

	/**
	 * <p>Checks that the stored bitmaps for all stored aggregates corresponds to only one entry with the right index</p> 
	 */
	protected void validityCheck() {
		// Invariant: matching the coordinates of point p returns exactly one row, and that row is
		// p.
		final int pointCount = this.pointIndex.size();
		for (int p = 0; p < pointCount; p++) {
			final int[] point = this.pointIndex.readPoint(p).getCoordinates();
			final long[] rows = this.bitmapIndex.match(point);
			if (rows == null || rows.length != 1) {
				this.bitmapIndex.match(point);
				throw new IllegalStateException("Inconsistent bitmap storage for point " + Arrays.toString(point));
			} else if (rows[0] != p) {
				this.bitmapIndex.match(point);
				throw new IllegalStateException("Inconsistent bitmap storage for point " + Arrays.toString(point));
			}
		}
	}
	
	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}
	
	/**
	 * Generic procedure used to retrieves aggregates.
	 * 
	 */
	protected abstract class BitmapProcedure implements IMatchProcedure {
		protected static final int BUFFER_SIZE = 1024;
		/**
		 * Derived from BUFFER_SIZE, so BUFFER_SIZE must stay a power of two. With 1024 the mask is
		 * 1023 (ten low bits set).
		 */
		protected static final int INTERRUPTION_MASK = BUFFER_SIZE - 1;
		
		protected int callCount = 0;
		
		/**
		 * <p>The {@link IBitmap}s used to filter the results.</p>  
		 */
		protected final IBitmap[] filters;
		/** Mapping between {@link IPoint} index and aggregate values into the concerned {@link AggregateChunk}s */
		protected final IIntegerArray pointToAggregateMapping;
		
		/** The {@link IScopedAggregatesRetrievalDescription}'s location */
		protected final IScopeLocation scope;
		/** The {@link StandardScopeLocation} of the current scope */
		protected final StandardScopeLocation standardLocation;
		/** The {@link IMeasureMember} members to aggregate */
		protected final Collection<? extends IMeasureMember> measures;
		
		/** Collection aggregation result container */
		protected IPointAggregator aggregator;
		
		/** buffers for holding point positions and the associated aggregate rows. */
		protected final int[] pointPositionsBuffer = new int[BUFFER_SIZE];
		protected final int[] aggregateRowsBuffer = new int[BUFFER_SIZE];
		protected int bufferSize = 0;
		
		/**Timer to measure process time (excluding post process time)*/
		protected long start = 0, processTime = 0;
		/**Timer to measure post process time*/
		protected long postProcessTime = 0;
		
		protected BitmapProcedure(final IScopeLocation scope, final StandardScopeLocation standardLocation,
				final Collection<? extends IMeasureMember> measures, final IBitmap[] filters,
				final IIntegerArray pointToAggregatesMapping) {
			this.scope = scope;
			this.standardLocation = standardLocation;
			this.measures = measures;
			this.filters = filters;
			this.pointToAggregateMapping = pointToAggregatesMapping;
		}
		
		/**
		 * Create the {@link IPointAggregator} used to aggregate the provider {@link AggregateChunk} entries corresponding to the current query.
		 * 
		 * @param wildcards The wild card positions defined by the current query
		 * @param measures The {@link IMeasureMember}s to aggregate
		 * @return The created {@link IPointAggregator}
		 */
		protected IPointAggregator createAggregator(final int[] wildcards, Collection<? extends IMeasureMember> measures) {
			// The aggregate store is filtered to the requested measures, so only those are
			// aggregated.
			final PointAggregateStore filteredAggregates = new PointAggregateStore(pointIndex, aggregateStore.filter(measures));
			// Without wildcards a SynchronousPointAggregator is used; with at least one wildcard a
			// BatchPointAggregator is used.
			return wildcards.length > 0 ? new BatchPointAggregator(filteredAggregates, wildcards) : new SynchronousPointAggregator(filteredAggregates, wildcards);
		}
		
		/** Process method */
		protected abstract IInternalAggregatesRetrievalResult process();

		@Override
		public boolean match(long row) {
			//Buffers the position of the matching point
			this.pointPositionsBuffer[this.bufferSize++] = (int) row;
			// if the buffer is full flush it
			if (this.bufferSize == BUFFER_SIZE) {
				aggregate();
			} 
			// Returning true keeps the bitmap match going over the remaining rows.
			return true;	
		}
		
		protected void aggregate() {
			final int numToTranslate = this.bufferSize;
			final int[] pointPositions = this.pointPositionsBuffer;
			final int[] aggregateRows = this.aggregateRowsBuffer;
			
			// Translates the whole batch of point positions into aggregate rows in one call. Only
			// the first numToTranslate entries of both buffers are meaningful.
			pointToAggregateMapping.transferValues(pointPositions, aggregateRows, numToTranslate);
			final IPointAggregator aggregator = this.aggregator;
			for (int i = 0; i < numToTranslate; i++) {
				// Interruption is checked once every 1024 aggregated entries: with a mask of 1023
				// the test holds for callCount 0, 1024, 2048 and so on. This only works because
				// BUFFER_SIZE is a power of two.
				if ((callCount++ & INTERRUPTION_MASK) == 0) {
					InterruptionUtil.checkInterruption();
				}
				// Apply the next aggregate value(s)
				final int row = aggregateRows[i];
				// Integer.MAX_VALUE marks a point that has no aggregate row. Such entries are
				// skipped, not aggregated. The same marker is filtered out when listing available
				// locations.
				if (row != Integer.MAX_VALUE) {
					aggregator.aggregateRow(pointPositions[i], row);
				}
			}
			// Resets the fill count so the next match call starts a new batch. Stale values left
			// in the buffers are overwritten before they are read.
			this.bufferSize = 0;
		}
	}
	
	/**
	 * Procedure used to retrieves aggregates for non range location.
	 * 
	 */
	protected abstract class LocationProcedure extends BitmapProcedure {
		/**
		 * Constructor.
		 * @param scope The Scope
		 * @param standardLocation The {@link IScopeLocation} expressed by the given query
		 * @param measures The measures on which the aggregation will be performed
		 * @param filters The sub-cube {@link IBitmap} used to filter the returned aggregates
		 * @param pointToAggregateMapping mapping between {@link IPoint} index and aggregate values into the concerned {@link AggregateChunk}s
		 */
		protected LocationProcedure(final IScopeLocation scope, final StandardScopeLocation standardLocation,
				final Collection<? extends IMeasureMember> measures, final IBitmap[] filters, IIntegerArray pointToAggregateMapping) {
			super(scope, standardLocation, measures, filters, pointToAggregateMapping);
		}

		@Override
		protected IInternalAggregatesRetrievalResult process() {
			final ILocation location = standardLocation.getCleansedLocation();
			if (location.isRange()) {
				throw new IllegalStateException("Cannot execute point procedure on range location: " + location);
			}
			start = System.nanoTime();
			//the standard representation of the position
			final int[] point = standardLocation.getFlatStandardPoint();
			// No flat standard point means nothing can match. The result is null, not an empty
			// result.
			if (null == point) {
				// no match, exit
				return null;
			}

			// The index calls match for every row that matches the point and passes the sub-cube
			// filters.
			bitmapIndex.matchProcedure(point, this, this.filters);
			final IInternalAggregatesRetrievalResult result = postProcess();
			if (printTimings) {
				System.out.println(getClass().getSimpleName() + " processed in " + (processTime/1000000L) + "ms," +
						" post processed in " + (postProcessTime / 1000000L) + "ms" +
						" (total " + (processTime + postProcessTime)/1000000L  + "ms)");
			}
			return result;	
		}
		
		/**
		 * Complete the aggregator computation and populate the result
		 */
		protected abstract IInternalAggregatesRetrievalResult postProcess();
	}
	
	/**
	 * Procedure used to retrieves aggregates for range location.
	 * 
	 */
	protected abstract class RangeLocationProcedure extends BitmapProcedure {
		/**
		 * 
		 * @param scope The Scope
		 * @param standardLocation The {@link IScopeLocation} expressed by the given query
		 * @param measures The measures on which the aggregation will be performed
		 * @param filters The sub-cube {@link IBitmap} used to filter the returned aggregates
		 * @param pointToAggregateMapping mapping between {@link IPoint} index and aggregate values into the concerned {@link AggregateChunk}s
		 */
		protected RangeLocationProcedure(final IScopeLocation scope, final StandardScopeLocation standardLocation,
				final Collection<? extends IMeasureMember> measures, final IBitmap[] filters, final IIntegerArray pointToAggregateMapping) {
			super(scope, standardLocation, measures, filters, pointToAggregateMapping);
			// Only checked when assertions are enabled.
			assert this.scope.isRange() : "Range procedure cannot process non-range location: " + this.scope;

		}
		
		@Override
		protected IInternalAggregatesRetrievalResult process() {
			start = System.nanoTime();
			
			// The flat point is preferred. The non-flat one is used only when no flat point
			// exists, and with neither the result is null.
			if (standardLocation.getFlatStandardPoint() != null) {
				bitmapIndex.matchProcedure(standardLocation.getFlatStandardPoint(), this, this.filters);
			} else if (standardLocation.getNonFlatStandardPoint() != null) {
				bitmapIndex.matchProcedure(standardLocation.getNonFlatStandardPoint(), this, this.filters);
			} else {
				return null;
			}
			
			final IInternalAggregatesRetrievalResult result = postProcess();
			
			if (printTimings) {
				System.out.println(getClass().getSimpleName() + " processed in " + (processTime/1000000L) + "ms," +
						" post processed in " + (postProcessTime / 1000000L) + "ms" +
						" (total " + (processTime + postProcessTime)/1000000L  + "ms)");
			}
			
			return result;
		}

		/**
		 * Complete the aggregator computation and populate the result
		 */
		protected abstract IInternalAggregatesRetrievalResult postProcess();
	}
	
	/**
	 * {@link IPointList} aggregates retrieval procedure
	 *
	 */
	protected class GetAggregatesProcedure extends LocationProcedure {		
		
		protected GetAggregatesProcedure(final IIntegerArray pointToAggregateMapping, final IScopeLocation scope, final StandardScopeLocation standardLocation,
				final Collection<? extends IMeasureMember> measures, final IBitmap[] subCubeFilters) {
			super(scope, standardLocation, measures, subCubeFilters, pointToAggregateMapping);
			// Point retrieval takes its wildcards from the standard location, whereas range
			// retrieval takes them from the scope.
			this.aggregator = createAggregator(standardLocation.getWildcards(), measures);
		}

		
		@Override
		protected IInternalAggregatesRetrievalResult postProcess(){
			// flush remaining aggregate rows
			if (this.bufferSize > 0) {
				aggregate();
			}		
			
			// Get the aggregation iterator
			final IPointAggregateStore resultStore = aggregator.complete();
			final IPointList points = resultStore.getPoints();
			final IAggregateStore aggregates = resultStore.getAggregates();
			// Releases the aggregator. A second process call that matches any row would then fail
			// on the null aggregator, so a procedure serves one retrieval only.
			aggregator = null;
			// processTime covers matching plus completing the aggregator. postProcessTime covers
			// only building the result. For example, completion at 5 ms and result built at 7 ms
			// give 5 ms and 2 ms.
			processTime = System.nanoTime() - start;
			
			final IInternalAggregatesRetrievalResult result;
			final int pointCount = points.size();
			// An empty aggregation yields a null result, not an empty one.
			if (pointCount > 0) {
				result = new PointListRetrievalResult(scope, new SinglePointLocationList(scope), aggregates, (Collection) measures, null, null, null);
			} else {
				result = null;
			}
			postProcessTime = System.nanoTime() - start - processTime;
			return result;
		}
	}
	
	/**
	 * {@link IPointList} range point retrieval procedure
	 *
	 */
	protected class RangeGetAggregatesProcedure extends RangeLocationProcedure {
		/**
		 * 
		 * @param scope The Scope
		 * @param standardLocation The {@link IScopeLocation} expressed by the given query
		 * @param measures The measures on which the aggregation will be performed
		 * @param subCubeFilters The sub-cube {@link IBitmap} used to filter the returned aggregates
		 * @param pointToAggregateMapping mapping between {@link IPoint} index and aggregate values into the concerned {@link AggregateChunk}s
		 */
		protected RangeGetAggregatesProcedure(IIntegerArray pointToAggregateMapping, final IScopeLocation scope, final StandardScopeLocation standardLocation,
				final Collection<? extends IMeasureMember> measures, final IBitmap[] subCubeFilters) {
			super(scope, standardLocation, measures, subCubeFilters, pointToAggregateMapping);	
			this.aggregator = createAggregator(this.scope.getWildcards(), measures);
		}

		@Override
		protected IInternalAggregatesRetrievalResult postProcess() {
			// flush remaining aggregate rows
			if (bufferSize > 0) {
				// Flushes the last partial batch before completing the aggregator.
				aggregate();
			}
			// Get the aggregation iterator
			final IPointAggregateStore resultStore = aggregator.complete();
			final IFixedLengthIntegerArrayDictionary points = resultStore.getPoints();
			final IAggregateStore aggregates = resultStore.getAggregates();
			aggregator = null;
			processTime = System.nanoTime() - start;
			
			final PointListRetrievalResult result;
			final int pointCount = points.size();
			// An empty aggregation yields a null result, not an empty one.
			if (pointCount > 0) {
				result = new PointListRetrievalResult(scope, (Collection) measures, points, aggregates);
			} else {
				result = null;
			}
			postProcessTime = System.nanoTime() - start - processTime;
			
			return result;
		}
	}

	/**
	 * 
	 * Callback used to free aggregate store rows associated to a point that has been removed from the {@link MultiVersionIntegerArray} 
	 *
	 */
	protected static class DiscardedRowsProcedure implements IMultiVersionIntegerArray.IDiscardProcedure{
		
		protected final BitmapAggregateProviderBase base;
		
		/**
		 * Constructor.
		 * 
		 * @param base the {@link BitmapAggregateProviderBase}
		 */
		public DiscardedRowsProcedure(BitmapAggregateProviderBase base) {
			this.base = base;
		}
		
		@Override
		public boolean execute(int discardedAggRow) {
			// Integer.MAX_VALUE is the "no row" marker and must never reach freeRow. This is only
			// checked when assertions are enabled.
			assert discardedAggRow != Integer.MAX_VALUE : discardedAggRow;
			this.base.freeRow(discardedAggRow);
			return true;
		}

	}
	
	/**
	 * @return The {@link IPointList} defining the point table of the provider
	 */
	public IPointList getPointIndex() {
		return this.pointIndex;
	}

	public void freeRow(int discardedAggRow) {
		// Called by DiscardedRowsProcedure for each discarded aggregate row.
		this.aggregateStore.freeRow(discardedAggRow);
	}
	
	/**
	 * Compute the {@link IBitmap} filters defined by the given sub-cube node using this provider {@link IBitmapIndex} 
	 * @param nodes The provider {@link IBitmapSubCubeFilterNode}
	 * @param bitmapIndex The {@link IBitmapIndex} of this provider
	 * @return The computed {@link IBitmap} filters corresponding for the to the given {@link IBitmapSubCubeFilterNode} array
	 */
	public IBitmap[] subCubeFilters(IBitmapSubCubeFilterNode[] nodes, IBitmapIndex bitmapIndex) {
		// Null or empty nodes give an empty array.
		if (nodes == null || nodes.length == 0) {
			return new IBitmap[0];
		}
		final IBitmap[] subCubeFilters = new IBitmap[nodes.length];
		int nullFilterCount = 0;
		for (int i = 0; i < nodes.length; i++) {
			subCubeFilters[i] = nodes[i].subCubeFilter(bitmapIndex);
			if (subCubeFilters[i] == null) {
				nullFilterCount++;
			}
		}
		// Null filters are dropped. For example, 3 nodes with one null filter give an array of 2.
		if (nullFilterCount != 0) {
			final int numFilters = subCubeFilters.length - nullFilterCount;
			if (numFilters == 0) {
				// When every filter is null, a single new QFSBitmap is returned instead of an
				// empty array. This differs from the no-nodes case.
				return new IBitmap[] { new QFSBitmap() };
			}

			final IBitmap[] nonNullFilters = new IBitmap[numFilters];
			int filterIndex = 0;
			for (int i = 0; i < subCubeFilters.length; i++) {
				if (subCubeFilters[i] != null) {
					nonNullFilters[filterIndex] = subCubeFilters[i];
					filterIndex++;
				}
			}
			return nonNullFilters;
		} else {
			return subCubeFilters;
		}
	}
	
	public SubCubeNodeFactory<IBitmapSubCubeFilterNode> getSubCubeNodeFactory() {
		return subCubeNodeFactory;
	}
	
	@QuartetPluginValue(intf=SubCubeNodeFactory.class)
	public static class BitmapNodeFactory extends PluginValue implements SubCubeNodeFactory<IBitmapSubCubeFilterNode> {
		
		private static final long serialVersionUID = 1L;

		@Override
		public IBitmapSubCubeFilterNode createNode(SubCubeFilterNode rootNode) {
			final IHierarchicalMapping mapping = rootNode.getHierarchicalMapping();
			// firstLvl is 1 when the hierarchy has an All level, 0 otherwise.
			final int firstLvl = mapping.hierarchyHasAll(rootNode.getHierarchyIndex() + 1) ?
					1 : 0;
			// The first-level node is used only when the filter goes exactly one level past
			// firstLvl and that level is a standard level. For example, with an All level this
			// means maxDepth 2.
			if (rootNode.getMaxDepth() == firstLvl + 1 && mapping.isStandardLevel(mapping.getCoordinate(rootNode.getHierarchyIndex()+1, firstLvl))) {
				return createFirstLevelFilterNode(rootNode);
			} else {
				return createGenericFilterNode(rootNode);
			}
		}
		
		/**
		 * 
		 * @param rootNode The initial {@link SubCubeFilterNode}
		 * @return The created {@link IBitmapSubCubeFilterNode} used for flat provider using only a single level.
		 */
		protected IBitmapSubCubeFilterNode createFirstLevelFilterNode(SubCubeFilterNode rootNode) {
			return new FirstLevelBitmapSubCubeFilterNode(rootNode);
		}
		/**
		 * 
		 * @param rootNode The initial {@link SubCubeFilterNode}
		 * @return The generic {@link IBitmapSubCubeFilterNode} for the given node
		 */
		protected IBitmapSubCubeFilterNode createGenericFilterNode(SubCubeFilterNode rootNode) {
			return new BitmapSubCubeFilterNode(rootNode);
		}
		
		@Override
		public Class<IBitmapSubCubeFilterNode> getNodeType() {
			return IBitmapSubCubeFilterNode.class;
		}

		@Override
		public String description() {
			return "SubCubeNode for the BITMAP provider";
		}

		@Override
		public Object key() {
			// Must equal the key used to look up subCubeNodeFactory.
			return PLUGIN_TYPE;
		}
		
	}

}
