package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.QFSBitmap;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.impl.Bits;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.impl.AggregateCollectorUtil;
import com.selsaren.trove.impl.QIntArrayList;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Collector for removal contributions on a bitmap aggregate provider. Every contribution must hit
 * a point that already has an aggregate, and the last contribution of a point frees that point's
 * row.
 */
public class BitmapRemovalAggregateCollector extends ABitmapAggregateCollector {
	protected static final transient Logger logger = MessagesCore.getLogger(BitmapRemovalAggregateCollector.class);

	/**
	 * Upper bound on the unknown points gathered for the error message; the scan stops once this
	 * many are found.
	 */
	private static final int unknownPointLimit = 10;

	/**
	 * List of aggregate rows created within this transaction and removed again <br>
	 * They can be discarded (mustn't be taken into account in
	 * {@link ILocationExpanderFactory})
	 */
	protected volatile TIntList	addRemoveWithinTransaction	= new TIntArrayList();

	/** Collection of points for which the aggregate will be deleted. */
	protected final TIntCollection	removedPointsCandidates	= new TIntHashSet();
	/**
	 * Bitmap form of removedPointsCandidates, built in prepareCommit.
	 */
	protected IBitmap removedPointsCandidatesBitmap;

	public BitmapRemovalAggregateCollector(BitmapAggregateProviderTransaction transaction) {
		super(transaction);
	}

	/**
	 * Maps each contribution to its position in the parent point index, packed with the
	 * contribution index. Unknown points, up to unknownPointLimit, are all gathered before
	 * throwing, so the log lists them instead of stopping at the first one.
	 */
	@Override
	protected long[] mapContributions(IPointList contributedPoints, int numContributions) throws ContributionException {
		List<ILocation> unknownPoints = null;
		ContributionException exception = null;
		ColumnarIntegerArrayDictionary parentPointIndex = transaction.getBase().pointIndex;

		// The i-th long stores the position in pointToAggregateMapping, and the associated contribution index
		long[] mapping = new long[numContributions];

		for (int c = 0; c < numContributions; c++) {
			int pointPos = parentPointIndex.getPosition(contributedPoints, c);

			// Assert the impacted point is known.
			if (pointPos < 0) {
				// Prepare the error in case of unknown point
				// Reconstitute a ILocation for the error message
				int length = contributedPoints.readLength(c);
				int[] point = new int[length];
				for (int i = 0; i < length; i++) {
					point[i] = contributedPoints.readCoordinate(c, i);
				}
				ILocation loc = transaction.getBase().getHierarchicalMapping().pointToLocation(point);
				// Only the first unknown point creates the exception, so it carries that point's
				// location; later points are only added to the list.
				if(null == exception) {
					unknownPoints = new ArrayList<>();					
					exception = new ContributionException("activepivot-core", "EXC_STORAGE_AGGREGATORS_REMOVAL_UNKNOWN_POINT", loc, c, numContributions);
				} 

				unknownPoints.add(loc);
				// Skipping the remaining contributions is harmless: the exception is always thrown
				// below.
				if(unknownPoints.size() >= unknownPointLimit) {
					// Too many unknown points, break
					break;
				}
			} 

			// For an unknown point the negative position is packed as well; that mapping is never
			// returned because the method throws.
			mapping[c] = Bits.pack(pointPos, c);
		}

		if(null != exception) {
			// Exception in case of unknown point
			StringBuilder builder = new StringBuilder();
			builder.append("Found ");
			// The scan may have stopped at the limit, e.g. 10 unknown points reported among 500
			// contributions may not be all of them.
			if(unknownPoints.size() >= unknownPointLimit) {
				builder.append("at least ");
			}
			builder.append(unknownPoints.size()).append(" unknown points among the").append(" ").append(numContributions).append(" contributions to disaggregate: ");
			for(ILocation loc : unknownPoints) {
				builder.append(loc).append(" ; ");
			}
			builder.setLength(builder.length() - 2); // remove last ";"
			logger.severe(builder.toString());
			throw exception;
		}

		return mapping;
	}

	/**
	 * Holds the fence for the whole row assignment; it is released even when a
	 * ContributionException is thrown.
	 */
	@Override
	protected long[] assignTargetRowsAndCount(
			long[] pointToContributionMapping,
			int numContributions,
			IAggregationBinding countBinding,
			IAggregationBinding selfCountBinding) throws ContributionException {
		Object fence = acquireFence();
		try {
			return unsafeAssignTargetRowsAndCount(pointToContributionMapping, numContributions, countBinding, selfCountBinding);
		} finally {
			releaseFence(fence);
		}
	}

