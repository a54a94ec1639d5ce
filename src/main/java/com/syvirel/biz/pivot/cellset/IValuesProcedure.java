package com.syvirel.biz.pivot.cellset;

import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Mandatory interface for using a cell set values procedure.
 * 
 * The {@link #execute(IPointLocationReader, int, IRecordReader)} method is called for each value in a MultipleCellSet,
 * i.e. it is called for each point and each measure.
 * The procedure is terminated once {@link #execute(IPointLocationReader, int, IRecordReader)} returns false.
 *
 */
public interface IValuesProcedure {

    /**
     * Process a tuple of values
     * @param tuplePositions The point location. Mind that there is ONE and ONLY ONE measure location element.
     * @param ordinal An ordinal (id) specific to these values.
     * @param valuesReader reader of the values
     * @return true if the procedure must continue, false otherwise
     */
    boolean execute(IPointLocationReader tuplePositions, int ordinal, IRecordReader valuesReader);
}
