package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The aggregate store without column nor row: the aggregates of a result without aggregated
 * measure.
 */
public class EmptyAggregateStore implements IAggregateStore {
	private static final long serialVersionUID = 3040766108722209035L;

	/** The instance. */
	public static final EmptyAggregateStore INSTANCE = new EmptyAggregateStore();

	/** Use {@link #INSTANCE}. */
	protected EmptyAggregateStore() {
	}

	/**
	 * Every access by column index throws, because no index is valid. Lookups by column name or
	 * measure return -1 instead.
	 */
	private static IndexOutOfBoundsException noColumn(int column) {
		return new IndexOutOfBoundsException("The empty aggregate store has no column " + column);
	}

	@Override
	public boolean isNull(int row, int column) {
		throw noColumn(column);
	}

	@Override
	public Object read(int row, int column) {
		throw noColumn(column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		throw noColumn(column);
	}

	@Override
	public int readInt(int row, int column) {
		throw noColumn(column);
	}

	@Override
	public long readLong(int row, int column) {
		throw noColumn(column);
	}

	@Override
	public double readDouble(int row, int column) {
		throw noColumn(column);
	}

	@Override
	public float readFloat(int row, int column) {
		throw noColumn(column);
	}

	@Override
	public void write(int row, int column, Object value) {
		throw noColumn(column);
	}

	@Override
	public void writeBoolean(int row, int column, boolean value) {
		throw noColumn(column);
	}

	@Override
	public void writeInt(int row, int column, int value) {
		throw noColumn(column);
	}

	@Override
	public void writeLong(int row, int column, long value) {
		throw noColumn(column);
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		throw noColumn(column);
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		throw noColumn(column);
	}

	@Override
	public IColumn<?> getColumn(int index) {
		throw noColumn(index);
	}

	@Override
	public int getColumnIndex(String columnName) {
		return -1;
	}

	@Override
	public List<String> getColumnNames() {
		return Collections.emptyList();
	}

	@Override
	public String getColumnName(int index) {
		throw noColumn(index);
	}

	@Override
	public int getColumnDataType(int index) {
		throw noColumn(index);
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public String getColumnInputFieldName(int index) {
		throw noColumn(index);
	}

	@Override
	public int getMeasureColumnIndex(String measure) {
		return -1;
	}

	@Override
	public int getCountColumnIndex() {
		return -1;
	}

	@Override
	public long count(int index) {
		// Answers 0 for any index, even though getCountColumnIndex reports no count column.
		return 0L;
	}

	@Override
	public int getChunkSize() {
		// Reports the default chunk size even though the store holds no row.
		return AggregateStore.DEFAULT_CHUNK_SIZE;
	}

	@Override
	public int capacity() {
		return 0;
	}

	@Override
	public int ensureCapacity(int minCapacity) {
		// Capacity stays 0 whatever is asked, and 0 is returned.
		return 0;
	}

	@Override
	public Set<String> getAvailableMeasures() {
		return Collections.emptySet();
	}

	@Override
	public IAggregateStore spawn(boolean compatibleVersion) {
		// Both spawn methods return the shared instance itself, so every spawned store is this
		// one.
		return this;
	}

	@Override
	public IAggregateStore spawn(int initialCapacity, boolean compatibleVersion) {
		return this;
	}

	@Override
	public IAggregateStore filter(Collection<? extends IMeasureMember> measures) {
		// An empty filter is accepted and returns this store. Any measure throws, because none is
		// held. A null collection throws NullPointerException.
		if (!measures.isEmpty()) {
			throw new IllegalArgumentException("The empty aggregate store holds no measure.");
		}
		return this;
	}

	@Override
	public IAggregateStore filter(String... measureNames) {
		if (measureNames.length > 0) {
			throw new IllegalArgumentException("The empty aggregate store holds no measure.");
		}
		return this;
	}

	@Override
	public IAggregationBinding bindSource(IArrayReader source, int column) {
		throw noColumn(column);
	}

	@Override
	public IAggregationBinding bindAggregates(IArrayReader source, int column) {
		throw noColumn(column);
	}

	@Override
	public IAggregateStoreBinding bindSource(IColumnarTable table) {
		// With no column binding, the row binding's copy and aggregate only call ensureCapacity
		// here, which does nothing. Its disaggregate does nothing at all.
		return AggregateStoreBindingCompiler.getBinding(this, new IAggregationBinding[0]);
	}

	@Override
	public IAggregateStoreBinding bindAggregates(IAggregateStore store) {
		return AggregateStoreBindingCompiler.getBinding(this, new IAggregationBinding[0]);
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(IAggregateStore store) {
		return AggregateStoreBindingCompiler.getBinding(this, new IAggregationBinding[0]);
	}

	@Override
	public IAggregateStore combineWith(IAggregateStore[] stores, int[][] joints, Collection<IAggregatedMeasure<?, ?>> measures,
			int combinedCapacity, boolean compactResult) {
		// The empty store brings nothing: the others are combined into a new store.
		final AggregateStore combined = new AggregateStore(new ArrayList<>(measures), AggregateStore.DEFAULT_CHUNK_SIZE, true);
		// The given measures are copied into the new store's list, so later changes to the
		// collection do not reach it.
		return combined.combineWith(stores, joints, measures, combinedCapacity, compactResult);
	}

	@Override
	public String toString() {
		return "EmptyAggregateStore";
	}
}
