package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.IWritableArray;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;

/**
 * Implementation of the {@link ITransformedReader} interface.
 *
 * <p>Only contains the result of the last transform invocation and throws otherwise.
 */
public class TransformedReader implements ITransformedReader {

	/** Transform procedure used for computing the value */
	protected final ITransformProcedure transformProcedure;
	/** 1-sized chunk containing the last computed value. */
	protected final IWritableArray transformedValue;
	/** Last computed position. */
	protected int position;

	/**
	 * Constructor taking the transform procedure to use to determine the result value.
	 * @param transformProcedure transform procedure for computing the value for a given position.
	 */
	public TransformedReader(ITransformProcedure transformProcedure) {
		this.transformProcedure = transformProcedure;

		// The chunk holds a single slot, so each transform overwrites slot 0 and only the most
		// recent position can ever be read back.
		transformedValue = Chunks.allocator(true).allocateChunk(transformProcedure.getTransformedType(), 1);
	}

	@Override
	public boolean setTransformedValue(int position, IPointLocationReader pointReader, IRecordReader underlyingValues) {
		// The position is recorded before the transform runs, so it changes even when the
		// transform returns false.
		this.position = position;

		return this.transformProcedure.transform(pointReader, position, underlyingValues, transformedValue, 0);
	}

	@Override
	public boolean isNull(int position) {
		// A position other than the last one reads as null here, whereas the typed reads below
		// throw.
		if (position != this.position)
			return true;

		return transformedValue.isNull(0);
	}

	@Override
	public Object read(int position) {
		if (position != this.position)
			return null;

		return transformedValue.read(0);
	}

	@Override
	public boolean readBoolean(int position) {
		checkCorrectPositionForRead(position);

		return transformedValue.readBoolean(0);
	}

	@Override
	public int readInt(int position) {
		checkCorrectPositionForRead(position);

		return transformedValue.readInt(0);
	}

	@Override
	public long readLong(int position) {
		checkCorrectPositionForRead(position);

		return transformedValue.readLong(0);
	}

	@Override
	public double readDouble(int position) {
		checkCorrectPositionForRead(position);

		return transformedValue.readDouble(0);
	}

	@Override
	public float readFloat(int position) {
		checkCorrectPositionForRead(position);

		return transformedValue.readFloat(0);
	}

	/**
	 * Primitive reads have no null to return, so a position other than the last transformed one is
	 * rejected with an exception.
	 */
	protected void checkCorrectPositionForRead(int position) {
		if (position != this.position)
			throw new IllegalArgumentException("This reader only contains a value for the last transformed position, which is " + this.position);
	}
}
