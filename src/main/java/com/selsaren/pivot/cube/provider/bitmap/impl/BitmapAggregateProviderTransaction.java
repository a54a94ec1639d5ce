package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IBitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.StampedLock;

/**
 * <p>Transaction implementation using a bitmap index to store the result of every
 * transactional change during the pre-commit phase.</p>
 *
 */
public class BitmapAggregateProviderTransaction extends AAggregateProviderTransaction<BitmapAggregateProviderBase, ABitmapAggregateCollector> {

	/** Incremental mapping tree from point number to aggregate location */
	protected final IIntegerArrayTransaction pointToAggregateMappingTransaction;

	/** Initial size of the point translation index in the base version */
	protected final int initialPointIndexSize;
	/**
	 * This is the store size when the transaction started. It is passed to tasks as aggBaseSize
	 * and bounds the chunks eligible for compaction.
	 */
	protected final int initialStoreSize;
	
	/** New store size. Final size once this transaction is committed */
	protected int storeSize;

	/**
	 * This lock is held by a collector while it assigns rows and runs every column task for one
	 * contribution.
	 */
	protected final ReentrantLock transactionLock;

	/**
	 * Each store column has its own lock, indexed by binding position after COUNT is swapped to
	 * index 0.
	 */
	protected final List<StampedLock> aggregateStoreColumnsLock;

	/**
	 * Constructor.
	 *
	 * @param base The associated base.
	 */
	public BitmapAggregateProviderTransaction(BitmapAggregateProviderBase base) {
		super(base);

		transactionLock = new ReentrantLock();

		// Initialize the mapping transactions
		this.pointToAggregateMappingTransaction = (IIntegerArrayTransaction) base.pointToAggregateMapping.getOrCreateTransaction();

		this.initialPointIndexSize = base.pointIndex.size();
		this.initialStoreSize = base.aggregateStoreSize;
		this.storeSize = base.aggregateStoreSize;

		int columnsCount = base.aggregateStore.getColumnCount();
		this.aggregateStoreColumnsLock = new ArrayList<>(columnsCount);
		for (int c = 0; c < columnsCount; c++) {
			this.aggregateStoreColumnsLock.add(new StampedLock());
		}
	}

	@Override
	protected ABitmapAggregateCollector createContributionCollector() {
		return new BitmapContributionAggregateCollector(this);
	}

	@Override
	protected ABitmapAggregateCollector createRemovalCollector() {
		return new BitmapRemovalAggregateCollector(this);
	}

	@Override
	public BitmapAggregateProviderBase getBase() {
		return this.base;
	}
	
	/***
	 * Updates the store size. 
	 * <p>
	 * The final size is the max size of all threads using this transaction
	 * 
	 * @param size the new size
	 */
	public void updateStoreSize(int size) {
		// The size only grows. Example: updates of 500 then 400 leave 500, so the base gets the
		// largest size seen.
		if (size > this.storeSize) {
	        this.storeSize = size;
		}
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch commitEpoch) {
		// Collector bitmaps are built here. expandLocations reads impactedPointsBitmap and would
		// get null for a collector whose prepareCommit has not run.
		super.asyncPrepareCommit(sync, commitEpoch);

		if (this.removalCollector != null) {
			this.removalCollector.prepareCommit(commitEpoch);
		}
		if (this.contributionCollector != null) {
			this.contributionCollector.prepareCommit(commitEpoch);
		}

		/* Synchronous commit of the pointToAggregateMapping index */
		((BitmapAggregateProviderBase)base).pointToAggregateMapping.commit(commitEpoch);
		/* Update the store size of the base */
		((BitmapAggregateProviderBase)base).aggregateStoreSize = storeSize;
	}

	/**
	 * This method attempts to find a chunk having at least <tt>existingThreshold</tt> percent of free space.
	 * The first such chunk is returned. The chunk must not have already been compacted in the current transaction.
	 * <p>
	 * Return -1 if none is found.
	 */
	protected int findChunkToCompact(int[] freeRowsPerChunk, TIntSet compactedChunks, double existingThreshold, int chunkLength) {
		int chunkId;
		double actualFactor;

		// Only chunks entirely within the base version's store are considered
		int chunkOrder = ((BitmapAggregateProviderBase) base).aggregateStore.getChunkOrder();
		// Example: an initial size of 1000 with chunk order 8 gives 1000 >>> 8 = 3. Chunks 0 to 2
		// (rows 0 to 767) are scanned, while chunk 3, which holds rows 768 to 999, is skipped.
		int firstTransChunk = initialStoreSize >>> chunkOrder;

		// We browse theses chunks in the increasing order
		for (chunkId = 0; chunkId < firstTransChunk; chunkId++) {
			if (compactedChunks.contains(chunkId)) {
				// We already compacted this partition, ignore it
			} else {
				// This is a percentage. For example, 64 free rows in a 256-row chunk gives 25.0,
				// compared against existingThreshold, which is also a percentage.
				actualFactor = 100d * freeRowsPerChunk[chunkId] / chunkLength;
				if (actualFactor >= existingThreshold) {
					return chunkId;
				}
			}
		}

		return -1;
	}

	public void commit(IEpoch send) {
		// add new bits for the new points
		this.base.appendPointsToBitmapIndex(this.initialPointIndexSize, ((BitmapAggregateProviderBase)base).pointIndex.size());
	}

	public void asyncCommit(CountedCompleter<?> sync, IEpoch send) {
		commit(send);
	}

	@Override
	public void rollback() {
		// Roll back the mapping index.
		((BitmapAggregateProviderBase)base).pointToAggregateMapping.rollback();
		// append the bits for the points added to the point index
		this.base.appendPointsToBitmapIndex(this.initialPointIndexSize, ((BitmapAggregateProviderBase)base).pointIndex.size());
	}
	
