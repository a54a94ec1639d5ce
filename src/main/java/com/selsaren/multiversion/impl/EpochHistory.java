package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpochHistory;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the marks of each epoch: an epoch stays marked until unmarked as many times as marked.
 */
public class EpochHistory implements IEpochHistory {

	/** Number of marks, by epoch id */
	protected final ConcurrentHashMap<Long, Integer> marks = new ConcurrentHashMap<>();

	@Override
	public void markEpoch(long epochId) {
		// The merge is atomic, so concurrent marks are all counted.
		marks.merge(epochId, 1, Integer::sum);
	}

	@Override
	public void unmarkEpoch(long epochId) {
		// The key is removed at the last unmark, which is what isMarked tests. Unmarking an
		// unmarked epoch does nothing.
		marks.computeIfPresent(epochId, (e, n) -> n > 1 ? n - 1 : null);
	}

	@Override
	public boolean isMarked(long epochId) {
		return marks.containsKey(epochId);
	}
}
