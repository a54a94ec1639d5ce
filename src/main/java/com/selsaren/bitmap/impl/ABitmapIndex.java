package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.dic.IPointList;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Bitmap index keeping one {@link LevelBitmapIndex} per coordinate index. Subclasses choose the
 * kind of bitmaps.
 */
public abstract class ABitmapIndex implements IBitmapIndex, Serializable {

	private static final long serialVersionUID = 1L;

	/** The index of each coordinate */
	protected final LevelBitmapIndex[] index;

	/** Number of rows */
	protected int size;

	/**
	 * @param levels number of coordinates of the points
	 */
	public ABitmapIndex(int levels) {
		this.index = new LevelBitmapIndex[levels];
		for (int l = 0; l < levels; ++l) {
			// Called from the constructor: an override runs before the subclass's own fields are
			// set.
			index[l] = createLevelIndex(l);
		}
	}

	/**
	 * @return a new empty bitmap
	 */
	protected abstract ABitmap createBitmap();

	/**
	 * @param level a coordinate index
	 * @return the index of that coordinate
	 */
	protected LevelBitmapIndex createLevelIndex(int level) {
		return new LevelBitmapIndex(this);
	}

	@Override
	public int size() {
		return size;
	}

	/**
	 * @param level a coordinate index
	 * @param value a coordinate value
	 * @return the bitmap of the rows holding the value, null when none does
	 */
	protected ABitmap getBitmap(int level, int value) {
		return index[level].get(value);
	}

	/**
	 * @param level a coordinate index
	 * @param value a coordinate value
	 * @return the bitmap of the rows holding the value, created when missing
	 */
	protected ABitmap getOrCreateBitmap(int level, int value) {
		return index[level].getOrCreate(value);
	}

	@Override
	public void append(int[] point) {
		final int row = size;
		for (int l = 0, len = index.length; l < len; ++l) {
			// A negative coordinate sets no bit, so the row matches only patterns with -1 at that
			// coordinate.
			if (point[l] >= 0) {
				getOrCreateBitmap(l, point[l]).set(row);
			}
		}
		size = row + 1;
	}

	@Override
	public void append(IPointList points) {
		// Only points beyond the current size are appended, as if the first size points were
		// already indexed; a second call adds nothing.
		append(points, size, points.size());
	}

	@Override
	public void append(IPointList points, int from, int to) {
		// One buffer serves every point; append(int[]) does not keep it.
		final int[] buffer = new int[index.length];
		for (int p = from; p < to; ++p) {
			points.transferCoordinates(p, buffer);
			append(buffer);
		}
	}

	@Override
	public IBitmap[] computeMatchBitmaps(int[] pattern, IBitmap[] filters) {
		int count = 0;
		for (int l = 0; l < pattern.length; ++l) {
			if (pattern[l] >= 0) {
				++count;
			}
		}
		final int filterCount = filters == null ? 0 : filters.length;
		// One slot per constrained coordinate, one per filter, and one for the all-rows bitmap.
		final IBitmap[] result = newBitmapArray(count + filterCount + 1);
		int i = 0;
		for (int l = 0; l < pattern.length; ++l) {
			if (pattern[l] >= 0) {
				final ABitmap b = getBitmap(l, pattern[l]);
				// A constrained value held by no row means no row matches, so there is nothing to
				// intersect.
				if (b == null || b.isEmpty()) {
					return null;
				}
				// The index's own bitmap, not a copy: callers must not change it.
				result[i++] = b;
			}
		}
		return addFilters(result, i, filters);
	}

	/**
	 * Adds the filters after the bitmaps of a pattern; with neither, the bitmap of every row.
	 *
	 * @param result the bitmaps of the pattern, with room for the filters and one more
	 * @param count the number of bitmaps of the pattern
	 * @param filters the filters, may be null
	 * @return the bitmaps to intersect
	 */
	private IBitmap[] addFilters(IBitmap[] result, int count, IBitmap[] filters) {
		int i = count;
		for (int f = 0, filterCount = filters == null ? 0 : filters.length; f < filterCount; ++f) {
			if (filters[f] != null) {
				result[i++] = adapt(filters[f]);
			}
		}
		if (i == 0) {
			// No constraint: every row matches.
			final ABitmap all = createBitmap();
			// Sets rows 0 .. size-1: size 5 gives {0, 1, 2, 3, 4}.
			all.not(size);
			result[i++] = all;
		}
		return Arrays.copyOf(result, i);
	}

	/**
	 * @param filter a bitmap given as filter
	 * @return the same rows, in a bitmap that fits the arrays of this index
	 */
	protected IBitmap adapt(IBitmap filter) {
		return filter;
	}

	/**
	 * @param length the array length
	 * @return an array of the kind of bitmaps of this index
	 */
	protected IBitmap[] newBitmapArray(int length) {
		return new IBitmap[length];
	}

