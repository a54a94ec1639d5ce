package com.selsaren.bitmap.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Bitmap operations keep every bit across word boundaries, and the index matches rows exactly.
 */
public class BitmapTest {

	private static QFSBitmap of(int... bits) {
		final QFSBitmap b = new QFSBitmap(1);
		for (int bit : bits) {
			b.set(bit);
		}
		return b;
	}

	@Test
	public void logicalOperationsKeepEveryBit() {
		// Bits 63 and 64 sit on either side of a word boundary, and 1000 lies far past the
		// bitmap's first words.
		final QFSBitmap a = of(0, 63, 64, 200);
		final QFSBitmap b = of(63, 200, 1000);
		assertArrayEquals(new int[] { 63, 200 }, a.and(b).toArray());
		assertArrayEquals(new int[] { 0, 63, 64, 200, 1000 }, FastLogical.or(a, b).toArray());
		final QFSBitmap n = a.clone();
		// Bits 0..65 are flipped and none above are kept: 66 bits with 3 of them set (0, 63, 64)
		// leave 63, and 200 is gone.
		n.not(66);
		assertEquals(63, n.cardinality());
		assertTrue(n.get(1) && n.get(62) && n.get(65));
		assertFalse(n.get(0) || n.get(64) || n.get(200));
		a.clear(63);
		assertArrayEquals(new int[] { 0, 64, 200 }, a.toArray());
	}

	@Test
	public void indexMatchesPatterns() {
		final QFSBitmapIndex index = new QFSBitmapIndex(2);
		index.append(new int[] { 1, 2 });
		index.append(new int[] { 1, 3 });
		index.append(new int[] { 0, 2 });
		// -1 matches any value in that column, so rows 0 and 1, both with 1 first, match.
		assertArrayEquals(new long[] { 0, 1 }, index.match(new int[] { 1, -1 }));
		assertArrayEquals(new long[] { 0, 2 }, index.match(new int[] { -1, 2 }));
		final QFSBitmap rows = new QFSBitmap();
		// Column 0 in {0, 1} and column 1 equal to 3 select row 1 alone, which is also in the
		// filter bitmap {0, 1, 2}. Returning true keeps the scan going.
		index.matchProcedure(new int[][] { { 0, 1 }, { 3 } }, row -> {
			rows.set(row);
			return true;
		}, new QFSBitmap[] { of(0, 1, 2) });
		assertArrayEquals(new int[] { 1 }, rows.toArray());
		// Value 5 was never appended in column 0, so no bitmap is returned.
		assertNull(index.computeMatchBitmaps(new int[] { 5, -1 }, null));
	}
}
