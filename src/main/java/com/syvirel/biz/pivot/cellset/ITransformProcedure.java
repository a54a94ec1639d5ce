package com.syvirel.biz.pivot.cellset;

import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Mandatory interface to be used as a post processing IVectorProcedure.
 * The {@link #transform(IPointLocationReader, int, IRecordReader, IArrayWriter, int)} method of a TransformProcedure should take an input value
 * (or multiple ones, using a loose vector), perform the calculation and set the resulting value into the provided buffer.<br/> 
 * 
 *
 */
public interface ITransformProcedure {
    /**
     * Gets the type of the transformed values, one of {@link IArrayWriter#BOOLEAN}, {@link IArrayWriter#DOUBLE}, 
     * {@link IArrayWriter#FLOAT}, {@link IArrayWriter#INT}, {@link IArrayWriter#LONG}, {@link IArrayWriter#SHORT}
     * @return type of transformed values as one of the static fields in {@link IVectorStore}
     */
    int getTransformedType();

    /**
     * Writes the transformed slice place
     * @param leaf Property helper to read current leaf properties
     * @param offset offset of current record in valueReader
     * @param valueReader input value (or loose vector)
     * @param valueArrayWriter buffer that holds transform result
     *@param writeOffset offset at which to write into the buffer
     */
    boolean transform(IPointLocationReader leaf, int offset, IRecordReader valueReader, IArrayWriter valueArrayWriter, int writeOffset);
}
