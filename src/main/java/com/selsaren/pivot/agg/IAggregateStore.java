package com.selsaren.pivot.agg;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.column.IColumn;
import com.selsaren.column.IColumnarTable;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * A data structure used to store temporarily some aggregates as a set of columns.
 * </p>
 *
 */
public interface IAggregateStore extends IWritableTable, IColumnarTable, Serializable {

	/**
	 * Columns are reached by position; the index ranges over zero to getColumnCount minus one and
	 * matches the index used by the other column accessors.
	 */
	@Override
	public IColumn<?> getColumn(int index);

	/**
	 * Resolves a column name to the position accepted by getColumn, getColumnName and
	 * getColumnDataType.
	 */
	public int getColumnIndex(String columnName);

	/**
	 * Names are listed in column order, so a name's position in this list is its column index.
	 */
	public List<String> getColumnNames();

	/**
	 * Inverse of getColumnIndex for a valid index.
	 */
	public String getColumnName(int index);

	/**
	 * Returns the data type code of the column at that position.
	 */
	public int getColumnDataType(int index);

	/**
	 * Upper bound, exclusive, for every index-based column accessor of this store.
	 */
	public int getColumnCount();

	/**
	 * Name under which this store's column has been inserted in
	 * the {@link IAggregateMapping}
	 */
	public String getColumnInputFieldName(int index);

	/**
	 * @param measure
	 * @return The index of the given measure. -1 if not found.
	 */
	public int getMeasureColumnIndex(String measure);

	/**
	 * @return the index of the count column.
	 */
	public int getCountColumnIndex();

	/**
	 * @param index the row index
	 * @return the count stored at the given row
	 */
	public long count(int index);


	/**
	 * Row storage is split into chunks of this size; capacity and ensureCapacity work in rows, not
	 * chunks.
	 */
	public int getChunkSize();

	/**
	 * The maximum number rows which can be stored without resizing the structure.
	 * @see IAggregateStore#ensureCapacity
	 */
	public int capacity();

	/** Ensure a certain capacity in number of rows for this store and returns the new capacity. */
	public int ensureCapacity(int minCapacity);

	/**
	 * Measures whose aggregates this store holds; filter and bindAggregates rely on the requested
	 * measures being among them.
	 */
	public Set<String> getAvailableMeasures();

	/**
	 * Create an new empty store, of same type and structure.
	 */
	public IAggregateStore spawn(boolean compatibleVersion);

	/**
	 * Same as spawn(boolean) but presizes the new store to initialCapacity rows, avoiding later
	 * ensureCapacity growth.
	 */
	public IAggregateStore spawn(int initialCapacity, final boolean compatibleVersion);

	/**
	 * Create a new store containing only the aggregates of the input measures
	 * @param measures
	 */
	public IAggregateStore filter(Collection<? extends IMeasureMember> measures);

	/**
	 * Create a new store containing only the aggregates of the input measures
	 * @param measureNames
	 */
	public IAggregateStore filter(String... measureNames);

	/**
	 * Create a binding that aim to copy all columns of their source readers into this store columns<br>
	 * This method should generally be called for operation that need to explode a single source
	 * to multiple destination in this store.
	 *
	 * @param source
	 * @param sourceSize
	 *
	 * @see IAggregateStore#bindAggregates(IArrayReader, int)
	 */
	public IAggregationBinding bindSource(IArrayReader source, int sourceSize);

	/**
	 * Create a binding that aim to copy all aggregates of their source readers into the ones of this store<br>
	 * This method should generally be called for operation that read a single source into a single
	 * destination or multiple source into a single destination.
	 *
	 * @param source
	 * @param sourceSize
	 *
	 * @see IAggregateStore#bindSource(IArrayReader, int)
	 */
	public IAggregationBinding bindAggregates(IArrayReader source, int sourceSize);

	/** Bind this aggregate store to the source input data */
	public IAggregateStoreBinding bindSource(IColumnarTable table);

	/**
	 * Bind two aggregate stores together to retrieve the aggregates<br>
	 * @param store
	 * @throws IllegalArgumentException if the targeted store does not contain the aggregates of this store
	 */
	public IAggregateStoreBinding bindAggregates(IAggregateStore store) throws IllegalArgumentException;

	/**
	 * Unlike bindAggregates, which throws when the target lacks some of this store's aggregates,
	 * this binds only what the two stores share.
	 */
	public IAggregateStoreBinding partialBindAggregates(IAggregateStore store);

	/**
	 * Combine multiple stores - returns a new one.
	 */
	public IAggregateStore combineWith(IAggregateStore[] stores,
			int[][] joints,
			Collection<IAggregatedMeasure<?, ?>> measures,
			int combinedCapacity,
			boolean compactResult);

}
