package com.syvirel.biz.pivot.contribution.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.util.impl.PointHashing;

/**
 *
 * {@link IPointList} backed by several columns.
 * This implementation makes the assumption that underlying columns have specific capabilities.
 *
 * <br>
 * Columns are expected to:
 * <ul>
 * <li>contain primitive integer data</li>
 * <li>be of equal size</li>
 * <li>not ever change size/content (i.e. treat them as immutable as long as you have a reference to this PointList)</li>
 * </ul>
 */
public class ColumnWrappingPointList implements IPointList {

	private static final long serialVersionUID = 1L;

	/** Columns underlying this point list */
	protected final IArray[] columns;
	/** Size of the point list (equal to the size of the underlying columns) */
	protected final int size;

	/**
	 * Constructs the {@link ColumnWrappingPointList}
	 * @param columns which must be of equal size, not be modified, and contain primitive integers
	 * @param size of the underlying columns
	 */
	public ColumnWrappingPointList(IArray[] columns, int size) {
		// The array is kept as given, not copied. The size is not checked against the columns.
		this.columns = columns;
		this.size = size;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int readLength(int pointPosition) {
		// Every point has one coordinate per column, whatever the position.
		return columns.length;
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		// The coordinate index picks the column and the point position picks the row within it.
		return columns[coordinateIndex].readInt(pointPosition);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final IArray[] columns = this.columns;
		final int numColumns = columns.length;
		assert coordinates != null && coordinates.length == numColumns;
		for (int c = 0; c < numColumns; ++c) {
			coordinates[c] = columns[c].readInt(pointPosition);
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		final IArray[] columns = this.columns;
		final int numFilters = filter.length;
		assert coordinates != null && coordinates.length == numFilters;
		for (int f = 0; f < numFilters; ++f) {
			final int c = filter[f];
			coordinates[f] = columns[c].readInt(pointPosition);
		}
	}

	public int readHashCode(int pointPosition) {
		// The hash is computed by shared point hashing that reads coordinates back through this
		// list.
		return PointHashing.hashCode(this, pointPosition);
	}

	public boolean equals(int position, int[] coordinates) {
		final IArray[] columns = this.columns;
		// Stops at the first column whose value differs from the given coordinates.
		final int numColumns = columns.length;
		assert coordinates != null && coordinates.length == numColumns;
		for (int c = 0; c < numColumns; ++c) {
			if (coordinates[c] != columns[c].readInt(position)) {
				return false;
			}
		}
		return true;
	}

	public boolean equals(int position, int[] filter, int[] coordinates) {
		final IArray[] columns = this.columns;
		final int numFilters = filter.length;
		assert coordinates != null && coordinates.length == numFilters;
		for (int f = 0; f < numFilters; ++f) {
			final int c = filter[f];
			if (coordinates[f] != columns[c].readInt(position)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares two rows within a single column.
	 */
	public boolean equals(int position1, int position2, int coordinate) {
		final IArray column = columns[coordinate];
		return column.readInt(position1) == column.readInt(position2);
	}

	public boolean equals(int position1, int position2, int[] filter) {
		final IArray[] columns = this.columns;
		final int numFilters = filter.length;
		// Only the columns listed in the filter are compared.
		for (int f = 0; f < numFilters; ++f) {
			final IArray column = columns[filter[f]];
			if (column.readInt(position1) != column.readInt(position2)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		// Whole points are never materialised. Callers must copy coordinates into their own buffer
		// with transferCoordinates.
		throw new UnsupportedOperationException("Inefficient");
	}

	public IPoint readPoint(int pointPosition) {
		throw new UnsupportedOperationException("Inefficient");
	}

	public IPointList spawn() {
		throw new UnsupportedOperationException("TODO");
	}

}
