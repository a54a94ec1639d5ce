package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * {@link IArrayReader} of transformed values
 *
 */
public interface ITransformedReader extends IArrayReader {
	
	/**
	 * @param position row position
	 * @param pointReader reader from the location of the point.
	 * @param underlyingValues reader from the aggregates values.
	 * @return true if successfully set the transformed value
	 */
	boolean setTransformedValue(int position, IPointLocationReader pointReader,
			IRecordReader underlyingValues);

}
