package com.selsaren.index.impl;

import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion.Transition;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import gnu.trove.set.hash.TIntHashSet;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A version of a {@link MultiVersionIntegerArray}: the values at one epoch. Its chunks are shared
 * with the versions that did not change them. Reading a discarded version fails.
 */
public class IntegerArrayVersion extends AIntegerArray implements ISquashableIntegerArrayVersion {

	private static final long serialVersionUID = 1L;

	/** The epoch */
	protected final IEpoch epoch;

	/** The multi-version array of the version */
	protected final MultiVersionIntegerArray owner;

	/** The link to the version after this one */
	protected volatile Transition<ISquashableIntegerArrayVersion> transition;

	/** True once discarded */
	protected volatile boolean discarded;

	/**
	 * @param epoch the epoch
	 * @param owner the multi-version array
	 * @param chunks the chunks, not copied
	 * @param size one more than the last position written
	 */
	public IntegerArrayVersion(IEpoch epoch, MultiVersionIntegerArray owner, int[][] chunks, int size) {
		super(chunks, size);
		this.epoch = epoch;
		this.owner = owner;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public long getEpochId() {
		return epoch.getId();
	}

	@Override
	public int getValue(int position) {
		// Only this method and size() check the flag; readRaw skips it so that squashing and
		// rebuilding can still read.
		if (discarded) {
			throw new DiscardedEpochException("The version at epoch " + getEpochId() + " of the integer array was discarded");
		}
		return super.getValue(position);
	}

	@Override
	public int size() {
		if (discarded) {
			throw new DiscardedEpochException("The version at epoch " + getEpochId() + " of the integer array was discarded");
		}
		return size;
	}

	@Override
	public void markAsDiscarded() {
		discarded = true;
	}

	@Override
	public Transition<ISquashableIntegerArrayVersion> getTransition() {
		return transition;
	}

	/**
	 * @param transition the link to the version after this one
	 */
	public void setTransition(Transition<ISquashableIntegerArrayVersion> transition) {
		this.transition = transition;
	}

	/**
	 * @return the version after this one, null for the last
	 */
	public ISquashableIntegerArrayVersion getNext() {
		final Transition<ISquashableIntegerArrayVersion> t = transition;
		return t == null ? null : t.getVersion();
	}

	@Override
	public void markAsOldestVersion() {
		owner.oldest = this;
	}

	@Override
	public void squash(ISquashableIntegerArrayVersion versionBefore, Set<ISquashableIntegerArrayVersion> forcefullyDiscardedVersions) {
		final IntegerArrayVersion before = (IntegerArrayVersion) versionBefore;
		// Every version from the one after the kept version up to this one is dropped. With no
		// kept version, the walk starts at the oldest.
		IntegerArrayVersion v = before == null ? owner.oldest : (IntegerArrayVersion) before.getNext();
		// A chunk shared by several dropped versions is scanned only once.
		final Set<int[]> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		// A value goes to the discard procedure at most once across all the dropped versions.
		final TIntHashSet freed = new TIntHashSet();
		// Stops at this version, or at the end of the chain if this version is not reached.
		while (v != null && v != this) {
			freeDropped(v, before, visited, freed);
			v.markAsDiscarded();
			v = (IntegerArrayVersion) v.getNext();
		}
		// The kept version now links straight to this one. With no kept version, this one becomes
		// the oldest.
		if (before != null) {
			before.setTransition(new Transition<>(this));
		} else {
			owner.oldest = this;
		}
	}

	/**
	 * Gives to the discard procedure the values of a dropped version that neither this version nor
	 * the version kept before hold at the same position.
	 *
	 * @param dropped the dropped version
	 * @param before the version kept before, may be null
	 * @param visited the chunks already looked at
	 * @param freed the values already given
	 */
	protected void freeDropped(IntegerArrayVersion dropped, IntegerArrayVersion before, Set<int[]> visited, TIntHashSet freed) {
		final int[][] chunks = dropped.chunks;
		for (int c = 0; c < chunks.length; ++c) {
			final int[] chunk = chunks[c];
			// Chunks shared at the same index with this version or with the kept version are
			// skipped, since their values are still held there.
			if (chunk == null || !visited.add(chunk) || (c < this.chunks.length && this.chunks[c] == chunk)
					|| (before != null && c < before.chunks.length && before.chunks[c] == chunk)) {
				continue;
			}
			final int base = c << CHUNK_ORDER;
			for (int i = 0; i < CHUNK_SIZE; ++i) {
				final int value = chunk[i];
				// A value is freed only if neither this version nor the kept one holds it at the
				// same position. The same value held at another position does not keep it.
				if (value != EMPTY_VALUE && value != super.getValue(base + i)
						&& (before == null || value != before.readRaw(base + i)) && freed.add(value)) {
					owner.discarded(value);
				}
			}
		}
	}

	/**
	 * @param position a position
	 * @return its value, read even when discarded
	 */
	protected int readRaw(int position) {
		// Skips the discarded check, so squash and rebuild can read versions whatever their state.
		return super.getValue(position);
	}

	@Override
	public void squashAllAfter() {
		IntegerArrayVersion head = this;
		// Walks to the last version of the chain.
		while (head.getNext() != null) {
			head = (IntegerArrayVersion) head.getNext();
		}
		if (head == this) {
			return;
		}
		final Set<int[]> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		final TIntHashSet freed = new TIntHashSet();
		// The version kept before this one still holds its own values
		IntegerArrayVersion before = owner.oldest == this ? null : owner.oldest;
		// Finds the kept version just before this one. It stays null when this one is the oldest.
		while (before != null && before.getNext() != this) {
			before = (IntegerArrayVersion) before.getNext();
		}
		// The values of this version and of every version up to the head are compared with the
		// head's values, which this version takes over. This version is not marked discarded,
		// since it stays readable.
		for (IntegerArrayVersion v = this; v != head; v = (IntegerArrayVersion) v.getNext()) {
			head.freeDropped(v, before, visited, freed);
			if (v != this) {
				v.markAsDiscarded();
			}
		}
		// This version takes the values of the head, which is dropped in turn.
		this.chunks = head.chunks;
		this.size = head.size;
		head.markAsDiscarded();
		// This version becomes the last one, so the dropped head is no longer reachable from it.
		this.transition = null;
		owner.latest = this;
	}

	@Override
	public String toString() {
		return "IntegerArrayVersion [epoch=" + epoch.getId() + ", size=" + size + (discarded ? ", discarded" : "") + "]";
	}
}