	@Override
	public IBitmap[] computeMatchBitmaps(int[][] pattern, IBitmap[] filters) {
		final int filterCount = filters == null ? 0 : filters.length;
		final IBitmap[] result = newBitmapArray(pattern.length + filterCount + 1);
		int i = 0;
		for (int l = 0; l < pattern.length; ++l) {
			final int[] values = pattern[l];
			// A single -1 leaves the coordinate free; a -1 among other values is just skipped.
			if (values.length == 1 && values[0] < 0) {
				continue;
			}
			ABitmap union = null;
			for (int v : values) {
				final ABitmap b = v < 0 ? null : getBitmap(l, v);
				if (b != null) {
					if (union == null) {
						// One value shares the index bitmap; with several, the first is cloned so
						// orInPlace does not change the index.
						union = values.length == 1 ? b : b.clone();
					} else {
						union.orInPlace(b);
					}
				}
			}
			if (union == null || union.isEmpty()) {
				return null;
			}
			result[i++] = union;
		}
		return addFilters(result, i, filters);
	}

	@Override
	public void matchProcedure(int[][] pattern, IMatchProcedure procedure, IBitmap[] filters) {
		final IBitmap[] bitmaps = computeMatchBitmaps(pattern, filters);
		if (bitmaps != null) {
			FastLogical.and(procedure, bitmaps);
		}
	}

	@Override
	public long sizeInBytes() {
		return dataSizeInBytes();
	}

	@Override
	public void matchProcedure(int[] pattern, IMatchProcedure procedure, IBitmap[] filters) {
		final IBitmap[] bitmaps = computeMatchBitmaps(pattern, filters);
		if (bitmaps != null) {
			FastLogical.and(procedure, bitmaps);
		}
	}

	@Override
	public IBitmap matchBitmap(int[] pattern) {
		return matchBitmap(pattern, true);
	}

	@Override
	public IBitmap matchBitmap(int[] pattern, boolean copy) {
		final IBitmap[] bitmaps = computeMatchBitmaps(pattern, null);
		if (bitmaps == null) {
			return null;
		}
		// The single bitmap may belong to the index, so it is shared only when copy is false.
		if (bitmaps.length == 1 && !copy) {
			return bitmaps[0];
		}
		final ABitmap result = createBitmap();
		// Starts as a copy of the first bitmap, then keeps the rows set in all the others.
		result.orInPlace(bitmaps[0]);
		for (int i = 1; i < bitmaps.length; ++i) {
			result.andInPlace(bitmaps[i]);
		}
		return result;
	}

	@Override
	public long[] match(int[] pattern) {
		// No copy needed: the bitmap is only read.
		final IBitmap b = matchBitmap(pattern, false);
		if (b == null) {
			return new long[0];
		}
		final long[] rows = new long[b.cardinality()];
		final int[] i = { 0 };
		b.forEachBit(row -> {
			rows[i[0]++] = row;
			return true;
		});
		return rows;
	}

	/**
	 * @return the number of bytes of the bitmaps
	 */
	public long dataSizeInBytes() {
		long bytes = 0;
		for (LevelBitmapIndex l : index) {
			bytes += l.dataSizeInBytes();
		}
		return bytes;
	}

	/**
	 * The bitmaps of one coordinate index, by coordinate value.
	 */
	public static class LevelBitmapIndex implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The index this level belongs to */
		protected final ABitmapIndex owner;

		/** The bitmaps, by value */
		protected ABitmap[] bitmaps = new ABitmap[16];

		/**
		 * @param owner the index this level belongs to
		 */
		public LevelBitmapIndex(ABitmapIndex owner) {
			this.owner = owner;
		}

		/**
		 * @param value a coordinate value
		 * @return its bitmap, null when missing
		 */
		public ABitmap get(int value) {
			return value < bitmaps.length ? bitmaps[value] : null;
		}

		/**
		 * @param value a coordinate value
		 * @return its bitmap, created when missing
		 */
		public ABitmap getOrCreate(int value) {
			if (value >= bitmaps.length) {
				// Grows to at least value + 1, doubling: length 16 and value 40 give 41.
				bitmaps = Arrays.copyOf(bitmaps, Math.max(value + 1, bitmaps.length * 2));
			}
			ABitmap b = bitmaps[value];
			if (b == null) {
				// Created by the owner, so every bitmap is of the index's kind.
				b = owner.createBitmap();
				bitmaps[value] = b;
			}
			return b;
		}

		/**
		 * @return the number of bytes of the bitmaps
		 */
		public long dataSizeInBytes() {
			long bytes = 0;
			for (ABitmap b : bitmaps) {
				if (b != null) {
					bytes += b.dataSizeInBytes();
				}
			}
			return bytes;
		}
	}
}
