package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.impl.Bits;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.ILocationExpanderFactory;

/**
 * Specialization of {@link ABitmapAggregateCollector} which maps the contributed points to rows of the aggregate table.
 */
public class BitmapContributionAggregateCollector extends ABitmapAggregateCollector {


  public BitmapContributionAggregateCollector(BitmapAggregateProviderTransaction transaction) {
    super(transaction);
  }

  /* *************************************
   *  Phase 1: Input Point Mapping
   * ************************************ */

  /**
   * Maps each contributed point into the point index.
   * Returns, for each contribution, its point position packed with its contribution position.
   */
  @Override
  protected long[] mapContributions(IPointList contributedPoints, int numContributions) {
    // Locking the transaction keeps concurrent collectors from mapping into the shared point index
    // at the same time. The buffer is sized to the point length and reused for every contribution.
    synchronized (transaction) {
      ColumnarIntegerArrayDictionary parentPointIndex = transaction.getBase().pointIndex;
      long[] mapping = new long[numContributions];
      int[] buffer = new int[parentPointIndex.getPointLength()];
      for (int c = 0; c < numContributions; ++c) {
        contributedPoints.transferCoordinates(c, buffer);
        // Packs the point position with the contribution index. For example, contribution 3 mapped
        // to point 7 packs (7, 3), which phase 2 splits with unpack1 and unpack2.
        mapping[c] = Bits.pack(parentPointIndex.map(buffer), c);
      }
      return mapping;
    }
  }

  /* *************************************
   *  Phase 2: Aggregation Binding
   * ************************************ */

  @Override
  protected long[] assignTargetRowsAndCount(
      long[] pointToContributionMapping,
      int numContributions,
      IAggregationBinding countBinding,
      IAggregationBinding selfCountBinding) throws ContributionException {
    // The fence is released in the finally block, even when a ContributionException is thrown.
    Object fence = acquireFence();
    try {
      return unsafeAssignTargetRowsAndCount(pointToContributionMapping, numContributions, countBinding, selfCountBinding);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Does bind the rows in the aggregate table to the contributions.
   * The bindings are defined either by the point index for the already existing points
   * or by any available rows.
   * Also does the aggregation of the count contributions.
   * <p>
   * Important: MANDATORY WRITE FENCE!
   *
   * @param pointToContributionMapping The already mapped contributions.
   * @param numContributions The number of contributions.
   * @param countBinding The count contribution aggregation binding handling contributions to the count column (might be the same than {@code selfCountBinding}).
   * @param selfCountBinding The count binding aggregation binding handling contribution to the count column (might be the same than {@code countBinding}).
   * @return For each contribution, a packed integer, with the first part being the previous row of the aggregate table and the second being the mapped row in the aggregate table.
   * @throws ContributionException
   */
  protected long[] unsafeAssignTargetRowsAndCount(
      long[] pointToContributionMapping,
      int numContributions,
      IAggregationBinding countBinding,
      IAggregationBinding selfCountBinding) throws ContributionException {
    assert pointToContributionMapping.length == numContributions;
    BitmapAggregateProviderTransaction transaction = this.transaction;
    IIntegerArrayTransaction pointToAggregateMapping = transaction.pointToAggregateMappingTransaction;
    BitmapAggregateProviderBase base = transaction.getBase();
    final long[] mappings = new long[numContributions];

    // Rows below this bound belong to earlier versions and are never written in place. Rows at or
    // above it were created by this transaction.
    final int aggBaseSize = transaction.initialStoreSize;
    // New rows are handed out sequentially from the current store size. The final value is stored
    // once the loop ends.
    int nextNewRow = transaction.storeSize;
    for (int c = 0; c < numContributions; ++c) {
      long m = pointToContributionMapping[c];
      int pointPos = Bits.unpack1(m);
      int contribPos = Bits.unpack2(m);

      addImpactedPoint(pointPos);

      final int previousRow = pointToAggregateMapping.getValue(pointPos);
      final int row;

      // Integer.MAX_VALUE marks a point that has no row yet.
      if (previousRow == Integer.MAX_VALUE) {
        // No value, need to create a new row
        row = nextNewRow++;
        pointToAggregateMapping.set(pointPos, row);
        // Capacity must cover the new row before the binding writes to it.
        base.ensureCapacity(row + 1);
        countBinding.copy(contribPos, row);
      } else if (previousRow < aggBaseSize) {
        // Already assigned to an old row
        row = nextNewRow++;
        // Copy on write. For example, with an initial store size of 100 and a point on row 40, the
        // point moves to a new row such as 120. Row 40 stays untouched for older versions, and its
        // count is copied to row 120 before the contribution is added.
        pointToAggregateMapping.set(pointPos, row);
        base.ensureCapacity(row + 1);
        selfCountBinding.copy(previousRow, row);
        countBinding.aggregate(contribPos, row);
      } else {
        // Already assigned to a row in the current transaction
        row = previousRow;
        // The row is private to this transaction, so it is aggregated in place and no new row is
        // allocated.
        countBinding.aggregate(contribPos, row);
      }

      // The previous row is kept so that contributeToColumn can choose copy or aggregate for the
      // other columns, following the same three cases.
      mappings[c] = Bits.pack(previousRow, row);
    }
    transaction.updateStoreSize(nextNewRow);

    return mappings;
  }

  @Override
  protected void contributeToColumn(
      int baseSize,
      int pointPos,
      int contribPos,
      int previousAggRow,
      int targetAggRow,
      IAggregationBinding columnBinding,
      IAggregationBinding selfColumnBinding) {
    Object fence = acquireFence();
    try {
      unsafeContributeToColumn(baseSize, contribPos, previousAggRow, targetAggRow, columnBinding, selfColumnBinding);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Does the aggregation of the real contributions for all the aggregated columns but the count.
   * <p>
   * Important: MANDATORY WRITE FENCE!
   *
   * @param baseSize The start size of the aggregated table before this transaction creation.
   * @param contribPos The position in the arrays of the transaction which holds this contribution.
   * @param previousAggRow The row in the aggregated table which was holding the contributions before this transaction.
   * @param targetAggRow The row in the table which will now holds the copy of what was before and stands with the new contributions.
   * @param columnBinding The binding to use for the aggregation of this column (it is the responsibility of the caller to chose the right binding between a self or cross scope).
   * @param selfColumnBinding The binding to use for the copy of the value of this column (it is the responsibility of the caller to chose the right binding between a self or cross scope).
   */
  protected void unsafeContributeToColumn(
      int baseSize,
      int contribPos,
      int previousAggRow,
      int targetAggRow,
      IAggregationBinding columnBinding,
      IAggregationBinding selfColumnBinding) {
    // The same three cases as for the count column. baseSize must equal the bound used when rows
    // were assigned, or the column and count decisions would diverge.
    if (previousAggRow == Integer.MAX_VALUE) {
      // No previous value, assign a new one
      columnBinding.copy(contribPos, targetAggRow);
    } else if (previousAggRow < baseSize) {
      // Copy old value in a new value as it was assigned to an old row
      selfColumnBinding.copy(previousAggRow, targetAggRow);
      columnBinding.aggregate(contribPos, targetAggRow);
    } else {
      // The row was created during this transaction so we must not duplicate it but just set a new value.
      columnBinding.aggregate(contribPos, targetAggRow);
    }
  }

  @Override
  public ILocationExpanderFactory getLocationExpanderFactory() {
    // This collector provides no location expander factory. Callers always get
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

}
