package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationList;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IPointListReductionFilter;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * {@link IPointListReductionProcedure} implementation for the case where the input is contained in a
 * {@link ITransformedReader} (as opposed to being contained into the point location list).
 */
public class ResultTransformationReductionProcedure extends AResultReductionProcedure<ITransformedReader> {

    /**
     * Constructor reducing onto the point list created from the given scope and mapping.
     */
    public ResultTransformationReductionProcedure(
            IHierarchicalMapping mapping,
            ILocation reducedScope,
            IPointListReductionFilter filter,
            IAggregationFunction aggFunction,
            int outputType,
            IInterruptor interruptor) {
        // createReducedPointList is evaluated as an argument to this(...), so it must be a static
        // method available to this class.
        this(createReducedPointList(reducedScope, mapping), filter, aggFunction, outputType, interruptor);
    }

    /**
     * @see AResultReductionProcedure#AResultReductionProcedure(IPointLocationList, IPointListReductionFilter, IAggregationFunction, int, IInterruptor)
     */
    public ResultTransformationReductionProcedure(
            IPointLocationList reducedPointList,
            IPointListReductionFilter filter,
            IAggregationFunction aggFunction,
            int outputType,
            IInterruptor interruptor) {
        super(reducedPointList, filter, aggFunction, outputType, interruptor);
    }

    /**
     * Constructor reducing onto the point list created from the given scope and mapping, without filter.
     */
    public ResultTransformationReductionProcedure(
            IHierarchicalMapping mapping,
            ILocation reducedScope,
            IAggregationFunction aggFunction,
            int outputType,
            IInterruptor interruptor) {
        // Delegates to the filtered constructor with a null filter.
        this(mapping, reducedScope, null, aggFunction, outputType, interruptor);
    }

    @Override
    protected boolean beforeExecution(
            IPointLocationReader pointReader,
            int rowId,
            IRecordReader underlyingValues) {
        // The row's transformed value is set in the source column before execution. The outcome of
        // that call is returned as is, so its false is what this method reports for the row.
        return sourceColumn.setTransformedValue(rowId, pointReader, underlyingValues);
    }

}
