package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.column.impl.SparseChunkedColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.PrimitiveRangeLocationPlan;
import com.syvirel.biz.pivot.cube.provider.impl.RangeLocationPlan;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.PointLocationBuilder;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * An {@link IExecutionPlan} which holds all existing {@link IAggregatesRetrieval}s.
 * This plan is used directly or as a parent plan during a multipass retrieval to
 * collect the data from initial and temporary plans (the latest being merged into
 * the former using merge tasks defined in {@link PrimitiveResultsMerger} and
 * {@link PostProcessedResultsMerger}).
 * 
 */
public class ExecutionPlan implements IExecutionPlan {

	/**
	 * The chunk size of the retrieval columns.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 64;
	/**
	 * The ActivePivot retriever behind this plan.
	 */
	protected final ActivePivotAggregatesRetriever retriever;
	/**
	 * The partitioning of the plan.
	 */
	protected final IPartitioning partitioning;
	/**
	 * The max number of partitions, that is, the maximum partition index + 1.
	 */
	protected final int maxNumPartitions;
	/**
	 * The range sharing limit, used to create range sharing tasks or reuse range sharing results.
	 */
	protected final int rangeSharingLimit;
	/**
	 * Map of all known locations (scopes) to their id.
	 */
	protected final IWritableDictionary<ILocation> locations = new Dictionary<ILocation>();
	/**
	 * Scope locations, indexed by location id.
	 */
	protected final IColumn<IScopeLocation> scopeLocations = new ChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
	/**
	 * Map (primitive) location id to the primitive retrievals of each partition.
	 */
	protected final IColumn<IPrimitiveRetrieval[]> primitiveRetrievals = new SparseChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
	/**
	 * Map of all post processed measures to their id.
	 */
	protected final IWritableDictionary<IPostProcessedMeasure<?>> postProcessedMeasures = new Dictionary<IPostProcessedMeasure<?>>();
	/**
	 * Map post processed measure ids to their location to retrieval maps.<br/>
	 * Both maps are sparse.
	 */
	protected final List<IColumn<IPostProcessedRetrieval[]>> postProcessedRetrievals = new ArrayList<IColumn<IPostProcessedRetrieval[]>>();
	/**
	 * The retrieval creator to delegate to.
	 */
	protected final AggregatesRetrievalCreator retrievalsCreator;
	/**
	 * The range location plans of the post processed retrievals.
	 */
	protected Map<IPostProcessedMeasure<?>, RangeLocationPlan> postProcessedRangeLocationPlans;
	
	/**
	 * Constructor.
	 * @param retriever The retriever for which we need this execution plan.
	 * @param partitioning The partitioning.
	 * @param maxPartitionId The maximum executed partition id.
	 */
	public ExecutionPlan(ActivePivotAggregatesRetriever retriever, IPartitioning partitioning, int maxPartitionId) {
		this.retriever = retriever;
		this.partitioning = partitioning;
		// The highest partition id plus one. For example, a maximum id of 3 gives 4 partitions,
		// and -1 gives 0, which turns off both range sharing and primitive execution.
		this.maxNumPartitions = maxPartitionId + 1;
		
		this.rangeSharingLimit = retriever.rangeSharingLimit;
		this.retrievalsCreator = createRetrievalsCreator();
	}

	/**
	 * Creates the {@link AggregatesRetrievalCreator} to delegate the creation of
	 * retrievals to. Decorates {@link #createBaseRetrievalsCreator()} in {@link RangeSharingAggregatesRetrievalCreator}
	 * and {@link CachedAggregatesRetrievalCreator} to create the desired decorator chain.
	 * @return The created {@link AggregatesRetrievalCreator}.
	 */
	protected AggregatesRetrievalCreator createRetrievalsCreator() {
		AggregatesRetrievalCreator creator = createBaseRetrievalsCreator();
		// Range sharing wraps the base creator, and the cache, when used, wraps both. The cache
		// creator is therefore the outermost one called.
		if(rangeSharingLimit > 0) {
			creator = new RangeSharingAggregatesRetrievalCreator(creator);
		}
		
		// The aggregates cache is only used for unpartitioned, non continuous retrievals. The
		// partitioning is compared by reference against the shared null partitioning.
		if(partitioning == ActivePivotAggregatesRetriever.NULL_PARTITIONING && !retriever.isContinuous) {
			IActivePivotVersion pivot = retriever.pivot;
			IAggregatesCache<ICachedAggregates> cache = pivot.getAggregatesCache();
			if(cache != null) {
				creator = new CachedAggregatesRetrievalCreator(
						creator,
						pivot.getContext(),
						retriever.contextValues,
						cache,
						retriever.measuresProvider);
			}
		}
		return creator;
	}
	
	/**
	 * @return The base {@link AggregatesRetrievalCreator} with the default behaviour.
	 */
	protected AggregatesRetrievalCreator createBaseRetrievalsCreator() {
		return new AggregatesRetrievalCreator(this);
	}

	/**
	 * @return The partitioning of this plan.
	 */
	public IPartitioning getPartitioning() {
		return this.partitioning;
	}

	/**
	 * Prints human readable of the {@link IPartitioning}.
	 * 
	 * @see #getPartitioning()
	 * @return The result partitioning as a string.
	 */
	public String printPartitioning() {
		try {
			// Any failure while formatting falls back to the partitioning's own string form.
			return PartitioningUtil.toHumanString(
					this.partitioning,
					retriever.datastoreFieldInformation.getBaseStoreMetadata().getStoreFormat().getRecordFormat());
		} catch (Throwable t) {
			return partitioning.toString();
		}
	}

	/**
	 * @return The maximum number of partitions in the plan (partitionId + 1).
	 */
	public int getMaxNumPartitions() {
		return this.maxNumPartitions;
	}

	/**
	 * @return The associated retriever.
	 */
	public ActivePivotAggregatesRetriever getRetriever() {
		return retriever;
	}

	/**
	 * @return All retrievals contained in the plan.
	 */
	public List<IAggregatesRetrieval> getAllRetrievals() {
		List<IAggregatesRetrieval> retrievalsList = new ArrayList<IAggregatesRetrieval>();
		
		addRetrievals(primitiveRetrievals, retrievalsList);
		
		int maxC = postProcessedRetrievals.size();
		for (int c = 0; c < maxC; c++) {
			addRetrievals(postProcessedRetrievals.get(c), retrievalsList);
		}
		
		return retrievalsList;
	}

