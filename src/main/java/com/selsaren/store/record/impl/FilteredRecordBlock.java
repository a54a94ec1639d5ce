package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A view of some rows of an underlying block.
 *
 * @param <T> the type of the records
 */
public class FilteredRecordBlock<T extends IRecordReader> implements IRecordBlock<T> {

	/** The underlying block */
	protected final IRecordBlock<T> underlying;

	/** The rows of the underlying block seen through this view */
	protected final TIntList rows;

	/**
	 * @param underlying the underlying block
	 * @param rows the kept rows of the underlying block, in order
	 */
	public FilteredRecordBlock(IRecordBlock<T> underlying, TIntList rows) {
		// Both are kept, not copied: changes to the underlying block or to rows show through this
		// view.
		this.underlying = underlying;
		this.rows = rows;
	}

	/**
	 * @param block a block
	 * @param rows the rows to keep
	 * @return the view of these rows of the block
	 */
	public static <T extends IRecordReader> IRecordBlock<T> create(IRecordBlock<T> block, TIntArrayList rows) {
		return new FilteredRecordBlock<>(block, rows);
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public T get(int row) {
		// The row is a position in the view. Example: rows [4, 7] make get(1) return underlying
		// row 7.
		return underlying.get(rows.get(row));
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return underlying.getRecordFormat();
	}

	@Override
	public Iterator<T> iterator() {
		// The iterator reads through get, so it sees rows as they are at each step. remove is not
		// supported.
		return new Iterator<T>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				return i < rows.size();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return get(i++);
			}
		};
	}

}
