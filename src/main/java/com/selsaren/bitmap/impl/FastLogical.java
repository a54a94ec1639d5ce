package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.Collection;

/**
 * Logical operations on several bitmaps at once.
 */
public class FastLogical {

	private FastLogical() {
	}

	/**
	 * @param bitmaps bitmaps
	 * @return a new bitmap of the bits set in any of them
	 */
	public static QFSBitmap or(IBitmap... bitmaps) {
		// Always builds a new bitmap and only reads the inputs. Null entries are skipped, and no
		// bitmaps at all gives an empty result.
		final QFSBitmap result = new QFSBitmap();
		for (IBitmap b : bitmaps) {
			if (b != null) {
				result.orInPlace(b);
			}
		}
		return result;
	}

	/**
	 * @param bitmaps bitmaps
	 * @return a new bitmap of the bits set in any of them
	 */
	public static QFSBitmap or(Collection<? extends IBitmap> bitmaps) {
		// The array conversion lets null elements be skipped the same way as in the varargs form.
		return or(bitmaps.toArray(new IBitmap[bitmaps.size()]));
	}

	/**
	 * @param bitmaps bitmaps, at least one
	 * @return a new bitmap of the bits set in all of them
	 */
	public static QFSBitmap and(IBitmap... bitmaps) {
		final QFSBitmap result = new QFSBitmap();
		// Starts from a copy of the first bitmap, so the and never writes into an input. An empty
		// array throws ArrayIndexOutOfBoundsException.
		result.orInPlace(bitmaps[0]);
		for (int i = 1; i < bitmaps.length; ++i) {
			result.andInPlace(bitmaps[i]);
		}
		return result;
	}

	/**
	 * Calls the procedure on each bit set in all the bitmaps, in increasing order, until it
	 * returns false.
	 *
	 * @param procedure the procedure
	 * @param bitmaps bitmaps, at least one
	 * @return false when the procedure stopped the iteration
	 */
	public static boolean and(IMatchProcedure procedure, IBitmap... bitmaps) {
		// A single bitmap is iterated directly, with no copy.
		if (bitmaps.length == 1) {
			return bitmaps[0].forEachBit(procedure);
		}
		return and(bitmaps).forEachBit(procedure);
	}
}
