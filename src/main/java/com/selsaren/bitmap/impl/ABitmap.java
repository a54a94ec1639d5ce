package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.Arrays;

/**
 * Bitmap stored as an array of 64 bit words, grown when a bit beyond it is set.
 */
public abstract class ABitmap implements IBitmap {

	private static final long serialVersionUID = 1L;

	/** The words, bit b in word b >> 6 */
	protected long[] words;

	/**
	 * @param capacity number of bits held before the first growth
	 */
	protected ABitmap(long capacity) {
		// Rounded up to whole words, at least one: capacity 65 gives 2 words.
		this.words = new long[(int) Math.max(1, (capacity + 63) >>> 6)];
	}

	/**
	 * @return an empty bitmap of the same kind
	 */
	protected abstract ABitmap create();

	/**
	 * @param wordCount minimal number of words
	 */
	protected void ensureWords(int wordCount) {
		if (words.length < wordCount) {
			words = Arrays.copyOf(words, Math.max(wordCount, words.length * 2));
		}
	}

	/**
	 * @param bitCount minimal number of bits held
	 */
	public void ensureCapacity(long bitCount) {
		ensureWords((int) ((bitCount + 63) >>> 6));
	}

	@Override
	public boolean get(long bit) {
		final int w = (int) (bit >>> 6);
		// A long shift uses only the low six bits, so 1L << bit is bit & 63 of the word. Bits
		// beyond the array read as clear.
		return w < words.length && (words[w] & (1L << bit)) != 0;
	}

	@Override
	public void set(long bit) {
		final int w = (int) (bit >>> 6);
		// Bit 130 lies in word 2, so 3 words are needed.
		ensureWords(w + 1);
		words[w] |= 1L << bit;
	}

	@Override
	public void clear(long bit) {
		final int w = (int) (bit >>> 6);
		if (w < words.length) {
			words[w] &= ~(1L << bit);
		}
	}

	/** Clears all the bits */
	public void clear() {
		Arrays.fill(words, 0L);
	}

	@Override
	public boolean isEmpty() {
		for (long w : words) {
			if (w != 0L) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int cardinality() {
		int c = 0;
		for (long w : words) {
			c += Long.bitCount(w);
		}
		return c;
	}

	/**
	 * @param other a bitmap
	 * @return the words of the other bitmap
	 */
	protected static long[] wordsOf(IBitmap other) {
		// Returns the other bitmap's own array, not a copy; callers only read it.
		if (other instanceof ABitmap) {
			return ((ABitmap) other).words;
		}
		final ABitmap copy = new QFSBitmap();
		other.forEachBit(row -> {
			copy.set(row);
			return true;
		});
		return copy.words;
	}

	@Override
	public ABitmap and(IBitmap other) {
		final long[] o = wordsOf(other);
		final ABitmap result = create();
		final int len = Math.min(words.length, o.length);
		result.ensureWords(len);
		for (int i = 0; i < len; ++i) {
			result.words[i] = words[i] & o[i];
		}
		return result;
	}

	@Override
	public ABitmap or(IBitmap other) {
		final long[] o = wordsOf(other);
		final ABitmap result = create();
		final int len = Math.max(words.length, o.length);
		result.ensureWords(len);
		for (int i = 0; i < len; ++i) {
			result.words[i] = (i < words.length ? words[i] : 0L) | (i < o.length ? o[i] : 0L);
		}
		return result;
	}

	/**
	 * Writes into the result bitmap the bits set in this bitmap or in the other one.
	 *
	 * @param other a bitmap
	 * @param result the bitmap written
	 */
	public void or(IBitmap other, IBitmap result) {
		if (result instanceof ABitmap) {
			final ABitmap r = (ABitmap) result;
			// If the other bitmap is the result, its words are copied first, so writing the result
			// does not disturb reading them.
			final long[] o = other == result ? wordsOf(other).clone() : wordsOf(other);
			r.ensureWords(Math.max(words.length, o.length));
			// Every word of the result is rewritten: its earlier bits are replaced, not merged.
			for (int i = 0; i < r.words.length; ++i) {
				r.words[i] = (i < words.length ? words[i] : 0L) | (i < o.length ? o[i] : 0L);
			}
		} else {
			// Bits are only set here, so earlier bits of the result stay.
			final IBitmap union = or(other);
			union.forEachBit(row -> {
				result.set(row);
				return true;
			});
		}
	}

	/**
	 * Keeps in this bitmap only the bits also set in the other one.
	 *
	 * @param other a bitmap
	 */
	public void andInPlace(IBitmap other) {
		final long[] o = wordsOf(other);
		for (int i = 0; i < words.length; ++i) {
			words[i] &= i < o.length ? o[i] : 0L;
		}
	}

	/**
	 * Sets in this bitmap the bits set in the other one.
	 *
	 * @param other a bitmap
	 */
	public void orInPlace(IBitmap other) {
		final long[] o = wordsOf(other);
		ensureWords(o.length);
		for (int i = 0; i < o.length; ++i) {
			words[i] |= o[i];
		}
	}

	/**
	 * Flips the bits of rows 0 .. size-1 and clears the bits beyond.
	 *
	 * @param size number of rows
	 */
	public void not(long size) {
		final int full = (int) (size >>> 6);
		// Word full must exist even when size is a multiple of 64. Size 70: full 1, rest 6, word 1
		// keeps its low 6 bits flipped.
		ensureWords(full + 1);
		for (int i = 0; i < full; ++i) {
			words[i] = ~words[i];
		}
		final int rest = (int) (size & 63);
		words[full] = rest == 0 ? 0L : (~words[full]) & ((1L << rest) - 1);
		for (int i = full + 1; i < words.length; ++i) {
			words[i] = 0L;
		}
	}

	@Override
	public boolean forEachBit(IMatchProcedure procedure) {
		// If the procedure makes the bitmap grow, iteration goes on over the old array.
		final long[] words = this.words;
		for (int w = 0; w < words.length; ++w) {
			long word = words[w];
			while (word != 0L) {
				final long row = ((long) w << 6) + Long.numberOfTrailingZeros(word);
				if (!procedure.match(row)) {
					return false;
				}
				word &= word - 1;
			}
		}
		return true;
	}

	/**
	 * @return the rows whose bit is set, in increasing order
	 */
	public int[] toArray() {
		final int[] rows = new int[cardinality()];
		final int[] i = { 0 };
		forEachBit(row -> {
			rows[i[0]++] = (int) row;
			return true;
		});
		return rows;
	}

	/**
	 * @return the number of bytes of the words
	 */
	public long dataSizeInBytes() {
		return (long) words.length << 3;
	}

	@Override
	public ABitmap clone() {
		try {
			final ABitmap clone = (ABitmap) super.clone();
			clone.words = words.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ABitmap)) {
			return false;
		}
		final long[] o = ((ABitmap) obj).words;
		for (int i = 0, len = Math.max(words.length, o.length); i < len; ++i) {
			// Missing trailing words count as zero, so the same bits mean equal whatever the
			// lengths; hashCode agrees, as zero words add nothing.
			if ((i < words.length ? words[i] : 0L) != (i < o.length ? o[i] : 0L)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		long h = 0;
		for (int i = 0; i < words.length; ++i) {
			h ^= words[i] * (i + 1);
		}
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		forEachBit(row -> {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(row);
			return true;
		});
		return sb.append('}').toString();
	}
}
