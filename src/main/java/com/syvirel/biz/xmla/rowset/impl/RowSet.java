package com.syvirel.biz.xmla.rowset.impl;

import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.biz.xmla.rowset.IRowset;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A rowset kept in memory: one array of values a row, in the column order of its definition.
 * Rows are written through the writer {@link #createRowWriter()} returns.
 */
public class RowSet implements IRowset {

	/** The definition, may be null for a rowset that has no columns */
	protected final IRowsetDefinition definition;

	/** Number of columns */
	protected final int columnCount;

	/** The rows */
	protected final List<Object[]> rows = new ArrayList<>();

	/**
	 * Constructor
	 * 
	 * @param definition the definition of the rowset, null for a rowset with no columns
	 */
	public RowSet(IRowsetDefinition definition) {
		this.definition = definition;
		// Without a definition the rowset has zero columns, so every write fails and sort does
		// nothing.
		this.columnCount = definition == null ? 0 : definition.getColumns().size();
	}

	@Override
	public IRowsetDefinition getDefinition() {
		return definition;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public Object read(int row, int column) {
		return rows.get(row)[column];
	}

	/**
	 * Sorts the rows on the given columns, the first one first. The sort is stable, values are
	 * compared in their natural order when they are comparable and by their text otherwise, and
	 * empty values come first.
	 */
	@Override
	public void sort(IRowsetColumn... columns) {
		if (columns == null || columns.length == 0 || definition == null) {
			return;
		}
		Comparator<Object[]> comparator = null;
		for (IRowsetColumn column : columns) {
			// Sort columns missing from the definition are skipped; if none match, the rows keep
			// their order.
			final int ordinal = definition.getColumnOrdinal(column.getName());
			if (ordinal < 0) {
				continue;
			}
			// Each comparator captures its own final ordinal, so the chain compares column after
			// column.
			Comparator<Object[]> c = (r1, r2) -> compareValues(r1[ordinal], r2[ordinal]);
			comparator = comparator == null ? c : comparator.thenComparing(c);
		}
		if (comparator != null) {
			rows.sort(comparator);
		}
	}

	/**
	 * Compares two values of a column.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static int compareValues(Object v1, Object v2) {
		if (v1 == v2) {
			return 0;
		} else if (v1 == null) {
			return -1;
		} else if (v2 == null) {
			return 1;
		} else if (v1 instanceof Comparable && v1.getClass().equals(v2.getClass())) {
			return ((Comparable) v1).compareTo(v2);
		} else {
			return v1.toString().compareTo(v2.toString());
		}
	}

	/**
	 * Creates a writer that appends rows to this rowset. A row exists as soon as one of its values
	 * is written; {@link IRowWriter#next()} then moves to a new row.
	 * 
	 * @return the writer
	 */
	public IRowWriter createRowWriter() {
		return new RowWriter();
	}

	/**
	 * Writer of the rows of the rowset
	 */
	protected class RowWriter implements IRowWriter {

		/** Index of the row being written */
		protected int currentRow = rows.size();

		/**
		 * @return the row being written, created if it does not exist yet
		 */
		protected Object[] row() {
			// Creates every missing row up to the current one, each with one null slot per column.
			while (rows.size() <= currentRow) {
				rows.add(new Object[columnCount]);
			}
			return rows.get(currentRow);
		}

		@Override
		public void write(IRowsetColumn col, Object value) {
			write(col.getName(), value);
		}

		@Override
		public void write(int ordinal, Object value) {
			if (ordinal < 0 || ordinal >= columnCount) {
				throw new IllegalArgumentException("No column " + ordinal + " in rowset "
						+ (definition == null ? null : definition.key()));
			}
			row()[ordinal] = value;
		}

		@Override
		public void write(String colName, Object value) {
			int ordinal = definition == null ? -1 : definition.getColumnOrdinal(colName);
			if (ordinal < 0) {
				throw new IllegalArgumentException("No column " + colName + " in rowset "
						+ (definition == null ? null : definition.key()));
			}
			write(ordinal, value);
		}

		@Override
		public void copy(int otherRow) {
			// The source row must already exist; the whole row is overwritten, nulls included.
			System.arraycopy(rows.get(otherRow), 0, row(), 0, columnCount);
		}

		@Override
		public int currentRow() {
			return currentRow;
		}

		/**
		 * Moves to a new row; does nothing while the current row has no value.
		 */
		@Override
		public void next() {
			// Advances only once the current row exists, so repeated calls without a write never
			// leave an empty row.
			if (rows.size() > currentRow) {
				currentRow++;
			}
		}
	}

}