	protected <T extends IAggregatesRetrieval> void addRetrievals(IColumn<T[]> retrievalsColumn, List<IAggregatesRetrieval> retrievalsList) {
		int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if(retrievals != null) {
				// One retrieval is listed per location row, the one of partition 0.
				AAggregatesRetrieval retr = (AAggregatesRetrieval) retrievals[0];
				if(retr != null) {
					retrievalsList.add(retr);
				}

			}
		}
	}
	
	/**
	 * @return Top level retrievals in the plan.
	 */
	public List<IAggregatesRetrieval> getTopLevelRetrievals() {
		List<IAggregatesRetrieval> topLevelRetrievals = new ArrayList<IAggregatesRetrieval>();
		
		addTopLevelRetrievals(primitiveRetrievals, topLevelRetrievals);
		
		int maxC = postProcessedRetrievals.size();
		for (int c = 0; c < maxC; c++) {
			addTopLevelRetrievals(postProcessedRetrievals.get(c), topLevelRetrievals);
		}
		
		return topLevelRetrievals;
	}
	
	protected <T extends IAggregatesRetrieval> void addTopLevelRetrievals(IColumn<T[]> retrievalsColumn, List<IAggregatesRetrieval> topLevelRetrievals) {
		int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if(retrievals != null) {
				AAggregatesRetrieval retr = (AAggregatesRetrieval) retrievals[0];
				if(retr != null) {
					// A retrieval is top level when none of its parents is itself a retrieval.
					// Parents that are other kinds of completers do not count.
					List<CancellableCountedCompleter<?>> completers = retr.getParents();
					
					boolean hasParentRetrieval = false;
					if(completers != null && !completers.isEmpty()) {
						for(CancellableCountedCompleter<?> completer : completers) {
							if(completer instanceof IAggregatesRetrieval) {
								hasParentRetrieval = true;
								break;
							}
						}
					}
					
					if(!hasParentRetrieval) {
						topLevelRetrievals.add(retr);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a {@link IScopedCellSet} containing the results of all executed primitive retrievals of this plan.
	 * Note: the composition of the cell set depends on the {@link IMeasuresProvider}.
	 * @return The result cell set.
	 */
	public IScopedCellSet getAllResults() {
		ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();
		
		IColumn<IPrimitiveRetrieval[]> retrievalsColumn = primitiveRetrievals;
		int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			IPrimitiveRetrieval[] retrievals = retrievalsColumn.read(r);
			if(retrievals != null) {
				int len = retrievals.length;
				// Unlike getAllRetrievals, every partition's result is incorporated here.
				for (int i = 0; i < len; i++) {
					IPrimitiveRetrieval retr = retrievals[i];
					if(retr != null) {
						scopedResult.incorporateResult(retr.getFullResult());
					}
				}
			}
		}
		
		return scopedResult.toCellSet(retriever.getMeasuresProvider());
	}

	public int getNumPlannedRetrievals() {
		int count = getNumPlannedRetrievals(primitiveRetrievals);
		
		int maxC = postProcessedRetrievals.size();
		for (int c = 0; c < maxC; c++) {
			count += getNumPlannedRetrievals(postProcessedRetrievals.get(c));
		}
		
		return count;
	}
	
	protected <T extends IAggregatesRetrieval> int getNumPlannedRetrievals(IColumn<T[]> retrievalsColumn) {
		int count = 0;
		
		int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if(retrievals != null) {
				int len = retrievals.length;
				for (int i = 0; i < len; i++) {
					IAggregatesRetrieval retr = retrievals[i];
					if(retr != null) {
						++count;
					}
				}
			}
		}
		
		return count;
	}
	
	@Override
	public IAggregatesRetrieval[] getSiblings(IAggregatesRetrieval retrieval) {
		// The location is resolved first, so a retrieval at a location the plan has never mapped
		// is rejected for either kind.
		int locId = locations.getPosition(retrieval.getLocation());
		if(locId < 0) {
			throw new IllegalArgumentException("Unknown retrieval: " + retrieval);
		}
		
		if(retrieval instanceof IPostProcessedRetrieval) {
			IColumn<IPostProcessedRetrieval[]> retrievalsColumn = getPostProcessedRetrievalsColumn(((IPostProcessedRetrieval) retrieval).getMeasure());
			
			IPostProcessedRetrieval[] retrievals = null;
			// The sparse column may be shorter than the dictionary, so the capacity is checked
			// before reading.
			if(retrievalsColumn != null && locId < retrievalsColumn.getCapacity()) {
				retrievals = retrievalsColumn.read(locId);
			}
			
			if(retrievals == null) {
				throw new IllegalArgumentException("Unknown retrieval: " + retrieval);
			}
			
			return retrievals;
		}
		else if(retrieval instanceof IPrimitiveRetrieval) {
			IColumn<IPrimitiveRetrieval[]> retrievalsColumn = primitiveRetrievals;
			
			IPrimitiveRetrieval[] retrievals = null;
			if(retrievalsColumn != null && locId < retrievalsColumn.getCapacity()) {
				retrievals = retrievalsColumn.read(locId);
			}
			
			if(retrievals == null) {
				throw new IllegalArgumentException("Unknown retrieval: " + retrieval);
			}
			
			return retrievals;
		}
		else {
			throw new IllegalArgumentException("Unknown retrieval: " + retrieval);
		}
	}
	
	public void executeAll() {
		
		executeAllPrimitives();
		
		int maxC = postProcessedRetrievals.size();
		for (int c = 0; c < maxC; c++) {
			executeAll(postProcessedRetrievals.get(c));
		}
	}

	public boolean notUseRangeSharing() {
		// Range sharing is off when the limit is zero or negative, or when the plan has no
		// partitions.
		return this.rangeSharingLimit <= 0 || getMaxNumPartitions() == 0;
	}
	
	/**
	 * Cleans this plan by replacing post-processed retrievals with range sharing ones where possible.
	 */
	protected void cleanPlanUsingPostProcessorsRangeSharing() {
		if(notUseRangeSharing()) {
			return;
		}
		
		if(postProcessedRangeLocationPlans != null) {
			for(Map.Entry<IPostProcessedMeasure<?>, RangeLocationPlan> entry : postProcessedRangeLocationPlans.entrySet()) {
				IPostProcessedMeasure<?> measure = entry.getKey();
				RangeLocationPlan rangeLocationPlan = entry.getValue();
				
				int measIdx = postProcessedMeasures.getPosition(measure);
				// The measure's column is found through its dictionary position, which matches its
				// index in postProcessedRetrievals.
				IColumn<IPostProcessedRetrieval[]> column = postProcessedRetrievals.get(measIdx);
				rangeSharePostProcessorIfPossible(column, rangeLocationPlan);
			}
		}
	}

	protected void rangeSharePostProcessorIfPossible(IColumn<IPostProcessedRetrieval[]> column, RangeLocationPlan rangeLocationPlan) {
		List<AAggregatesRetrieval> replacedRetrievals = new ArrayList<>();
		// A chunked column can report more capacity than there are mapped locations, so only rows
		// that have a location id are scanned.
		int maxRow = Math.min(locations.size(), column.getCapacity());
		for(int position = 0; position < maxRow; position++) {
			IPostProcessedRetrieval[] retrievals = column.read(position);
			
			if(retrievals != null && retrievals.length > 0) {
				assert retrievalsAreHomogenous(retrievals) : "Post-processed retrievals should be homogenous on all partitions";
				RangeSharingLinearPostProcessorAggregatesRetrieval[] currentRangeSharingRetrievals = new RangeSharingLinearPostProcessorAggregatesRetrieval[retrievals.length];
				APostProcessedRetrieval[] currentReplacedRetrievals = new APostProcessedRetrieval[retrievals.length];
				
				// Covering locations are looked up once per row, from partition 0's location.
				// Every partition of a row shares the same location.
				Collection<? extends IScopeLocation> coveringLocs = rangeLocationPlan.getNearestCoveringLocations(retrievals[0].getLocation());
				boolean shouldOverwrite = false;
				for(int i=0; i<retrievals.length; i++) {
					IPostProcessedRetrieval retr = retrievals[i];
					// After the loop, shouldOverwrite tells whether any partition was
					// replaced.
					shouldOverwrite |= replaceWithRangeSharingIfPossible(currentRangeSharingRetrievals, currentReplacedRetrievals, coveringLocs, retr, i);
				}
				
				if(shouldOverwrite) {
					column.write(position, currentRangeSharingRetrievals);
				}
				
				// Partition 0 stands for the whole row, since the retrievals of a row are expected
				// to be of the same class on every partition. Replaced rows get their primitive
				// retrievals re-attached to the new range sharing retrievals, using the row
				// position as the location id.
				if(currentReplacedRetrievals[0] != null) {
					for(int i=0; i<retrievals.length; i++) {
						replacedRetrievals.add(currentReplacedRetrievals[i]);
					}
					ensurePrimitiveRetrievals(currentRangeSharingRetrievals, currentRangeSharingRetrievals[0].getLocation(), position);
				}
				
				// Subtasks are wired for rows that were replaced just now and also for rows that
				// already were, or that were filled through a cache wrapper.
				if(currentRangeSharingRetrievals[0] != null) {
					fillLinearPostProcessorRangeSharingSubtasks(currentRangeSharingRetrievals, coveringLocs);
				}
			}
		}
		// Replaced retrievals are detached from their parents only after every row has been
		// processed.
		for(AAggregatesRetrieval replacedRetrieval : replacedRetrievals) {
			replacedRetrieval.removeParentRetrievalsRecursively();
		}
	}

	protected boolean retrievalsAreHomogenous(IPostProcessedRetrieval[] retrievals) {
		Class<? extends IPostProcessedRetrieval> firstRetrievalClass = retrievals[0].getClass();
		for(int i=1; i<retrievals.length; i++) {
			if(retrievals[i].getClass() != firstRetrievalClass) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries to replace the <tt>retrieval</tt> by a {@link RangeSharingLinearPostProcessorAggregatesRetrieval}, will also
	 * try to call the method recursively if the retrieval is a cached one.
	 * @param rangeSharingRetrievals The range sharing retrievals (one per partition), filled at <tt>index</tt>.
	 * @param replacedRetrievals 	 The retrieval which have been replaced by the range sharing retrieval, only if the retrieval has been replaced
	 * @param coveringLocations 	 The locations covering the one of the retrieval
	 * @param retrieval			 	 The retrieval to try to replace
	 * @param index 			 	 The index of the retrieval in the array of retrievals to replace
	 * @return <tt>true</tt> if the retrieval has been replaced, <tt>false</tt> otherwise.
	 */
	protected boolean replaceWithRangeSharingIfPossible(
			RangeSharingLinearPostProcessorAggregatesRetrieval[] rangeSharingRetrievals, 
			IAggregatesRetrieval[] replacedRetrievals, 
			Collection<? extends IScopeLocation> coveringLocations, 
			IPostProcessedRetrieval retrieval, int index) {
		
		// A retrieval that cannot be range shared leaves its slot in both arrays null.
		if (!retrieval.isRangeShareable()) {
			return false;
		}
		
		// Only plain post-processed retrievals and mergers are replaced, and only when at least
		// one covering location exists to share from.
		if ((retrieval instanceof PostProcessedAggregatesRetrieval || retrieval instanceof PostProcessedResultsMerger)
				&& coveringLocations != null && !coveringLocations.isEmpty()) {
			RangeSharingLinearPostProcessorAggregatesRetrieval rangeSharingRetrieval = RangeSharingLinearPostProcessorAggregatesRetrieval.replace((APostProcessedRetrieval) retrieval, retriever);
			
			rangeSharingRetrievals[index] = rangeSharingRetrieval;
			replacedRetrievals[index] = retrieval;
			
			return true;
		} else if (retrieval instanceof RangeSharingLinearPostProcessorAggregatesRetrieval) {
			rangeSharingRetrievals[index] = (RangeSharingLinearPostProcessorAggregatesRetrieval) retrieval;
		} else if (retrieval instanceof CachedAggregatesRetrievalCreator.PostProcessedCacheRetrieval) {
			IPostProcessedRetrieval underlyingRetrieval = ((CachedAggregatesRetrievalCreator.PostProcessedCacheRetrieval) retrieval).underlyingRetrieval;
			boolean overwrite = replaceWithRangeSharingIfPossible(rangeSharingRetrievals, replacedRetrievals, coveringLocations, underlyingRetrieval, index);
			if (overwrite) {
				((CachedAggregatesRetrievalCreator.PostProcessedCacheRetrieval) retrieval).setUnderlyingRetrieval(rangeSharingRetrievals[index]);
			}
		}
		
		return false;
	}
	
	/**
	 * Fills the subtasks of the given range sharing retrievals. 
	 * @param rangeSharingRetrievals The range sharing retrievals, one per partition.
	 * @param coveringLocations The locations whose retrievals become subtasks of the range sharing retrievals.
	 */
	protected void fillLinearPostProcessorRangeSharingSubtasks(RangeSharingLinearPostProcessorAggregatesRetrieval[] rangeSharingRetrievals, Collection<? extends IScopeLocation> coveringLocations) {
		// The measure comes from partition 0. Covering retrievals of partition i become subtasks
		// of the range sharing retrieval of partition i.
		IPostProcessedMeasure<?> measure = rangeSharingRetrievals[0].getMeasure();
		for(IScopeLocation coveringLoc : coveringLocations) {
			IPostProcessedRetrieval[] subtaskRetrievals = findPostProcessedRetrievals(coveringLoc, measure);
			for (int i = 0; i < subtaskRetrievals.length; i++) {
				subtaskRetrievals[i].addParentRetrieval(rangeSharingRetrievals[i]);
			}
		}
	}

	/**
	 * Finds the post processed retrievals corresponding to the given <tt>location</tt> and <tt>measure</tt>.
	 * @param location The location.
	 * @param measure The post processed measure.
	 * @return the retrievals or <tt>null</tt> if it does not exists
	 */
	protected IPostProcessedRetrieval[] findPostProcessedRetrievals(ILocation location, IPostProcessedMeasure<?> measure) {
		int measIdx = postProcessedMeasures.getPosition(measure);
		if (measIdx < 0) {
			return null;
		}
		
		IColumn<IPostProcessedRetrieval[]> column = postProcessedRetrievals.get(measIdx);
		
		int locIdx = locations.getPosition(location);
		if (locIdx >= 0 && locIdx < column.getCapacity()) {
			return column.read(locIdx);
		} else {
			return null;
		}
	}

	/**
	 * Clears the measures of the primitive retrievals only required by range sharing post processed retrievals,
	 * and replaces the remaining primitive retrievals by range sharing ones where a covering location exists.
	 */
	protected void cleanPlanUsingPrimitivesRangeSharing() {
		if(notUseRangeSharing()) {
			return;
		}
		RangeLocationPlan primitiveRangeLocationPlan = new PrimitiveRangeLocationPlan(retriever.getHierarchicalMapping(), rangeSharingLimit);
		
		int maxR = primitiveRetrievals.getCapacity();
		// The first pass only registers candidate locations. Covering locations can be asked for
		// only once every candidate has been contributed, which is why the rows are read a second
		// time below.
		for(int r = 0; r < maxR; ++r) {
			IPrimitiveRetrieval[] retrievals = primitiveRetrievals.read(r);

			// Rows with no measures are skipped. Rows whose measures get cleared here do not
			// contribute, so they cannot serve as a covering location.
			if(retrievals != null && retrievals.length > 0 && !java.util.Arrays.asList(retrievals).contains(null) && !retrievals[0].getMeasures().isEmpty()) {
				boolean measuresCleared = clearMeasuresIfParentsAreAllRangeSharingPostProcessedRetrievals(retrievals);

				if (!measuresCleared && canRangeSharePrimitiveRetrieval(retrievals[0])) {
					primitiveRangeLocationPlan.contribute(retrievals[0].getLocation());
				}
			}
		}
		
		int maxR1 = primitiveRetrievals.getCapacity();
		for(int r = 0; r < maxR1; ++r) {
			IPrimitiveRetrieval[] retrievals = primitiveRetrievals.read(r);

			if(retrievals != null && retrievals.length > 0 && !java.util.Arrays.asList(retrievals).contains(null) && !retrievals[0].getMeasures().isEmpty()) {
				// One replacing array per row is shared by all its covering locations. The first
				// covering location that matches fills it and rewrites the row; later ones only
				// link their retrievals as subtasks.
				IPrimitiveRetrieval[] rangeSharingRetrievals = new IPrimitiveRetrieval[retrievals.length];
				
				IScopeLocation location = retrievals[0].getLocation();
				Collection<? extends IScopeLocation> covereringLocs = primitiveRangeLocationPlan.getNearestCoveringLocations(location);
				if (covereringLocs != null && !covereringLocs.isEmpty()) {
					for (IScopeLocation parentLoc : covereringLocs) {
						rangeSharePrimitiveIfPossible(r, parentLoc, retrievals, rangeSharingRetrievals);
					}
				}
			}
		}
	}

	/**
	 * For deep analysis level coordinates the range sharing is not supported.
	 * @param retrieval The primitive retrieval.
	 * @return whether the retrieval's location can take part in range sharing.
	 */
	protected boolean canRangeSharePrimitiveRetrieval(IPrimitiveRetrieval retrieval) {
		ILocation loc = retrieval.getLocation();
		IHierarchicalMapping mapping = retriever.getHierarchicalMapping();
		return LocationUtil.hasAnalysisLevelCoordinates(loc, mapping) != LocationUtil.HasAnalysisLevelCoordinatesResult.DEEP;
	}

	/**
	 * Clears the measures of the <tt>retrievals</tt> if each parent completer of the first of the given retrievals
	 * is a {@link RangeSharingLinearPostProcessorAggregatesRetrieval}
	 * @param retrievals The retrievals of each partition.
	 * @return whether the measures have been cleared.
	 */
	public boolean clearMeasuresIfParentsAreAllRangeSharingPostProcessedRetrievals(IPrimitiveRetrieval[] retrievals) {
		List<CancellableCountedCompleter<?>> completers = retrievals[0].getParents();
		boolean allCompletersAreRangeSharingPostProcessed = true;
		// With no parents at all, the check holds for every parent, so the measures are cleared.
		for (CancellableCountedCompleter<?> completer : completers) {
			if (!(completer instanceof RangeSharingLinearPostProcessorAggregatesRetrieval)) {
				allCompletersAreRangeSharingPostProcessed = false;
				break;
			}
		}
		
		if (allCompletersAreRangeSharingPostProcessed) {
			for (int i=0; i<retrievals.length; i++) {
				retrievals[i].clearMeasures();
			}
		}
		
		return allCompletersAreRangeSharingPostProcessed;
	}

	protected void rangeSharePrimitiveIfPossible(int r, IScopeLocation parentLocation, IPrimitiveRetrieval[] retrievals, IPrimitiveRetrieval[] replacingRetrievals) {
		if (!isRangeShareable(retrievals)) {
			return;
		}

		// The covering location came from the plan's own contributions, so it has an id and a
		// primitive row.
		int position = locations.getPosition(parentLocation);
		IAggregatesRetrieval[] toRangeShareFrom = primitiveRetrievals.read(position);
		Collection<? extends IMeasureMember> rangeShareableMeasures = toRangeShareFrom[0].getMeasures();
		
		// Sharing only happens when the covering retrieval fetches every measure this row needs.
		if((retrievals[0] instanceof APrimitiveAggregatesRetrieval) 
				&& rangeShareableMeasures.containsAll(retrievals[0].getMeasures())) {
	
			if(replacingRetrievals[0] == null) {
				for (int partitionId = 0; partitionId < retrievals.length; ++partitionId) {
					APrimitiveAggregatesRetrieval retrievalToReplace = (APrimitiveAggregatesRetrieval) retrievals[partitionId];

					// Each partition is replaced only when both it and the covering retrieval are
					// range shareable. Otherwise the original retrieval is kept in the replacing
					// array, so the row stays complete.
					if(retrievalToReplace.isRangeShareable()&& toRangeShareFrom[partitionId].isRangeShareable()) {
						replacingRetrievals[partitionId] = RangeSharingPrimitiveAggregatesRetrieval.replace(retrievalToReplace);
					} else { 
						replacingRetrievals[partitionId] = retrievalToReplace;
					}
				}
				primitiveRetrievals.write(r, replacingRetrievals);
			}
	
			// The covering retrieval of each replaced partition becomes a subtask of that
			// partition's range sharing retrieval.
			for (int partitionId = 0; partitionId < retrievals.length; ++partitionId) {
				if (replacingRetrievals[partitionId] instanceof RangeSharingPrimitiveAggregatesRetrieval) {
					toRangeShareFrom[partitionId].addParentRetrieval((RangeSharingPrimitiveAggregatesRetrieval) replacingRetrievals[partitionId]);
				}
			}
		}
	}

	protected boolean isRangeShareable(IPrimitiveRetrieval[] retrievals) {
		int numRetrievals = retrievals.length;
		for (int r = 0; r < numRetrievals; ++r) {
			IPrimitiveRetrieval retr = retrievals[r];
			// The row counts as shareable when at least one partition is.
			if (retr != null && retr.isRangeShareable()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Executes all existing retrievals in the given column.
	 * @param retrievalsColumn The column containing the retrievals to execute.
	 */
	protected <T extends IAggregatesRetrieval> void executeAll(IColumn<T[]> retrievalsColumn) {
		int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if(retrievals != null) {
				int len = retrievals.length;
				for (int i = 0; i < len; i++) {
					IAggregatesRetrieval retr = retrievals[i];
					if(retr != null) {
						retr.asyncExec();
					}
				}
			}
		}
	}
	
	protected void executeAllPrimitives() {
		// Nothing is started when there are no partitions or no primitive retrievals.
		if(getMaxNumPartitions() == 0 || getNumPlannedRetrievals(this.primitiveRetrievals) == 0) {
			return;
		}

		CancellableCountedCompleter<?> rootParent = getRootParent();
		
		// One task is started per mixed workload pool, each under the same root parent.
		for(int i = 0; i < QFSPools.getPoolCount(); ++i) {
			new PrimitiveRetrievalsPerPoolTask(rootParent, this, QFSPools.getMixedWorkloadPool(i)).asyncExec();
		}
	}
	
	public CancellableCountedCompleter<?> getRootParent() {
		// The root parent is taken from the first retrieval found, primitive retrievals first. It
		// is null for an empty plan.
		CancellableCountedCompleter<?> rootParent = getRootParent(primitiveRetrievals);
		if(rootParent != null) {
			return rootParent;
		}
		
		for(IColumn<IPostProcessedRetrieval[]> ppColumn : postProcessedRetrievals) {
			if((rootParent = getRootParent(ppColumn)) != null) {
				return rootParent;
			}
		}
		
		return null;
	}
	
	protected <T extends IAggregatesRetrieval> CancellableCountedCompleter<?> getRootParent(IColumn<T[]> retrievalsColumn) {
		int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if(retrievals != null) {
				int len = retrievals.length;
				for (int i = 0; i < len; i++) {
					IAggregatesRetrieval retr = retrievals[i];
					if(retr != null) {
						return retr.getRootParent();
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Retrieves the full result of a location.
	 * A call to this method does not trigger new retrievals in neither the datastore nor cube.
	 * It will return null if the location has not been previously requested.
	 * 
	 * @param location The desired location.
	 * @param partition The desired partition.
	 * @param measuresToCheck The measures to check.
	 * @param missingMeasures A list which will be filled with missing measures, may be null.
	 * @return The full retrievals result stored, null if the location has not been previously retrieved.
	 */
	public IInternalAggregatesRetrievalResult getFullResult(ILocation location, int partition, 
			Collection<? extends IMeasureMember> measuresToCheck, List<IMeasureMember> missingMeasures) {
		int locId = locations.getPosition(location);
		// An unknown location reports every checked measure as missing.
		if(locId < 0) {
			if(missingMeasures != null) {
				missingMeasures.addAll(measuresToCheck);
			}
			return null;
		}
		
		// A location that is mapped but has no scope returns null without filling missingMeasures.
		if(scopeLocations.getCapacity() <= locId || scopeLocations.isNull(locId)) {
			return null;
		}
		
		IPrimitiveRetrieval primitiveRetr = null;
		IColumn<IPrimitiveRetrieval[]> primitiveColumn = primitiveRetrievals;
		if(locId < primitiveColumn.getCapacity()) {
			IPrimitiveRetrieval[] retrievals = primitiveColumn.read(locId);
			if(retrievals != null && partition < retrievals.length) {
				primitiveRetr = retrievals[partition];
			}
		}

		if(missingMeasures != null) {
			for(IMeasureMember measure : measuresToCheck) {
				IAggregatesRetrieval found = null;
				if(measure instanceof IPostProcessedMeasure) {
					IColumn<IPostProcessedRetrieval[]> ppColumn = getPostProcessedRetrievalsColumn((IPostProcessedMeasure<?>) measure);
					if(ppColumn != null && locId < ppColumn.getCapacity()) {
						IPostProcessedRetrieval[] retrievals = ppColumn.read(locId);
						if(retrievals != null && partition < retrievals.length) {
							found = retrievals[partition];
						}
					} 
				} else {
					found = primitiveRetr;
				}
				// A measure counts as missing when no retrieval is found, when that retrieval has
				// no result yet, or when it does not carry the measure.
				if(found == null || !found.hasResult() || !found.getMeasures().contains(measure)) {
					missingMeasures.add(measure);
				}
			}
		}
		// The primitive full result is returned even when only post-processed measures were
		// checked.
		return primitiveRetr != null ? primitiveRetr.getFullResult() : null;
	}

	/**
	 * Finds or creates the id of the given post processed measure.
	 * If created, a new post processed column initialized and appended to the list.
	 * @param measure The measure.
	 * @return the measure id.
	 */
	protected int mapPostProcessedMeasure(IPostProcessedMeasure<?> measure) {
		int prevNumMeasures = postProcessedMeasures.size();
		int measureId = postProcessedMeasures.map(measure);
		//A newly mapped measure gets the next id and needs its own retrievals column
		if(measureId == prevNumMeasures) {
			IColumn<IPostProcessedRetrieval[]> column = new SparseChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
			postProcessedRetrievals.add(column);
		}
		return measureId;
	}
	
	/**
	 * Finds the post processed retrievals column of the given post processed measure.
	 * @param measure The measure.
	 * @return The corresponding column or null if no column exists.
	 */
	protected IColumn<IPostProcessedRetrieval[]> getPostProcessedRetrievalsColumn(IPostProcessedMeasure<?> measure) {
		int measureId = postProcessedMeasures.getPosition(measure);
		return measureId < 0 ? null : postProcessedRetrievals.get(measureId);
	}
	
	/**
	 * Finds or creates the id of the given location.
	 * If created, the scope location is initialized and appended to the list.
	 * @param location The location.
	 * @return the location id, or -1 if the location cannot be dealt with.
	 */
	protected int mapLocation(ILocation location) {
		int numLocs = locations.size();
		int locId = locations.map(location);
		// An id at or above the previous dictionary size means the location was just added. The
		// scope slot is sized before the builder is tried. If no builder can be made, the slot
		// stays null, and later calls for the same location take the isNull branch below and also
		// return -1.
		if(locId >= numLocs) {
			scopeLocations.ensureCapacity(locId + 1);
			IHierarchicalMapping mapping = retriever.getHierarchicalMapping();
			ILocation cleansedLocation = LocationUtil.cleanseLocation(location, mapping, false);
			
			IPointLocationBuilder builder = PointLocationBuilder.createBuilderFromCleansedLocation(
					cleansedLocation,
					mapping,
					mapping.getCoordinateCount());
			
			//Skip locations which cannot be dealt with
			if(builder == null) {
				return -1;
			}
			
			scopeLocations.write(locId, new ScopeLocation(
					location,
					cleansedLocation,
					mapping,
					builder));
		} else if(scopeLocations.isNull(locId)) {
			return -1;
		}
		return locId;
	}
	
	protected int mapScopeLocation(IScopeLocation scope) {
		// A scope without a point location pattern is rejected before it reaches the dictionary,
		// so it never gets an id.
		if(scope.getPointLocationPattern() == null) {
			return -1;
		}
		int numLocs = locations.size();
		int locId = locations.map(scope.getScope());
		// Only a newly mapped scope is stored. If the location was already known, the scope
		// registered first is kept and the given one is ignored.
		if(locId >= numLocs) {
			scopeLocations.ensureCapacity(locId + 1);
			scopeLocations.write(locId, scope);
		}
		return locId;
	}
	
	/**
	 * Contributes a temporary primitive retrieval at the given location for the given parents.
	 *  
	 * @param parents The parent completers, one per partition.
	 * @param location The location to retrieve during the evaluation phase.
	 * @param measure The measure to retrieve, may be null.
	 * @return null if the location cannot be mapped, the retrievals of each partition otherwise.
	 */
	public IPrimitiveRetrieval[] contributeTemporaryPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, 
			ILocation location, IMeasureMember measure) {
		int locId = mapLocation(location);
		
		if(locId < 0) {
			return null;
		}
		
		return contributeTemporaryPrimitiveRetrieval(parents, 
				scopeLocations.read(locId), locId, measure);
	}
	
	public IPrimitiveRetrieval[] contributeTemporaryScopedPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, 
			IScopeLocation scope, IMeasureMember measure) {
		int locId = mapScopeLocation(scope);
		
		if(locId < 0) {
			return null;
		}
		
		return contributeTemporaryPrimitiveRetrieval(parents, 
				scopeLocations.read(locId), locId, measure);
	}
	
	/**
	 * Contributes a final primitive retrieval at the given scope for the given parents.
	 * If the location of the retrieval is already known in the plan, the parents are attached to the existing
	 * retrievals. Otherwise, the plan is extended with new final retrievals.
	 *  
	 * @param parents The parent completers, one per partition.
	 * @param scope The location to retrieve during the evaluation phase.
	 * @param measures The measures to retrieve at that location.
	 * @return The retrievals of each partition.
	 */
	public IPrimitiveRetrieval[] contributeFinalPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, 
			IScopeLocation scope, Collection<? extends IMeasureMember> measures) {
		int locId = mapScopeLocation(scope);
		
		if(locId < 0) {
			// Unlike the temporary contributions, a final contribution must have a mappable scope,
			// so a failure throws instead of returning null.
			throw new IllegalStateException("Unmapped location when finalizing a primitive retrieval: " + scope + ", " + measures);
		}
		
		return contributeFinalPrimitiveRetrieval(parents, 
				scopeLocations.read(locId), locId, measures);
	}
	
	/**
	 * Contributes a final primitive retrieval whose results are merged into retrievals
	 * with the partitioning of the given parent plan.
	 *  
	 * @param parentPlan The predecessor of this plan, to connect required dependencies.
	 * @param parents The parent completers, one per partition of the parent plan.
	 * @param scope The point location to retrieve during the evaluation phase.
	 * @param measures The measures to retrieve at that location.
	 * @return The mergers, one per partition of the parent plan.
	 */
	public IPrimitiveRetrieval[] contributeFinalPrimitiveRetrievalFromParentPlan(ExecutionPlan parentPlan,
			CancellableCountedCompleter<?>[] parents, IScopeLocation scope, Collection<? extends IMeasureMember> measures) {
		
		// The left array holds the mergers indexed by the parent plan's partitions. The right
		// array holds the same mergers indexed by this plan's partitions.
		IPair<PrimitiveResultsMerger[], PrimitiveResultsMerger[]> mergersP 
			= createPrimitiveResultsMerger(parents, parentPlan, scope);
		
		PrimitiveResultsMerger[] parentMergers = mergersP.getRight();
		
		//Fill a subtask for each retrieval in a row with a new final retrieval
		contributeFinalPrimitiveRetrieval(parentMergers, 
				scope, measures);
		
		return mergersP.getLeft();
	}

	/**
	 * Creates or loads the temporary primitive retrievals at a given location, attaching the given parents
	 * and adding the given measure to them.
	 * 
	 * @param parents The parent completers, one per partition.
	 * @param location The location to retrieve during the evaluation phase.
	 * @param locId The id of the location.
	 * @param measure The measure to retrieve at that location, may be null.
	 * @return The retrievals of each partition.
	 */
	protected IPrimitiveRetrieval[] contributeTemporaryPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, 
			IScopeLocation location, int locId, IMeasureMember measure) {
		
		IColumn<IPrimitiveRetrieval[]> primitiveColumn = primitiveRetrievals;
		
		IPrimitiveRetrieval[] retrievals;
		if(locId < primitiveColumn.getCapacity()
				&& (retrievals = primitiveColumn.read(locId)) != null) {
			int maxP = retrievals.length;
			for(int p = 0; p < maxP; p++) {
				AAggregatesRetrieval retrieval = (AAggregatesRetrieval) retrievals[p];
				
				if(retrieval != null) {
					CancellableCountedCompleter<?> parent = parents[p];
					
					// A parent is attached only once even when the same location is contributed
					// several times.
					if(!retrieval.getParents().contains(parent)) {
						retrieval.addParentRetrieval(parents[p]);
					}
				}
			}
		} else {
			retrievals = retrievalsCreator.createTemporaryPrimitiveRetrievals(parents, location, measure);
			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, retrievals);
		}
		
		// A null measure only attaches parents; ensurePrimitiveRetrievals relies on this. Each
		// non-null partition retrieval gets the measure added.
		if(measure != null) {
			int maxP = retrievals.length;
			for(int p = 0; p < maxP; p++) {
				if(retrievals[p] != null) {
					retrievals[p].addMeasure(measure);
				}
			}
		}

		return retrievals;
	}

	/**
	 * Creates a retrieval which will retrieve the desired location and measures at the given parent position.
	 * If the location has already been seen in this plan, the parent will hook directly to the existing subtask.
	 * 
	 * @param parents The parent completers, one per partition.
	 * @param location The location to retrieve.
	 * @param locId The id of the location.
	 * @param measures The measures to retrieve at that location.
	 * @return The retrievals of each partition.
	 */
	protected IPrimitiveRetrieval[] contributeFinalPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, 
			IScopeLocation location, int locId, Collection<? extends IMeasureMember> measures) {
		
		IColumn<IPrimitiveRetrieval[]> primitiveColumn = primitiveRetrievals;
		
		IPrimitiveRetrieval[] retrievals;
		if(locId < primitiveColumn.getCapacity()
				&& (retrievals = primitiveColumn.read(locId)) != null) {
			int maxP = retrievals.length;
			for(int p = 0; p < maxP; p++) {
				if(retrievals[p] != null) {
					AAggregatesRetrieval retrieval = (AAggregatesRetrieval) retrievals[p];
					CancellableCountedCompleter<?> parent = parents[p];
					
					if(!retrieval.getParents().contains(parent)) {
						retrieval.addParentRetrieval(parents[p]);
					}
				}
			}
		} else {
			// New retrievals are created with the measures, and the row is sized before it is
			// written.
			retrievals = retrievalsCreator.createFinalPrimitiveRetrievals(parents, location, measures);
			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, retrievals);
		}

		// Measures are also added to retrievals that already existed, so a reused row gains the
		// new measures.
		if(measures != null && !measures.isEmpty()) {
			int maxP = retrievals.length;
			for(int p = 0; p < maxP; p++) {
				IPrimitiveRetrieval retrieval = retrievals[p];
				if(retrieval != null) {
					for(IMeasureMember measure : measures) {
						retrieval.addMeasure(measure);
					}
				}
			}
		}

		return retrievals;
	}

	/**
	 * Creates the underlying primitive retrievals that will be used to compute of a post processed result of a given location.
	 * 
	 * @param ppRetrievals The post processed retrievals, one per partition.
	 * @param location The location.
	 * @param locId The id of the location.
	 */
	protected void ensurePrimitiveRetrievals(IPostProcessedRetrieval[] ppRetrievals, IScopeLocation location, int locId) {
		contributeTemporaryPrimitiveRetrieval(
				ActivePivotAggregatesRetriever.toCompletersArray(ppRetrievals),
				location,
				locId,
				null);
	}
	
	/**
	 * Contributes a post processed retrieval for the given location.
	 * Check whether it needs to be added or if it is already in the plan.
	 * 
	 * @param parents The parent completers, one per partition.
	 * @param location The location to retrieve during the evaluation phase.
	 * @param measure The post processed measure.
	 * @param postProcessor The post processor of the measure.
	 * @return null if the location cannot be mapped or no retrieval was created, the planning result otherwise.
	 */
	public AggregatesRetrievalCreator.PostProcessedPlanningResult contributePostProcessedRetrieval(CancellableCountedCompleter<?>[] parents, 
			ILocation location, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		
		int locId = mapLocation(location);
		// The measure is mapped even when the location cannot be, so its column exists before the
		// location check returns null.
		int measureId = mapPostProcessedMeasure(measure);
		
		if(locId < 0) {
			return null;
		}
		
		return contributePostProcessedRetrieval(parents, 
				scopeLocations.read(locId), locId, postProcessedMeasures.read(measureId), measureId, postProcessor);
	}
	
	public AggregatesRetrievalCreator.PostProcessedPlanningResult contributePostProcessedRetrievalFromParentPlan(ExecutionPlan parentPlan,
			CancellableCountedCompleter<?>[] parents, IScopeLocation scope, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		int locId = mapScopeLocation(scope);
		
		if(locId < 0) {
			return null;
		}

		IPair<PostProcessedResultsMerger[], PostProcessedResultsMerger[]> mergersP 
			= createPostProcessedResultsMerger(parents, parentPlan, scope, measure, postProcessor);
		
		PostProcessedResultsMerger[] parentMergers = mergersP.getRight();
		
		int measureId = mapPostProcessedMeasure(measure);
		
		AggregatesRetrievalCreator.PostProcessedPlanningResult underlyingResult = contributePostProcessedRetrieval(parentMergers, 
				scopeLocations.read(locId), locId, postProcessedMeasures.read(measureId), measureId, postProcessor );
		
		return new AggregatesRetrievalCreator.PostProcessedPlanningResult(underlyingResult, mergersP.getLeft());
	}

	protected AggregatesRetrievalCreator.PostProcessedPlanningResult contributePostProcessedRetrieval(CancellableCountedCompleter<?>[] parents, 
			IScopeLocation location, int locId, IPostProcessedMeasure<?> measure, int measureId, IPostProcessor<?> postProcessor) {
		
		IColumn<IPostProcessedRetrieval[]> ppColumn = postProcessedRetrievals.get(measureId);
		
		IPostProcessedRetrieval[] retrievals;
		if(locId < ppColumn.getCapacity()
				&& (retrievals = ppColumn.read(locId)) != null) {
			int maxP = retrievals.length;
			for(int p = 0; p < maxP; p++) {
				IPostProcessedRetrieval retrieval = retrievals[p];
				
				if(retrieval != null) {
					// Unlike the primitive contributions, this branch adds the parent without
					// checking whether it is already attached.
					retrieval.addParentRetrieval(parents[p]);
				}
			}
			return new AggregatesRetrievalCreator.PostProcessedPlanningResult(retrievals);
		} else {
			AggregatesRetrievalCreator.PostProcessedPlanningResult result = retrievalsCreator.createPostProcessedRetrievals(parents, location, measure, postProcessor);
			if(result == null) {
				return null;
			}
			
			retrievals = result.resultRetrievals;
			
			// The primitive retrievals are ensured with the new post-processed retrievals as their
			// parents before the post-processed row is written. The same location id indexes both
			// columns.
			ensurePrimitiveRetrievals(retrievals, location, locId);

			ppColumn.ensureCapacity(locId + 1);
			ppColumn.write(locId, retrievals);
			
			return result;
		}
	}

	/**
	 * Replaces all temporary primitive retrievals by final ones.
	 * 
	 * Modifies {@link #primitiveRetrievals} in place, moving the parents
	 * of the temporary retrievals onto the final ones.
	 */
	public void replacePrimitiveRetrievals() {
		IColumn<IPrimitiveRetrieval[]> retrievals = primitiveRetrievals;
		int len = retrievals.getCapacity();
		for (int i = 0; i < len; i++) {
			IPrimitiveRetrieval[] temporaryRetrievals = retrievals.read(i);
			if (temporaryRetrievals != null) {
				// Measures are cleared before they are collected. A row whose only parents are
				// range sharing post-processed retrievals therefore becomes final retrievals with
				// no measures.
				if (!notUseRangeSharing()) {
					clearMeasuresIfParentsAreAllRangeSharingPostProcessedRetrievals(temporaryRetrievals);
				}
				// The row is emptied before contributeFinalPrimitiveRetrieval is called. That
				// makes the call take its create branch and build new final retrievals, instead of
				// attaching the parents to the temporary retrievals still stored in the row.
				retrievals.write(i, null);
				int numTemporaryRetrievals = temporaryRetrievals.length;
				IScopeLocation location = scopeLocations.read(i);
				
				Collection<IMeasureMember> measures = new HashSet<IMeasureMember>();
				CancellableCountedCompleter<?>[] firstParents = new CancellableCountedCompleter<?>[numTemporaryRetrievals];
				for (int j = 0; j < numTemporaryRetrievals; ++j) {
					// Each partition's first parent is used to create the final retrieval, so
					// every temporary retrieval must have at least one parent here. The loop below
					// then moves all parents over, and the contains check keeps that first parent
					// from being added twice.
					firstParents[j] = temporaryRetrievals[j].getParents().get(0);
					measures.addAll(temporaryRetrievals[j].getMeasures());
				}
				IPrimitiveRetrieval[] finalRetrievals = contributeFinalPrimitiveRetrieval(firstParents, location, measures);
				for (int j = 0; j < numTemporaryRetrievals; ++j) {
					IPrimitiveRetrieval retrieval = temporaryRetrievals[j];
					// The parents are iterated over a copy because removeParentRetrieval changes
					// the list returned by getParents.
					List<CancellableCountedCompleter<?>> copyParents = new ArrayList<>(retrieval.getParents());
					for(CancellableCountedCompleter<?> parent : copyParents) {
						temporaryRetrievals[j].removeParentRetrieval(parent);
						if(!finalRetrievals[j].getParents().contains(parent)) {
							finalRetrievals[j].addParentRetrieval(parent);
						}
					}
				}
				retrievals.write(i, finalRetrievals);
			}
		}
	}
	
	/**
	 * @return whether this plan is distributed, false here.
	 */
	protected boolean isDistributedExecutionPlan() {
		return false;
	}
	
	/**
	 * Gathers the retrievals of the plan (of the first partition) for the given location with the desired measures.
	 * The result will be filled in <tt>retrievals</tt>.
	 * 
	 * @param location The location to retrieve.
	 * @param measures The measures to retrieve at that location.
	 * @param retrievals The set of retrievals that will be filled by this method.
	 */
	public void getRetrievals(ILocation location, Collection<? extends IMeasureMember> measures, Set<IAggregatesRetrieval> retrievals) {
		// Only partition 0 is looked at. An unknown location gives an id of -1, which the bound
		// checks below filter out, so nothing is added.
		int locId = locations.getPosition(location);
		
		IPrimitiveRetrieval primitiveRetr = null;
		IColumn<IPrimitiveRetrieval[]> primitiveColumn = primitiveRetrievals;
		if(locId >= 0 && locId < primitiveColumn.getCapacity()) {
			IPrimitiveRetrieval[] retrs = primitiveColumn.read(locId);
			if(retrs != null && 0 < retrs.length) {
				primitiveRetr = retrs[0];
			}
		}
		
		for(IMeasureMember measure : measures) {
			IAggregatesRetrieval found = null;
			if(measure instanceof IPostProcessedMeasure) {
				IColumn<IPostProcessedRetrieval[]> ppColumn = getPostProcessedRetrievalsColumn((IPostProcessedMeasure<?>) measure);
				if(ppColumn != null && locId >= 0 && locId < ppColumn.getCapacity()) {
					IPostProcessedRetrieval[] retrs = ppColumn.read(locId);
					if(retrs != null && 0 < retrs.length) {
						found = retrs[0];
					}
				}
			} else {
				found = primitiveRetr;
			}
			if(found != null) {
				retrievals.add(found);
			}
		}
	}
	
	/**
	 * Creates a set of primitive results mergers to get the primitive results from a parent plan into this plan. 
	 * The mergers have same partitioning as the requested parent plan; each partition of this plan is
	 * mapped to the merger of its partition in the requested plan.
	 */
	protected IPair<PrimitiveResultsMerger[], PrimitiveResultsMerger[]> createPrimitiveResultsMerger(CancellableCountedCompleter<?>[] parents, ExecutionPlan requestedPlan, IScopeLocation location) {
		
		// The parents array is indexed by the requested plan's partitions and must hold at least
		// that many entries.
		PrimitiveResultsMerger[] mergersAsReq = new PrimitiveResultsMerger[requestedPlan.maxNumPartitions];
		int numP = requestedPlan.maxNumPartitions;
		for(int p = 0; p < numP; p++) {
			mergersAsReq[p] = new PrimitiveResultsMerger(parents[p], requestedPlan, location, p, this, retriever.getHierarchicalMapping());
		}
		
		IPartitioning reqPartitioning = requestedPlan.partitioning;
		IPartitioning finerPartitioning = partitioning;
		
		PrimitiveResultsMerger[] mergersAsFiner = new PrimitiveResultsMerger[maxNumPartitions];
		int maxP = maxNumPartitions;
		for(int finerPart = 0; finerPart < maxP; finerPart++) {
			//Convert finerPartition to requestedPartition
			int reqPart = reqPartitioning.getPartitionId(
					finerPartitioning, retriever.partitioningFieldsIdentityMapping, finerPart);
			PrimitiveResultsMerger merger = mergersAsReq[reqPart];
			mergersAsFiner[finerPart] = merger;
		}

		return new Pair<>(mergersAsReq, mergersAsFiner);
	}
	
	protected IPair<PostProcessedResultsMerger[], PostProcessedResultsMerger[]> createPostProcessedResultsMerger(CancellableCountedCompleter<?>[] parents
			, ExecutionPlan requestedPlan, IScopeLocation location, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		
		PostProcessedResultsMerger[] mergersAsReq = new PostProcessedResultsMerger[requestedPlan.maxNumPartitions];
		int numP = requestedPlan.maxNumPartitions;
		for(int p = 0; p < numP; p++) {
			mergersAsReq[p] = new PostProcessedResultsMerger(parents[p], location, requestedPlan, p, this, measure, postProcessor);
		}
		
		IPartitioning reqPartitioning = requestedPlan.partitioning;
		IPartitioning finerPartitioning = partitioning;
		
		PostProcessedResultsMerger[] mergersAsFiner = new PostProcessedResultsMerger[maxNumPartitions];
		int maxP = maxNumPartitions;
		for(int finerPart = 0; finerPart < maxP; finerPart++) {
			//Convert finerPartition to requestedPartition
			int reqPart = reqPartitioning.getPartitionId(
					finerPartitioning, retriever.partitioningFieldsIdentityMapping, finerPart);
			PostProcessedResultsMerger merger = mergersAsReq[reqPart];
			mergersAsFiner[finerPart] = merger;
		}

		return new Pair<>(mergersAsReq, mergersAsFiner);
	}
	
	/**
	 * Fold several partial primitive results into a single one using aggregation.
	 */
	protected IInternalAggregatesRetrievalResult mergePrimitiveResults(List<? extends IInternalAggregatesRetrievalResult> resultsToMerge) {
		int numResults = resultsToMerge.size();
		// Callers handle zero or one result themselves. The first result is cloned so that
		// aggregating the rest does not change it.
		assert numResults > 1;

		IInternalAggregatesRetrievalResult result = resultsToMerge.get(0).clonePrimitives();
		for (int i = 1; i < numResults; ++i) {
			result.mergePrimitiveResultsByAggregating(resultsToMerge.get(i));
		}
		
		return result;
	}
	
	/**
	 * A primitive retrieval defined as a merge of the primitive results of the retrievals
	 * of a sub plan over the same scope.
	 * The merge is done by aggregating the results together, as defined by the aggregation functions.
	 */
	protected class PrimitiveResultsMerger extends APrimitiveAggregatesRetrieval {
		private static final long serialVersionUID = 1L;
		protected final IHierarchicalMapping mapping;
		protected final ExecutionPlan subPlan;
		
		public PrimitiveResultsMerger(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, int partition, ExecutionPlan subPlan, IHierarchicalMapping mapping) {
			super(parent, executionPlan, location, partition);
			this.subPlan = subPlan;
			this.mapping = mapping;
		}
		
		// Overriding to be able to start the fork join thread immediately.
		@Override
		public void asyncExec() {
			// The task is forked as soon as its pending count reaches zero, instead of waiting for
			// a later call.
			if (decrementPendingCountUnlessZero() == 0) {
				fork();
			}
		}
		
		// The merge is done on completion.
		protected void computeSafely() {}
		
		protected void afterCompute(Throwable t) {
			// Completion, where the merge happens, is triggered right after the empty compute.
			tryComplete();
		}
		
		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			return mapping;
		}
		
		/**
		 * The given retrieval must be an {@link IPrimitiveRetrieval} over the same scope.
		 * @param retrieval The subtask retrieval.
		 * @return true
		 */
		protected boolean shouldBeMerged(AAggregatesRetrieval retrieval) {
			// Every subtask is merged; the assertion checks it is a primitive retrieval over the
			// same scope.
			assert (retrieval instanceof IPrimitiveRetrieval) && (retrieval.getLocation().getScope().equals(this.location.getScope()));
			return true;
		}
		
		/**
		 * Also adds the measure to the merged subtask retrievals.
		 */
		@Override
		public void addMeasure(IMeasureMember measure) {
			super.addMeasure(measure);
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			for(AAggregatesRetrieval subtaskRetr : subtaskRetrievals) {
				// Subtasks receive the measure too, so the merger never asks for a measure its
				// sources do not fetch.
				if(subtaskRetr != null && shouldBeMerged(subtaskRetr)) {
					((IPrimitiveRetrieval) subtaskRetr).addMeasure(measure);
				}
			}
		}
		
		@Override
		public void clearMeasures() {
			super.clearMeasures();
			
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			for(AAggregatesRetrieval subtaskRetr : subtaskRetrievals) {
				if(subtaskRetr != null && shouldBeMerged(subtaskRetr)) {
					((IPrimitiveRetrieval) subtaskRetr).clearMeasures();
				}
			}
		}
		
		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			
			startElapsedTimer();
			
			// Nothing to merge when the measures of the merger have been cleared.
			if(getMeasures().isEmpty()) {
				setRawResult(null);
				return;
			}
			
			List<IInternalAggregatesRetrievalResult> resultsToMerge = new ArrayList<>();
			for(AAggregatesRetrieval retr : getSubtaskRetrievals()) {
				if(retr != null && shouldBeMerged(retr)) {
					IInternalAggregatesRetrievalResult partResult = retr.getResult();
					if (partResult != null) {
						// Partial results are cut down to this merger's measures, and empty ones
						// are dropped. No result gives null, a single result is used as is, and
						// several are aggregated.
						partResult = partResult.restrictToMeasures(getMeasures());
						if(!partResult.isEmpty()) {
							resultsToMerge.add(partResult);
						}
					}
				}
			}
			
			int numResults = resultsToMerge.size();
			IInternalAggregatesRetrievalResult result;
			if (numResults == 0) {
				result = null;
			} else if (numResults == 1) {
				result = resultsToMerge.get(0);
			} else {
				result = ExecutionPlan.this.mergePrimitiveResults(resultsToMerge);
			}
			
			setRawResult(result);
		}
		
		@Override
		public boolean isRangeShareable() {
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			for(AAggregatesRetrieval retr : subtaskRetrievals) {
				// Shareable only if every merged subtask is. With no subtasks this is true.
				if(retr != null && shouldBeMerged(retr) && !retr.isRangeShareable()) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Unplans the task.
		 * Also removes this task from its subtasks.
		 */
		@Override
		protected void unplan() {
			super.unplan();
			
			// The merger is also removed from its subtasks, so they do not keep completing it once
			// it is unplanned.
			removeFromSubtasks();
		}
		
		/**
		 * Overridden to keep, among the merged subtask retrievals, only the first one which is not a
		 * {@link NoOpPrimitiveAggregatesRetrieval}, or else the first no-op one.
		 */
		@Override
		protected Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
			// Merged subtasks are removed and one representative is added back, a real one if any
			// exists, otherwise a no-op one. Subtasks that are not merged are kept.
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			Iterator<AAggregatesRetrieval> it = subtaskRetrievals.iterator();
			
			AAggregatesRetrieval firstRealMergedRetrieval = null;
			AAggregatesRetrieval firstNoOpMergedRetrieval = null;
			while(it.hasNext()) {
				AAggregatesRetrieval retr = it.next();
				if(retr != null && shouldBeMerged(retr)) {
					it.remove();
					
					if(retr instanceof NoOpPrimitiveAggregatesRetrieval) {
						if(firstNoOpMergedRetrieval == null) {
							firstNoOpMergedRetrieval = retr;
						}
					} else if(firstRealMergedRetrieval == null) {
						firstRealMergedRetrieval = retr;
					}
				}
			}

			if(firstRealMergedRetrieval != null) {
				subtaskRetrievals.add(firstRealMergedRetrieval);
			} else if(firstNoOpMergedRetrieval != null) {
				subtaskRetrievals.add(firstNoOpMergedRetrieval);
			}
			
			return subtaskRetrievals;
		}
		
		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			if(contributingChildren == null) {
				final Set<IAggregatesRetrieval> children = super.getContributingChildren();
				
				// The children's elapsed time is added to this merger's time, and an empty set is
				// returned so the children are not reported separately.
				long childrenElapsedTime = 0;
				for(final IAggregatesRetrieval child : children) {
					childrenElapsedTime += child.getElapsedTime();
				}
				elapsedTime += childrenElapsedTime; // Backward contribution
			}
			return Collections.emptySet();
		}
	}
	
	/**
	 * A post-processed retrieval defined as a "merge" of the partial results of the post-processed
	 * retrievals of a sub plan over the same scope.
	 * Several partial results are reduced with the {@link IPartitionedPostProcessor}.
	 */
	protected class PostProcessedResultsMerger extends APostProcessedRetrieval {
		private static final long serialVersionUID = 1L;
		protected final ExecutionPlan subPlan;
		
		public PostProcessedResultsMerger(CancellableCountedCompleter<?> parent, IScopeLocation location, 
				ExecutionPlan executionPlan, int partition, ExecutionPlan subPlan, IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
			super(parent, executionPlan, location, partition, measure, postProcessor);
			this.subPlan = subPlan;
		}
		
		protected boolean shouldBeMerged(AAggregatesRetrieval retrieval) {
			assert !(retrieval instanceof IPostProcessedRetrieval) || 
				((retrieval.getLocation().getScope().equals(this.location.getScope()))
						&& ((IPostProcessedRetrieval) retrieval).getMeasure().equals(getMeasure()));
			// Only post-processed subtasks are merged; other subtasks are left out of the
			// reduction.
			return retrieval instanceof IPostProcessedRetrieval;
		}
		
		@Override
		public boolean shouldPlanPrefetchers() {
			throw new UnsupportedOperationException("Should not be called");
		}
		
		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			// The fence is held for the whole completion and released even on failure.
			Object fence = acquireFence(); try {
			super.onRegularCompletion(caller);
			
			startElapsedTimer();
			
			ICompletablePostProcessedRetrievalResultWriter writer =
				ExecutionPlan.this.retriever.createPostProcessedResultWriter(this, executionPlan.partitioning, partition);
			
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			List<IAggregatesRetrievalResult> partialResults = new ArrayList<>();
			for(AAggregatesRetrieval retr : subtaskRetrievals) {
				if(retr != null && shouldBeMerged(retr)) {
					IAggregatesRetrievalResult partResult = retr.getResult();
					if (partResult != null && !partResult.isEmpty()) {
						partialResults.add(partResult);
					}
				}
			}
			int numPartialResults = partialResults.size();
			// With no partial result, the writer completes empty. With several, the post processor
			// must be an IPartitionedPostProcessor, since the cast below requires it.
			if (numPartialResults == 1) {
				// a single partial result is contributed as is
				writer.contribute(partialResults.get(0));
			} else if (numPartialResults > 1) {
				IPartitionedPostProcessor<?> pp = (IPartitionedPostProcessor<?>) postProcessor;
				pp.reduce(location, partialResults, writer);
			}
			
			setRawResult(writer.complete());
			
			} finally { releaseFence(fence); }
		}
		
		protected ActivePivotAggregatesRetriever getRetriever() {
			return ExecutionPlan.this.retriever;
		}
		
		@Override
		public boolean isRangeShareable() {
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			for(AAggregatesRetrieval retr : subtaskRetrievals) {
				if(retr != null && shouldBeMerged(retr) && !retr.isRangeShareable()) {
					return false;
				}
			}
			return true;
		}
		
		@Override
		protected Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
			Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
			Iterator<AAggregatesRetrieval> it = subtaskRetrievals.iterator();
			while(it.hasNext()) {
				AAggregatesRetrieval retr = it.next();
				// Only merged subtasks of partition 0 are printed.
				if(retr != null && shouldBeMerged(retr) && retr.partition != 0) {
					it.remove();
				}
			}
			return subtaskRetrievals;
		}
		
		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			if(contributingChildren == null) {
				final Set<IAggregatesRetrieval> children = super.getContributingChildren();
				
				long childrenElapsedTime = 0;
				for(final IAggregatesRetrieval child : children) {
					childrenElapsedTime += child.getElapsedTime();
				}
				elapsedTime += childrenElapsedTime; // Backward contribution
				
				// The children are cached, so the time is added only on the first call.
				contributingChildren = children;
			}
			return Collections.emptySet();
		}
	}
}
