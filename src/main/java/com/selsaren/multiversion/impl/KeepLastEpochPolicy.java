package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpochHistory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Policy of discarding epochs that keeps the last epoch of each branch, and the epochs some
 * history still marks; every other epoch is discarded. The discarding is done at each commit
 * and/or when the garbage collector frees the versions no longer used, as set.
 */
public class KeepLastEpochPolicy {

	/** True to discard at each commit */
	protected boolean discardAtCommit = true;

	/** True to discard when the versions are freed by the garbage collector */
	protected boolean discardTriggeredByGc = true;

	/**
	 * @param discardAtCommit true to discard at each commit
	 * @return this policy
	 */
	public KeepLastEpochPolicy setDiscardAtCommit(boolean discardAtCommit) {
		// Setters return this so a policy can be set up in one chain.
		this.discardAtCommit = discardAtCommit;
		return this;
	}

	/**
	 * @param discardTriggeredByGc true to discard when the garbage collector frees the versions
	 * @return this policy
	 */
	public KeepLastEpochPolicy setDiscardTriggeredByGc(boolean discardTriggeredByGc) {
		this.discardTriggeredByGc = discardTriggeredByGc;
		return this;
	}

	/**
	 * @return true to discard at each commit
	 */
	public boolean isDiscardAtCommit() {
		return discardAtCommit;
	}

	/**
	 * @return true to discard when the garbage collector frees the versions
	 */
	public boolean isDiscardTriggeredByGc() {
		return discardTriggeredByGc;
	}

	/**
	 * @param epochIds the epochs of one branch, in increasing order
	 * @param histories the histories whose marked epochs are kept
	 * @return the epochs to discard: all but the last, except those marked
	 */
	public List<Long> selectDiscardedEpochs(long[] epochIds, Collection<? extends IEpochHistory> histories) {
		final List<Long> discarded = new ArrayList<>();
		// Stops before the last entry, so the last epoch is never discarded. An empty or one-entry
		// array gives an empty list.
		for (int i = 0; i < epochIds.length - 1; ++i) {
			final long e = epochIds[i];
			boolean marked = false;
			// Stops at the first history marking the epoch. With no histories, every epoch but the
			// last is discarded. For example, ids {1, 3, 7} with only 3 marked discard [1].
			for (IEpochHistory h : histories) {
				if (h.isMarked(e)) {
					marked = true;
					break;
				}
			}
			if (!marked) {
				discarded.add(e);
			}
		}
		return discarded;
	}
}
