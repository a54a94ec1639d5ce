package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IPointLocation;
import com.syvirel.biz.pivot.IPointLocationList;

/**
 * Specific specialization of {@link APointLocationListReader} that is used when iterating
 * over a {@link PointLocationList}.
 *
 */
public class PointLocationListReader extends APointLocationListReader {

	/**
	 * Mutable so one reader can be moved across all points during iteration.
	 */
	protected int position;

	/**
	 * Volatile so the "computed" flag is published after the hash value it guards.
	 */
	protected volatile boolean hashCodeComputed = false;

	protected int hashCode;

	/**
	 * Create a new {@link PointLocationListReader} instance.
	 * 
	 * @param points
	 *            the underlying {@link IPointLocationList}.
	 */
	public PointLocationListReader(IPointLocationList points) {
		this(points, 0);
	}

	public PointLocationListReader(IPointLocationList points, int initialPosition) {
		super(points);
		this.position = initialPosition;
	}

	/**
	 * Change the position.
	 * 
	 * @param position
	 *            the new position.
	 */
	public void setPosition(int position) {
		// Moving invalidates the cached hash, which belonged to the old position.
		this.hashCodeComputed = false;
		this.position = position;
	}

	@Override
	protected int getPosition() {
		return position;
	}

	protected static int computeHashCode(IPointLocationList pointList,
			int position) {
		return pointList.computeHashCode(position);
	}

	@Override
	public int hashCode() {
		// Lazy cache. A race only recomputes the same value.
		if (!hashCodeComputed) {
			hashCode = computeHashCode(points, position);
			hashCodeComputed = true;
		}

		return hashCode;
	}

	@Override
	public IPointLocation asImmutable() {
		// Snapshots the current position and hash, so later setPosition calls do not affect the
		// returned location.
		return new ImmutablePointLocationListReader(points, position,
				hashCode());
	}

	/**
	 * Immutable version of the {@link PointLocationListReader}.
	 *
	 */
	public static class ImmutablePointLocationListReader
			extends APointLocationListReader
			implements IPointLocation {
		
		protected final int position;
		
		protected final int hashCode;

		/**
		 * Creates a new {@link ImmutablePointLocationListReader} instance.
		 * 
		 * @param points
		 *            the {@link IPointLocationList}.
		 * @param position
		 *            the position.
		 * @param hashCode
		 *            the hash code to use.
		 */
		public ImmutablePointLocationListReader(IPointLocationList points, int position, int hashCode) {
			super(points);
			this.position = position;
			this.hashCode = hashCode;
		}
		
		public ImmutablePointLocationListReader(IPointLocationList points, int position) {
			// Hash is computed eagerly because the position never changes.
			this(points, position, PointLocationListReader.computeHashCode(points, position));
		}

		@Override
		public IPointLocation asImmutable() {
			return this;
		}

		@Override
		protected int getPosition() {
			return position;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}
}
