/*
 * Exposes one measure column of an aggregates retrieval result as an ITransformedReader without
 * changing any value. The constructor looks up the column once by the measure's name,
 * setTransformedValue does nothing, and every read forwards the same position to that column.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

/**
 * No operation {@link ITransformedReader} that reads the underlying measure column as is.
 *
 */
public class NoOpTransformedReader implements ITransformedReader {
	
	/**
	 * Column found at construction; positions passed to the read methods are row positions in the
	 * underlying result.
	 */
	protected IArrayReader columnToRead;

	public NoOpTransformedReader(
			final IIterableAggregatesRetrievalResult underlying, final IMeasureMember measure) {
		final int measureId = underlying.getMeasureId(measure.getName());
		this.columnToRead = underlying.getColumn(measureId);
	}

	@Override
	public boolean setTransformedValue(int position, IPointLocationReader pointReader,
			IRecordReader underlyingValues) {
		// The arguments are ignored and nothing is written, so reads return the underlying values
		// and the call always reports success.
		return true;
	}

	@Override
	public boolean isNull(int position) {
		return this.columnToRead.isNull(position);
	}

	@Override
	public Object read(int position) {
		return this.columnToRead.read(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return this.columnToRead.readBoolean(position);
	}

	@Override
	public int readInt(int position) {
		return this.columnToRead.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return this.columnToRead.readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return this.columnToRead.readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		return this.columnToRead.readFloat(position);
	}

}
