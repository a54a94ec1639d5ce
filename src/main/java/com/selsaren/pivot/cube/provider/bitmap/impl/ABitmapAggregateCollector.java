package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IPointList;
import com.selsaren.index.IIntegerArrayVersion;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.cube.provider.impl.AAggregateCollector;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.syvirel.biz.pivot.contribution.IContributionHolder;
import com.syvirel.biz.pivot.contribution.IContributionTask;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.TIntCollection;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.StampedLock;

/**
 * Internal base class for bitmap-based aggregate collectors.
 * <p>
 * As a simple and efficient storage for impacted cache points,
 * bitmaps are using Int to represent points
 *
 */
public abstract class ABitmapAggregateCollector extends
		AAggregateCollector<BitmapAggregateProviderBase, ABitmapAggregateCollector, BitmapAggregateProviderTransaction> {

	/** The points (as integers) impacted by this transaction.	 */
	protected final TIntCollection impactedPoints = new TIntHashSet();
	/** Bitmap version of the impacted points (generated during the prepareCommit) */
	protected IBitmap impactedPointsBitmap;

	/**
	 *
	 * Bitmap Aggregate Collector constructor (for private use only)
	 *
	 * @param transaction the owning transaction
	 */
	public ABitmapAggregateCollector(BitmapAggregateProviderTransaction transaction) {
		// Only the owning transaction is recorded. The point set starts empty and is filled
		// through addImpactedPoint or setAllPointsAsImpacted.
		super(transaction);
	}

	/***
	 * Calls the input {@link TIntProcedure} for each impacted point.
	 * @param proc The procedure (apart from side-effects, method should return
	 * 				'true' to continue iteration or 'false' to stop it).
	 */
	public void forEachPoint(TIntProcedure proc) {
		// Iteration follows hash-set order, not point order. It stops early as soon as the
		// procedure returns false.
		this.impactedPoints.forEach(proc);
	}

	/**
	 * Adds a new point as impacted by this aggregate collector.
	 * The point is added to the internal collection of points.
	 *
	 * @param point the new point impacted by aggregation
	 */
	public void addImpactedPoint(int point) {
		// append the input point to the collection.
		this.impactedPoints.add(point);
	}

	/**
	 * Checks if this collector is empty or not.
	 *
	 * @return 'false' if this collector has associated impacted points.
	 */
	@Override
	public boolean isEmpty() {
		// Reads only the integer set, so it stays true until a point is added, whether or not
		// prepareCommit has run.
		return this.impactedPoints.isEmpty();
	}

	/***
	 * Sets all partition points as impacted.
	 */
	public void setAllPointsAsImpacted() {
		BitmapAggregateProviderBase base = this.transaction.getBase();

		// Reads the most recent mapping version, so points mapped earlier in this transaction are
		// also included.
		IIntegerArrayVersion mapping = (IIntegerArrayVersion) base.pointToAggregateMapping.getMostRecentVersion();
		int emptyValue = mapping.getEmptyValue();

		for(int point=0; point<mapping.size(); ++point) {
			// Add valid cache points as impacted by aggregation
			if (mapping.getValue(point) != emptyValue) {
				this.addImpactedPoint(point);
			}
		}
	}

	protected abstract long[] mapContributions(IPointList pointList, int contributionCount) throws ContributionException;

	protected abstract long[] assignTargetRowsAndCount(final long[] pointToContributionMappings, final int contributionCount, final IAggregationBinding countBinding, final IAggregationBinding countSourceBinding) throws ContributionException;

	@Override
	public void contribute(IContributionHolder contributionHolder) throws ContributionException {
		final int contributionCount = contributionHolder.size();
		final IPointList contributedPoints = contributionHolder.getPoints();

		// This must run before the transaction lock is taken, so mapping contributions to points
		// does not serialize concurrent contributors.
		final long[] pointToContributionMappings = mapContributions(contributedPoints, contributionCount);

		final IAggregateStore aggStore = transaction.getBase().aggregateStore;
		final int countColumnIndex = aggStore.getCountColumnIndex();
		// Create bindings
		final IAggregateStoreBinding binding = aggStore.bindSource(contributionHolder.getMeasureStore());
		// Both binding arrays are reordered the same way, so index b refers to the same store
		// column in each. Index 0 is always COUNT.
		final IAggregationBinding[] columnBindings = extractColumnBindings(countColumnIndex, binding);
		final IAggregateStoreBinding selfBinding = aggStore.bindAggregates(aggStore);
		final IAggregationBinding[] selfColumnBindings = extractColumnBindings(countColumnIndex, selfBinding);

		// Rows are assigned and contributed while holding the transaction lock.
		((BitmapAggregateProviderTransaction)this.transaction).transactionLock.lock();
		try {
			// Assign rows for the contribution, and contribute to the COUNT column.
			final long[] aggRowsMappings = assignTargetRowsAndCount(pointToContributionMappings, contributionCount, columnBindings[0], selfColumnBindings[0]);

			// Prepare transaction tasks
			final List<String> aggStoreColumnNames = extractColumnNames(aggStore);
			final int aggBaseSize = ((BitmapAggregateProviderTransaction)this.transaction).initialStoreSize;
			final int numBindings = columnBindings.length;
			// This has one slot per non-COUNT column. With only a COUNT column the array is empty
			// and performContributionTasks returns at once.
			final IContributionTask[] contributionTasks = new IContributionTask[numBindings - 1];
			// Start on 1, to skip COUNT column.
			// One task per MEASURE column, each guarded by its own column lock.
			for (int b = 1; b < numBindings; b++) {
				final IAggregationBinding columnBinding = columnBindings[b];
				final IAggregationBinding selfColumnBinding = selfColumnBindings[b];
				// Locks, names and bindings are all indexed by the swapped position b, so each
				// task locks and reports on its own column.
				contributionTasks[b-1] = new AggregateStoreContributionTask(aggRowsMappings, pointToContributionMappings, contributionCount, aggBaseSize, columnBinding, selfColumnBinding, ((BitmapAggregateProviderTransaction)this.transaction).aggregateStoreColumnsLock.get(b), aggStore, aggStoreColumnNames, contributionHolder, b);
			}

			// Run contribution tasks
			performContributionTasks(contributionTasks);
		}
		finally {
			((BitmapAggregateProviderTransaction)this.transaction).transactionLock.unlock();
		}
	}
	
	protected String createContributionErrorMessage(IAggregateStore aggStore, String aggColumnName, IColumnarTable measureStore, int contribPos) {
		// Find the aggregated column by name
		final int aggColumnIdx = aggStore.getColumnIndex(aggColumnName);
		if (aggColumnIdx < 0) {
			// These lookups run inside the failure handler. An unknown column throws a runtime
			// exception that replaces the ContributionException being built.
			throw new QuartetRuntimeException("Unknown aggregate column " + aggColumnName);
		}
		// Find the input field of the aggregated column
		final String inputField = aggStore.getColumnInputFieldName(aggColumnIdx);
		// Get the contribution value for this column
		final int inputColumnIdx = measureStore.getColumnIndex(inputField);
		if (inputColumnIdx < 0) {
			throw new QuartetRuntimeException("Unknown input column " + inputField);
		}
		return "Unexpected exception while contributing to BITMAP column " + aggColumnName
				+ " with value [" + measureStore.read(contribPos, inputColumnIdx)
				+ "] from field [" + inputField + ']';
	}

	protected abstract void contributeToColumn(
			final int aggBaseSize,
			final int contributionChunk,
			final int contributionOffset,
			final int aggChunk,
			final int aggOffset,
			final IAggregationBinding columnBinding,
			final IAggregationBinding selfColumnBinding);

	/**
	 * Prepare a new commit by converting the collection of impacted points into the final result bitmap.
	 */
	protected void prepareCommit(IEpoch epoch) {
		if (!this.impactedPoints.isEmpty()) {
			// Prepare the fast impacted bitmap from the set of points.
			final int[] points = this.impactedPoints.toArray();
			// Points are sorted so bits are set in increasing order. Duplicates cannot occur
			// because the source is a set.
			Arrays.sort(points);

			final IBitmap bitmap = new QFSBitmap();

			final int numPoints = points.length;
			for(int i=0; i<numPoints; ++i) {
				bitmap.set(points[i]);
			}
			// When no point was added the bitmap is not assigned, and the field keeps its previous
			// value, null by default.
			this.impactedPointsBitmap = bitmap;
		}
	}

	/**
	 * Extract column bindings from transaction aggregate store binding, so that the {@code COUNT} column binding is always at index zero.	
	 * 
	 * @param countColumnIdx Column index of the {@code COUNT} column in the transaction aggregate store.
	 * @param binding A transaction aggregate store binding.
	 * @return An array containing the bindings returned by {@link IAggregateStoreBinding#getColumnBindings()}, but with the {@code COUNT} binding exchanged with the one at index zero.
	 */
	protected IAggregationBinding[] extractColumnBindings(final int countColumnIdx, final IAggregateStoreBinding binding) {
		IAggregationBinding[] columnBindings = binding.getColumnBindings();
		// Clone the array as we will modify it
		columnBindings = columnBindings.clone();
		// Ensure the count aggregation binding is the first aggregation binding to be performed. 
		if (countColumnIdx != 0) {
			// Example: with count index 2, [A, B, COUNT, C] becomes [COUNT, B, A, C]. The swap
			// acts on a clone, so the binding's own array is left untouched.
			IAggregationBinding aggregator = columnBindings[0];
			columnBindings[0] = columnBindings[countColumnIdx];
			columnBindings[countColumnIdx] = aggregator;
		}
		return columnBindings;
	}
	
	/**
	 * Extract column names from aggregate store, so that the {@code COUNT} column has always index zero.	
	 * 
	 * @param aggStore An aggregate store.
	 * @return A list of column names ordered as in the store, except that the {@code COUNT} column is exchanged with the one at index zero.
	 */
	protected List<String> extractColumnNames(final IAggregateStore aggStore) {
		List<String> columnNames = new ArrayList<>(aggStore.getColumnNames());
		// Ensure the count column is always columnNames[0]
		final int countColumnIdx = aggStore.getCountColumnIndex();
		if (countColumnIdx != 0) {
			// This uses the same swap as extractColumnBindings, so names line up with binding
			// indexes for error messages.
			String colClassName = columnNames.get(0);
			columnNames.set(0, columnNames.get(countColumnIdx));
			columnNames.set(countColumnIdx, colClassName);
		}
		return columnNames;
	}

	/**
	 * Iterate on contributions tasks to perform while there still is one remaining. If a column for trying is locked, skip to next column until we have one available.
	 * 
	 * @param contributionTasks List of {@link IContributionTask}s.
	 * @throws ContributionException If something goes wrong.
	 */
	protected void performContributionTasks(final IContributionTask[] contributionTasks) throws ContributionException {
		final int numTasks = contributionTasks.length;
		int tasksDone = 0;
		while (tasksDone < numTasks) {
			// Moving along all columns to perform every task whose column is currently free.
			int prevTasksDone = tasksDone;
			for (int t = 0; t < numTasks; t++) {
				final IContributionTask task = contributionTasks[t];
				if (task != null && task.tryPerform()) {
					// This task has been processed: nullify it to speedup future checks
					contributionTasks[t] = null;
					tasksDone++;
				}
			}
			// If no column was free in a full pass, block on one random task so contending threads
			// spread over different columns. If the picked slot is already done, the outer loop
			// simply tries again.
			if (prevTasksDone == tasksDone) {
				// If no task could be performed, all remaining columns are locked by other threads.
				// Pick up a random task and block trying to perform it. 
				final int taskId = ThreadLocalRandom.current().nextInt(numTasks); 
				final IContributionTask task = contributionTasks[taskId];
				if (task != null) {
					task.perform();
					// This task has been processed: nullify it to speedup future checks
					contributionTasks[taskId] = null;
					tasksDone++;
				}
			}
		}
	}

	/**
	 * Acquires a fast fence on any resident memory finalization process.
	 * 
	 * @return A fence to be passed to {@link #releaseFence(Object)}.
	 */
	protected Object acquireFence() {
		// The fence stays held for a column's whole contribution loop and is always released in
		// the finally block.
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Releases fence of the associated {@link #acquireFence()}.
	 * 
	 * @param fenceObject from the associated {@link #acquireFence()} or null.
	 */
	protected void releaseFence(Object fenceObject) {
		ActiveCollector.releaseFastFence(fenceObject);
	}

	/**
	 * Class representing a contribution task for a single column.
	 *
	 */
	protected class AggregateStoreContributionTask implements IContributionTask {

		/** Aggregating rows for each point */
		protected final long[] aggRowsMappings;
		/** Contributions index for each point */
		protected final long[] pointToContributionMappings;
		/** Number of contribution to perform */
		protected final int contributionCount;
		/** Base (initial) size of the aggregate store */
		protected final int aggBaseSize;
		/** Binding to be executed */
		protected final IAggregationBinding columnBinding;
		/** Binding of the aggregate store on itself for the same column */
		protected final IAggregationBinding selfColumnBinding;
		/** Stamped lock to operate on columnBinding safely */
		protected final StampedLock bindingLock;
		
		protected final IAggregateStore aggStore;
		protected final List<String> aggStoreColumnNames;
		protected final IContributionHolder holder;
		protected final int bindingIndex;

		public AggregateStoreContributionTask(
				final long[] aggRowsMappings,
				final long[] pointToContributionMappings,
				final int contributionCount,
				final int aggBaseSize,
				final IAggregationBinding columnBinding,
				final IAggregationBinding selfColumnBinding,
				final StampedLock bindingLock,
				final IAggregateStore aggStore,
				final List<String> aggStoreColumnNames,
				final IContributionHolder holder,
				final int bindingIndex
				) {
			this.aggRowsMappings = aggRowsMappings;
			this.pointToContributionMappings = pointToContributionMappings;
			this.contributionCount = contributionCount;
			this.aggBaseSize = aggBaseSize;
			this.columnBinding = columnBinding;
			this.selfColumnBinding = selfColumnBinding;
			this.bindingLock = bindingLock;
			this.aggStore = aggStore;
			this.aggStoreColumnNames = aggStoreColumnNames;
			this.holder = holder;
			this.bindingIndex = bindingIndex;
		}

		@Override
		public boolean tryPerform() throws ContributionException {
			final StampedLock lock = this.bindingLock;
			// tryWriteLock returns 0 when the lock is held. StampedLock is not reentrant, so a
			// thread must never call this while already holding the same column lock.
			long stamp = lock.tryWriteLock();
			if (stamp != 0L) {
				try {
					doPerform();
					return true;
				}
				finally {
					lock.unlockWrite(stamp);
				}
			}
			return false;
		}

		@Override
		public void perform() throws ContributionException {
			final StampedLock lock = this.bindingLock;
			final long stamp = lock.writeLock();
			try {
				doPerform();
			}
			finally {
				lock.unlockWrite(stamp);
			}
		}

		protected void doPerform() throws ContributionException {
			// The caller holds the write lock of this column.
			final Object fence = acquireFence();
			try {
				for (int i = 0; i < this.contributionCount; i++) {
					try {
						// Row to aggregate on
						final long m = this.aggRowsMappings[i];
						contributeToColumn(
								this.aggBaseSize,
								Bits.unpack1(this.pointToContributionMappings[i]),
								Bits.unpack2(this.pointToContributionMappings[i]),
								Bits.unpack1(m),
								Bits.unpack2(m),
								this.columnBinding,
								this.selfColumnBinding);
					}
					catch (Exception t) {
						// If the contribution fails, we rethrow a contribution exception.
						String msg = createContributionErrorMessage(this.aggStore, this.aggStoreColumnNames.get(this.bindingIndex), this.holder.getMeasureStore(), Bits.unpack2(this.pointToContributionMappings[i]));
						// The first failing contribution stops this column. Rows already written
						// for it in this call stay written.
						throw new ContributionException(msg, t);
					}
				}
			}
			finally {
				releaseFence(fence);
			}
		}
	}

}
