package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

import java.util.Objects;

/**
 * An epoch.
 */
public class Epoch implements IEpoch, Comparable<IEpoch> {

	private static final long serialVersionUID = 1L;

	/** The epoch of the first version, on the master branch */
	public static final Epoch INITIAL_EPOCH = new Epoch(0L, MASTER_BRANCH_NAME, false, 0L, null);

	/** The id */
	protected final long id;

	/** The branch */
	protected final String branch;

	/** True for a shadow epoch */
	protected final boolean shadow;

	/** The time of the epoch, in milliseconds */
	protected final long timestamp;

	/** The name, may be null */
	protected final String name;

	/**
	 * Creates an epoch of the master branch.
	 *
	 * @param id the id
	 */
	public Epoch(long id) {
		// The timestamp is taken from the clock when the epoch is made. INITIAL_EPOCH instead uses
		// a fixed 0.
		this(id, MASTER_BRANCH_NAME, false, System.currentTimeMillis(), null);
	}

	/**
	 * @param id the id
	 * @param branch the branch
	 */
	public Epoch(long id, String branch) {
		this(id, branch, false, System.currentTimeMillis(), null);
	}

	/**
	 * @param id the id
	 * @param branch the branch
	 * @param shadow true for a shadow epoch
	 * @param timestamp the time of the epoch, in milliseconds
	 * @param name the name, may be null
	 */
	public Epoch(long id, String branch, boolean shadow, long timestamp, String name) {
		this.id = id;
		this.branch = branch;
		this.shadow = shadow;
		this.timestamp = timestamp;
		this.name = name;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public boolean isShadow() {
		return shadow;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int compareTo(IEpoch o) {
		// Orders by id only. Two epochs of different branches with the same id compare as 0 while
		// not being equal.
		return Long.compare(id, o.getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IEpoch)) {
			return false;
		}
		final IEpoch other = (IEpoch) obj;
		// Accepts any IEpoch. Timestamp and name play no part, so epochs made at different times
		// with the same id, branch and shadow flag are equal.
		return id == other.getId() && Objects.equals(branch, other.getBranch()) && shadow == other.isShadow();
	}

	@Override
	public int hashCode() {
		// Leaves out shadow. Equal epochs still share a hash, but a shadow epoch and its plain
		// twin collide.
		return Long.hashCode(id) * 31 + Objects.hashCode(branch);
	}

	@Override
	public String toString() {
		return "Epoch [id=" + id + ", branch=" + branch + (shadow ? ", shadow" : "") + (name != null ? ", name=" + name : "") + "]";
	}
}