	@Override
	public void expandLocations(IAggregateCollector.IAggregateCollectorExpansionContext context,
			List<? extends IAggregateCollector> contributionCollectors,
			List<? extends IAggregateCollector> removalCollectors,
			List<? extends IHierarchy> sourceLevels,
			Collection<? extends ILocation> pivotLocations,
			boolean collectRemovedCandidates,
			final IExpandLocationsResult result
			) {

		final IHierarchicalMapping mapping = this.base.getHierarchicalMapping();
		// The context must be the partitioned expansion context, otherwise this cast throws.
		final IBitmapSubCubeFilterNode[] subCubeNodes = ((BitmapPartitionedAggregateProviderTransaction.BitmapAggregateCollectorExpansionContext) context).subCubeNodes;

		// Impacted locations are expanded only when the result accepts them, which is signalled by
		// a non-null expanded-locations collection.
		if (result.getExpandedLocations() != null) {
			// Extract impacted points from the contribution and removal collectors
			final Map<BitmapAggregateProviderBase, BitmapsHolder> impactedPointsPerBase = new HashMap<>();

			if (contributionCollectors != null) {
				addImpactedPoints(subCubeNodes, contributionCollectors, impactedPointsPerBase);
			}
			if (removalCollectors != null) {
				addImpactedPoints(subCubeNodes, removalCollectors, impactedPointsPerBase);
			}
			for (BitmapsHolder bitmaps : impactedPointsPerBase.values()) {
				// Each holder is completed only after every collector's bitmap for its base has
				// been added.
				bitmaps.complete();
			}

			final Set<ILocation> impactedLocations = BitmapExpandLocationProcedure.expandLocations(mapping, sourceLevels, pivotLocations, impactedPointsPerBase, result.getExpandedLocationsMaxSize(), this.base.printTimings);
			result.addExpandedLocations(impactedLocations);
		}
		
		if(collectRemovedCandidates && removalCollectors != null && !removalCollectors.isEmpty()) {
			Set<ILocation> removedLocationsCandidates = expandRemovedLocationsCandidates(subCubeNodes, removalCollectors, sourceLevels, pivotLocations);
			result.addRemovedLocationsCandidates(removedLocationsCandidates);
		}
	}

	protected Set<ILocation> expandRemovedLocationsCandidates(
		final IBitmapSubCubeFilterNode[] subCubeNodes,
		final List<? extends IAggregateCollector> removalCollectors,
		final List<? extends IHierarchy> sourceLevels,
		final Collection<? extends ILocation> pivotLocations) {
		final Map<BitmapAggregateProviderBase, BitmapsHolder> removedPointsCandidatesPerBase;
		// A single collector is handled without building a HashMap. A null collector or missing
		// candidate bitmap yields an empty set.
		if(removalCollectors.size() == 1) {
			final BitmapRemovalAggregateCollector collector = (BitmapRemovalAggregateCollector) removalCollectors.get(0);
			if(collector == null || collector.removedPointsCandidatesBitmap == null) {
				return Collections.emptySet();
			}
			BitmapAggregateProviderBase base = collector.getBase();
			BitmapsHolder removedPoints = new BitmapsHolder(subCubeNodes, collector.removedPointsCandidatesBitmap);
			removedPointsCandidatesPerBase = Collections.singletonMap(base, removedPoints);
		} else {
			removedPointsCandidatesPerBase = new HashMap<>();
			for(IAggregateCollector _collector : removalCollectors) {
				BitmapRemovalAggregateCollector collector = (BitmapRemovalAggregateCollector) _collector;
				if(collector != null && collector.removedPointsCandidatesBitmap != null) {
					BitmapAggregateProviderBase base = collector.getBase();
					BitmapsHolder impactedPoints = removedPointsCandidatesPerBase.get(base);
					if (impactedPoints == null) {
						impactedPoints = new BitmapsHolder(subCubeNodes);
						removedPointsCandidatesPerBase.put(base, impactedPoints);
					}
					impactedPoints.impactedPointsBitmaps.add(collector.removedPointsCandidatesBitmap);
				}
			}
			for (BitmapsHolder bitmaps : removedPointsCandidatesPerBase.values()) {
				bitmaps.complete();
			}
		}
		// This passes -1 instead of the result's maximum size used for impacted locations.
		return BitmapExpandLocationProcedure.expandLocations(getBase().getHierarchicalMapping(), sourceLevels, pivotLocations, removedPointsCandidatesPerBase, -1, getBase().printTimings);
	}
	
	/***
	 * Adds impacted points from the input list of collectors
	 * 
	 * @param subCubeNodes the subcube nodes to add the points in
	 * @param collectors	the list of collectors
	 * @param impactedPointsPerBase	the structure to put the results.
	 */
	protected void addImpactedPoints(IBitmapSubCubeFilterNode[] subCubeNodes, final List<? extends IAggregateCollector> collectors, final Map<BitmapAggregateProviderBase, BitmapsHolder> impactedPointsPerBase) {
		for (IAggregateCollector _coll : collectors) {
			if (_coll != null) {
				ABitmapAggregateCollector coll = (ABitmapAggregateCollector) _coll;
				BitmapAggregateProviderBase base = coll.getBase();
				// Collectors sharing a base are merged into one holder, so that base is expanded
				// once.
				BitmapsHolder impactedPoints = impactedPointsPerBase.get(base);
				if (impactedPoints == null) {
					impactedPoints = new BitmapsHolder(subCubeNodes);
					impactedPointsPerBase.put(base, impactedPoints);
				}
				// The bitmap is added as-is. It is whatever prepareCommit left, which is null for
				// a collector that never had points.
				impactedPoints.impactedPointsBitmaps.add(coll.impactedPointsBitmap);
			}
		}
	}
}
