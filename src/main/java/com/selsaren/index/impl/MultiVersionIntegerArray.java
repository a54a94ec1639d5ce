package com.selsaren.index.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion.Transition;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Integer array kept in versions. The changes are made in a transaction, which copies a chunk
 * the first time it writes into it; a commit makes them a new version, that shares the chunks
 * left unchanged. Versions stay readable until squashed; the values only squashed versions held
 * are given to the discard procedure.
 */
public class MultiVersionIntegerArray implements IMultiVersionIntegerArray, Serializable {

	private static final long serialVersionUID = 1L;

	/** True to discard the previous versions at each commit */
	protected final boolean discardAtCommit;

	/** The oldest version kept */
	protected volatile IntegerArrayVersion oldest;

	/** The most recent version */
	protected volatile IntegerArrayVersion latest;

	/** The open transaction */
	protected volatile IntegerArrayTransaction transaction;

	/** Called on the values no version holds any more */
	protected IDiscardProcedure discardProcedure;

	/**
	 * @param discardAtCommit true to discard the previous versions at each commit
	 */
	public MultiVersionIntegerArray(boolean discardAtCommit) {
		this.discardAtCommit = discardAtCommit;
		// Starts with one empty version at the initial epoch, which is both the oldest and the
		// latest.
		this.latest = new IntegerArrayVersion(Epoch.INITIAL_EPOCH, this, new int[0][], 0);
		this.oldest = latest;
	}

	@Override
	public void setDiscardProcedure(IDiscardProcedure procedure) {
		this.discardProcedure = procedure;
	}

	/**
	 * @param value a value no version holds any more
	 */
	protected void discarded(int value) {
		final IDiscardProcedure p = discardProcedure;
		if (p != null) {
			p.execute(value);
		}
	}

	@Override
	public IntegerArrayVersion getMostRecentVersion() {
		return latest;
	}

	@Override
	public IIntegerArrayTransaction getTransaction() {
		return transaction;
	}

	@Override
	public synchronized IIntegerArrayTransaction getOrCreateTransaction() {
		if (transaction == null) {
			// A transaction always starts from the latest version. Creating it under the lock
			// keeps it to one open transaction.
			transaction = new IntegerArrayTransaction(latest);
		}
		return transaction;
	}

	@Override
	public synchronized IntegerArrayVersion commit(IEpoch epoch) {
		final IntegerArrayVersion previous = latest;
		final IntegerArrayTransaction t = transaction;
		// With no transaction, the new version shares the chunk table and the size of the previous
		// version.
		final IntegerArrayVersion version = t == null
				? new IntegerArrayVersion(epoch, this, previous.chunks, previous.size)
				: new IntegerArrayVersion(epoch, this, t.chunks, t.size);
		// The version is built from the transaction's chunks before the transaction is committed,
		// since that commit clears its ownership of them.
		if (t != null) {
			t.commit(epoch);
		}
		// The previous version is linked before the new one is published as the latest.
		previous.setTransition(new Transition<>(version));
		latest = version;
		transaction = null;
		if (discardAtCommit) {
			// squash(null, null) drops every version from the oldest up to the new one, which
			// becomes the oldest.
			version.squash(null, null);
		}
		return version;
	}

	@Override
	public synchronized void rollback() {
		final IntegerArrayTransaction t = transaction;
		// The array forgets the transaction first; t.rollback only resets the transaction's own
		// state.
		transaction = null;
		if (t != null) {
			t.rollback();
		}
	}

	/**
	 * Forgets all the versions and the open transaction.
	 */
	public synchronized void drop() {
		latest = null;
		oldest = null;
		transaction = null;
	}