	/**
	 * The caller must hold the fence. Returns one packed (previous row, target row) per
	 * contribution; a target of -1 means the aggregate is deleted. Rows below initialStoreSize are
	 * never written in place: they are first copied to a new row at the end of the store.
	 */
	protected long[]  unsafeAssignTargetRowsAndCount(
			long[] pointToContributionMapping,
			int numContributions,
			IAggregationBinding countBinding,
			IAggregationBinding selfCountBinding) throws ContributionException {
		assert pointToContributionMapping.length == numContributions;
		BitmapAggregateProviderTransaction    transaction = this.transaction;
		IIntegerArrayTransaction              pointToAggregateMapping   = transaction.pointToAggregateMappingTransaction;
		BitmapAggregateProviderBase           base        = transaction.getBase();
		AggregateStore                      aggStore = base.aggregateStore;

		final int emptyValue = pointToAggregateMapping.getEmptyValue();
		long[] mappings = new long[numContributions];

		int aggBaseSize = transaction.initialStoreSize;
		// New rows will be allocated at the end of the store.
		// This pointer is increased for each new row allocated.
		int nextNewRow = transaction.storeSize;

		for(int c=0; c < numContributions; c++) {
			long contribution = pointToContributionMapping[c];
			int pointPos = Bits.unpack1(contribution);
			final int contribPos = Bits.unpack2(contribution);

			// Record the point as 'changed' (for direct subcube)
			this.addImpactedPoint(pointPos);

			// Check if an aggregate exists for this disaggregation. If not -> exception
			int previousRow = pointToAggregateMapping.getValue(pointPos);
			// A removal can only apply to an existing aggregate; the count lookup below relies on
			// it.
			if (previousRow == emptyValue) {
				// The presence of an aggregate is assumed below.
				throw new ContributionException(
						MessageUtil.formMessage("activepivot-core", "EXC_STORAGE_AGGREGATORS_REMOVAL", pointPos));
			}

			// DELETE the aggregate if it was the LAST contribution
			long currentCount = aggStore.count(previousRow);
			assert(currentCount > 0); // must be true otherwise the point should not exist

			// Last contribution: the point loses its row and becomes a removal candidate. A row
			// created earlier in this same transaction is also recorded so it can be discarded at
			// commit.
			if (currentCount == 1) { // delete aggregate
				pointToAggregateMapping.set(pointPos, emptyValue);
				mappings[c] = Bits.pack(previousRow, -1);
				removedPointsCandidates.add(pointPos);
				if (previousRow >= aggBaseSize) {
					addRemoveWithinTransaction.add(previousRow);
				}
			} else if (previousRow < aggBaseSize) { // COPY on WRITE
				int row = nextNewRow++;
				mappings[c] = Bits.pack(previousRow, row);
				pointToAggregateMapping.set(pointPos, row);
				// ensure the capacity before the copy
				base.ensureCapacity(row + 1);

				// The count is copied before decrementing, so the committed row keeps its old
				// count.
				selfCountBinding.copy(previousRow, row);
				// decrease the leaf count
				countBinding.disaggregate(contribPos, row);

			} else { // already a private aggregate
				// use it as the target
				mappings[c] = Bits.pack(previousRow, previousRow);
				// decrement the number of contributions
				countBinding.disaggregate(contribPos, previousRow);
			}// already private aggregate
		}

		// Publishes the rows allocated above, e.g. storeSize 100 with two copies on write becomes
		// 102.
		transaction.updateStoreSize(nextNewRow);

		return mappings;
	}

	/**
	 * A target of -1 (deleted aggregate) needs no column update. A row below baseSize is copied
	 * into the target before disaggregating, so the committed value stays intact; a private row is
	 * updated in place.
	 */
	@Override
	protected void contributeToColumn(final int baseSize, final int pointPos, final int contribPos, final int previousAggRow, final int targetAggRow, final IAggregationBinding columnBinding, final IAggregationBinding selfColumnBinding) {
		if (targetAggRow >= 0) {
			Object fence = acquireFence();
			try {
				if (previousAggRow < baseSize) {
					selfColumnBinding.copy(previousAggRow, targetAggRow);
					// update the column
					columnBinding.disaggregate(contribPos, targetAggRow);
				} else {// private aggregate
					// update the column
					columnBinding.disaggregate(contribPos, targetAggRow);
				}// private aggregate
			} finally {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Hands the discardable rows to the base and resets the list so they are not handed over
	 * twice. The candidates are turned into a bitmap with bits set in ascending order, before
	 * super.prepareCommit runs.
	 */
	@Override
	protected void prepareCommit(IEpoch epoch) {

		if (!addRemoveWithinTransaction.isEmpty()) {
			transaction.getBase().addDiscardableRows(addRemoveWithinTransaction);
			addRemoveWithinTransaction = new TIntArrayList();
		}

		// Convert the array into a bitmap
		if(!removedPointsCandidates.isEmpty()) {
			int[] points = removedPointsCandidates.toArray();
			Arrays.sort(points);
			removedPointsCandidatesBitmap = new QFSBitmap();
			int numPoints = points.length;
			for(int i = 0; i < numPoints; ++i) {
				removedPointsCandidatesBitmap.set(points[i]);
			}
		}
		super.prepareCommit(epoch);
	}

	@Override
	public ILocationExpanderFactory getLocationExpanderFactory() {
		BitmapAggregateProviderTransaction trans = transaction;

		// Removed points are the impacted points no longer mapped to an aggregate
		final ColumnarIntegerArrayDictionary parentPointIndex = trans.getBase().pointIndex;
		final IIntegerArrayTransaction pointToAggregateMappingTransaction = trans.pointToAggregateMappingTransaction;
		final QIntArrayList removedPoints = new QIntArrayList();
		final int emptyValue = pointToAggregateMappingTransaction.getEmptyValue();
		// A point counts as removed only if it still has no aggregate when this is called.
		impactedPoints.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int pointPos) {
				if(pointToAggregateMappingTransaction.getValue(pointPos) == emptyValue) {
					removedPoints.add(pointPos);
				}
				return true;
			}
		});
		// The points are sorted before the factory is built.
		removedPoints.sort();

		return AggregateCollectorUtil.createLocationExpanderFactory(
				trans.getBase().getHierarchicalMapping(),
				parentPointIndex,
				removedPoints);
	}
}
