package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A block of records read from a cursor, that keeps only the coordinates of the records: for
 * each field of the cursor, the position of the value of the record in the dictionary of the
 * field. Field {@code i} of the cursor gives coordinate {@code i} of the points.
 * <p>
 * The block holds the records of one transfer of the cursor: it receives them from the first of
 * its rows, and the records of the next transfer replace them once the points have been read
 * ({@link #transferPoint(int, int[])}) or the block is full.
 */
public class PointIndexedRecordBlock implements IWritableRecordBlock<IRecordReader> {

	/** The format of the records of the cursor */
	protected final IRecordFormat format;

	/** Number of coordinates of a point */
	protected final int pointSize;

	/** Number of rows of the block */
	protected final int blockSize;

	/** For each field of the cursor, the dictionary of its values (null when it has none) */
	protected final IDictionary<Object>[] dictionaries;

	/** The names of the fields of the cursor, for the messages */
	protected final String[] fieldNames;

	/** The coordinates of the records of the block, row by row */
	protected final int[][] points;

	/** The records of the block, row by row (kept to read the block as records) */
	protected final IRecordReader[] records;

	/** Number of rows holding a record of the current transfer */
	protected int size = 0;

	/** True once a point of the current transfer has been read */
	protected boolean read = false;

	/**
	 * Constructor.
	 *
	 * @param cursor the cursor the records come from
	 * @param fieldExpressionToName for each datastore expression, the name of the field it reads
	 * @param pointSize the number of coordinates of a point
	 * @param fieldDictionaries the dictionaries of the fields, by field name
	 * @param blockSize the number of records of a transfer
	 */
	@SuppressWarnings("unchecked")
	public PointIndexedRecordBlock(
			ICursor cursor,
			Map<String, String> fieldExpressionToName,
			int pointSize,
			Map<String, IDictionary<Object>> fieldDictionaries,
			int blockSize) {
		this.format = cursor.getRecordFormat();
		this.pointSize = pointSize;
		this.blockSize = blockSize;
		// A null record format gives zero fields. No coordinate is then ever filled, and every
		// point stays all -1.
		final int numFields = format != null ? format.getFieldCount() : 0;
		this.dictionaries = new IDictionary[numFields];
		this.fieldNames = new String[numFields];
		for (int f = 0; f < numFields; ++f) {
			final String expression = cursor.getName(f);
			// An expression with no entry in the map keeps the expression itself as its name.
			final String name = fieldExpressionToName != null && fieldExpressionToName.containsKey(expression)
					? fieldExpressionToName.get(expression)
					: expression;
			fieldNames[f] = name;
			// The dictionary is looked up by field name first and by expression second. With a
			// null map, no field has a dictionary.
			IDictionary<Object> dictionary = fieldDictionaries == null ? null : fieldDictionaries.get(name);
			if (dictionary == null && fieldDictionaries != null) {
				dictionary = fieldDictionaries.get(expression);
			}
			dictionaries[f] = dictionary;
		}
		// Both arrays hold one transfer. Since append restarts at row 0 once the block is full,
		// the row count never exceeds blockSize.
		this.points = new int[blockSize][];
		this.records = new IRecordReader[blockSize];
	}

	@Override
	public int append(IRecordReader record) {
		// Starting a new transfer drops the previous rows. For example, with blockSize 3 the
		// fourth append goes to row 0, and after a transferPoint the next append also goes to row
		// 0.
		if (read || size == blockSize) {
			// The records of the previous transfer have been consumed
			size = 0;
			read = false;
		}
		final int row = size;
		// Coordinates past the number of fields keep -1, and fields past pointSize are not read.
		// For example, pointSize 4 over 3 fields gives [p0, p1, p2, -1].
		final int[] point = new int[pointSize];
		Arrays.fill(point, -1);
		final int numFields = Math.min(pointSize, dictionaries.length);
		for (int f = 0; f < numFields; ++f) {
			point[f] = position(f, record.read(f));
		}
		points[row] = point;
		records[row] = record.clone();
		++size;
		// The returned row is valid only until the next transfer starts.
		return row;
	}

	/**
	 * @param field a field of the cursor
	 * @param value the value of a record on that field
	 * @return the position of the value in the dictionary of the field
	 */
	protected int position(int field, Object value) {
		final IDictionary<Object> dictionary = dictionaries[field];
		if (dictionary == null) {
			throw new IllegalStateException("The field " + fieldNames[field] + " has no dictionary: its values cannot be indexed as coordinates.");
		}
		final int position = dictionary.getPosition(value);
		// A missing value throws instead of storing -1, so a -1 in a point only marks a coordinate
		// with no field.
		if (position < 0) {
			throw new IllegalStateException("The value " + value + " of the field " + fieldNames[field] + " is not in the dictionary of the field.");
		}
		return position;
	}

	/**
	 * Copies the coordinates of a record of the last transfer.
	 *
	 * @param row the row of the record in the block
	 * @param point receives the coordinates (at least {@link #pointSize} long)
	 */
	public void transferPoint(int row, int[] point) {
		if (row < 0 || row >= size) {
			throw new IndexOutOfBoundsException("Row " + row + " of a block of " + size + " records");
		}
		// Marks the transfer as consumed, so the next append starts over at row 0.
		read = true;
		// Exactly pointSize values are copied, so a shorter target array throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(points[row], 0, point, 0, pointSize);
	}

	@Override
	public void write(int row, int fieldIndex, Object value) {
		if (row < 0 || row >= size) {
			throw new IndexOutOfBoundsException("Row " + row + " of a block of " + size + " records");
		}
		// Writes to a field past pointSize or past the field count are ignored. Writing does not
		// mark the transfer as read.
		if (fieldIndex < pointSize && fieldIndex < dictionaries.length) {
			points[row][fieldIndex] = position(fieldIndex, value);
		}
		// The record keeps its original values: the block is read through its coordinates
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public IRecordReader get(int row) {
		if (row < 0 || row >= size) {
			throw new IndexOutOfBoundsException("Row " + row + " of a block of " + size + " records");
		}
		return records[row];
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		// The iterator is bounded by the size at creation. After a new transfer starts, it returns
		// whatever records then occupy those rows.
		final int n = size;
		return new Iterator<IRecordReader>() {
			int next = 0;

			@Override
			public boolean hasNext() {
				return next < n;
			}

			@Override
			public IRecordReader next() {
				if (next >= n) {
					throw new NoSuchElementException();
				}
				return records[next++];
			}
		};
	}

	/**
	 * @return the coordinates of the records of the block, in their rows
	 */
	public List<int[]> getPoints() {
		final List<int[]> result = new ArrayList<>(size);
		for (int r = 0; r < size; ++r) {
			// Copies are returned, so callers cannot alter the stored coordinates.
			result.add(points[r].clone());
		}
		return result;
	}

	@Override
	public String toString() {
		return "PointIndexedRecordBlock [size=" + size + ", blockSize=" + blockSize + ", fields=" + Arrays.toString(fieldNames) + "]";
	}

}