	/**
	 * Rebuilds the array keeping only the valid positions, packed in their order: the n-th valid
	 * position becomes position n. Each version from the oldest one to the latest one gets a
	 * rebuilt version of the same epoch, linked in the same order.
	 *
	 * @param valid the valid positions
	 * @param oldSize the number of positions looked at
	 * @param numValid the number of valid positions
	 * @return the rebuilt array and its oldest version
	 */
	public synchronized IPair<MultiVersionIntegerArray, IntegerArrayVersion> rebuild(IBitmap valid, int oldSize, int numValid) {
		final MultiVersionIntegerArray rebuilt = new MultiVersionIntegerArray(discardAtCommit);
		rebuilt.discardProcedure = discardProcedure;
		final int[] kept = new int[numValid];
		int n = 0;
		// kept[n] is the old position of new position n. For example, valid positions {1, 4, 5}
		// give kept = [1, 4, 5], so position 4 becomes 1. Valid positions past numValid are
		// ignored.
		for (int p = 0; p < oldSize && n < numValid; ++p) {
			if (valid.get(p)) {
				kept[n++] = p;
			}
		}
		IntegerArrayVersion first = null;
		IntegerArrayVersion previous = null;
		IntegerArrayVersion v = oldest;
		while (v != null) {
			// Chunk count rounded up. If CHUNK_SIZE were 4 with CHUNK_ORDER 2, n = 9 would give 3
			// chunks.
			final int[][] chunks = new int[(n + CHUNK_SIZE - 1) >>> AIntegerArray.CHUNK_ORDER][];
			int size = 0;
			for (int i = 0; i < n; ++i) {
				final int value = v.readRaw(kept[i]);
				// Chunks holding only empty values stay null. The size ends one past the last
				// non-empty value, so trailing empty positions shrink it.
				if (value != AIntegerArray.EMPTY_VALUE) {
					final int c = i >>> AIntegerArray.CHUNK_ORDER;
					if (chunks[c] == null) {
						chunks[c] = AIntegerArray.emptyChunk();
					}
					chunks[c][i & (CHUNK_SIZE - 1)] = value;
					size = i + 1;
				}
			}
			// The rebuilt versions keep their epochs but share no chunk with each other or with
			// this array.
			final IntegerArrayVersion copy = new IntegerArrayVersion(v.getEpoch(), rebuilt, chunks, size);
			if (previous == null) {
				first = copy;
			} else {
				previous.setTransition(new Transition<>(copy));
			}
			previous = copy;
			v = (IntegerArrayVersion) v.getNext();
		}
		rebuilt.oldest = first;
		rebuilt.latest = previous;
		// This array is left as it was, and no open transaction is carried over.
		return new Pair<>(rebuilt, first);
	}

	private static final int CHUNK_SIZE = AIntegerArray.CHUNK_SIZE;

	/**
	 * The transaction: the chunks of the most recent version, each copied before its first write.
	 */
	protected class IntegerArrayTransaction extends AIntegerArray implements IIntegerArrayTransaction {

		private static final long serialVersionUID = 1L;

		/** True for the chunks this transaction copied */
		protected boolean[] owned;

		/** The version the transaction started from */
		protected final IntegerArrayVersion start;

		/**
		 * @param start the version the transaction starts from
		 */
		protected IntegerArrayTransaction(IntegerArrayVersion start) {
			// Only the chunk table is cloned; the chunks stay shared with the start version until
			// written.
			super(start.chunks.clone(), start.size);
			this.start = start;
			this.owned = new boolean[chunks.length];
		}

		@Override
		public void set(int position, int value) {
			final int c = position >>> CHUNK_ORDER;
			if (c >= chunks.length) {
				// Growth at least doubles the table, and owned grows with it so their indices
				// match.
				final int length = Math.max(c + 1, chunks.length * 2);
				chunks = Arrays.copyOf(chunks, length);
				owned = Arrays.copyOf(owned, length);
			}
			if (!owned[c]) {
				// A chunk is copied on its first write, so the versions sharing it do not see the
				// change. A null chunk becomes an empty one.
				chunks[c] = chunks[c] == null ? emptyChunk() : chunks[c].clone();
				owned[c] = true;
			}
			chunks[c][position & (CHUNK_SIZE - 1)] = value;
			// The size only grows.
			if (position >= size) {
				size = position + 1;
			}
		}

		@Override
		public boolean isEmpty() {
			// The transaction is empty while no chunk has been written.
			for (boolean o : owned) {
				if (o) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void prepareCommit(IEpoch epoch) {
		}

		@Override
		public void commit(IEpoch epoch) {
			// The chunks now belong to the committed version: they are no longer written.
			Arrays.fill(owned, false);
		}

		@Override
		public void rollback() {
			// Drops every written copy and returns to the chunks and size of the start version.
			chunks = start.chunks.clone();
			size = start.size;
			owned = new boolean[chunks.length];
		}
	}
}
