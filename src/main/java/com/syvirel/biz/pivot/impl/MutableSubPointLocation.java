package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IPointLocation;

/**
 * {@link IPointLocationReader} implementation exposed by {@link PointLocationBuilder}
 * to read coordinates sets through it. Contrary to {@link ImmutableSubPointLocation},
 * coordinates of this implementation can be changed without creating a new object,
 * i.e. through the {@link PointLocationBuilder}.
 */
public class MutableSubPointLocation extends ASubPointLocation {

	/** <code>true</code> if hashCode has been already computed for this location, <code>false</code> otherwise */
	protected volatile boolean hashCodeComputed = false;

	/**
	 * @param writer the builder owning this mutable location
	 */
	public MutableSubPointLocation(PointLocationBuilder writer) {
		super(writer, writer.wildCardsValues);
	}

	/**
	 * Resets the hash code field.
	 */
	public void resetLocation() {
		hashCodeComputed = false;
	}

	@Override
	public IPointLocation asImmutable() {
		// The immutable copy is built from the owning builder and its current wildcard values, so
		// later builder changes do not go through this reader's cached hash.
		return new ImmutableSubPointLocation(builder, wildCardValues);
	}

	@Override
	public int hashCode() {
		// The hash is cached until resetLocation(), which the builder calls on every
		// buildWithoutReset(). Coordinates changed through the builder after that are not
		// reflected until the next build.
		if(!hashCodeComputed) {
			hashCode = computeHashCode();
			hashCodeComputed = true;
		}

		return hashCode;
	}

}
