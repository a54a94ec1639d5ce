package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects, while a history is walked from the most recent version down, the versions whose
 * epoch is at least a given one.
 *
 * @param <V> the type of the versions
 */
public class RetrieveVersionsProcedure<V extends IVersion> implements IVersionProcedure<V> {

	/** The smallest epoch collected */
	protected final long fromEpoch;

	/** The versions collected, most recent first */
	protected final List<V> versions = new ArrayList<>();

	/** True once a version at or before the first epoch was seen */
	protected boolean reachedFromEpoch;

	/**
	 * @param fromEpoch the smallest epoch collected
	 */
	public RetrieveVersionsProcedure(long fromEpoch) {
		this.fromEpoch = fromEpoch;
	}

	@Override
	public boolean execute(V version) {
		// An older version ends the walk without being collected. Reaching it still proves nothing
		// between was missing.
		if (version.getEpochId() < fromEpoch) {
			reachedFromEpoch = true;
			return false;
		}
		versions.add(version);
		// The exact epoch is collected, then the walk ends.
		if (version.getEpochId() == fromEpoch) {
			reachedFromEpoch = true;
			return false;
		}
		return true;
	}

	/**
	 * @return the versions from the first epoch on, oldest first; null when the history no longer
	 *         holds the versions back to that epoch
	 */
	public List<V> getResult() {
		// A start of 0 or less never gives null, even when the walk ended early. For example, from
		// 3 over versions 5, 4, 2, the result is [4, 5].
		if (!reachedFromEpoch && fromEpoch > 0) {
			return null;
		}
		final List<V> result = new ArrayList<>(versions);
		Collections.reverse(result);
		return result;
	}
}
