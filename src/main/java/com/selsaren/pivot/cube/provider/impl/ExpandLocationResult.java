package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.ILocation;

import java.util.HashSet;
import java.util.Set;

/**
 * Result object of a location expansion.
 */
public class ExpandLocationResult implements IExpandLocationsResult {

	/** The set of expanded locations */
	protected Set<ILocation> expandedLocations;
	/** Maximal size for {@link #expandedLocations}, negative for no limit */
	protected final int maxSize;
	/** The set of locations candidates for deletion */
	final protected Set<ILocation> removedLocationsCandidates;

	/**
	 * Constructor for specifying maximal size.
	 *
	 * @param expandedLocations set of expanded result locations
	 * @param removedLocationsCandidates set of removed result locations candidates
	 * @param maxSize max size of the expanded locations
	 */
	protected ExpandLocationResult(Set<ILocation> expandedLocations, Set<ILocation> removedLocationsCandidates, int maxSize) {
		// The sets are kept as given, not copied, so later changes through the caller's references
		// show up here.
		this.expandedLocations = expandedLocations;
		this.removedLocationsCandidates = removedLocationsCandidates;
		this.maxSize = maxSize;
	}

	/**
	 * Constructor.
	 *
	 * @param expandedLocations set of expanded result locations
	 * @param removedLocationsCandidates set of removed result locations candidates
	 */
	public ExpandLocationResult(Set<ILocation> expandedLocations, Set<ILocation> removedLocationsCandidates) {
		// -1 disables the limit. Any negative maxSize skips the size checks in the add methods.
		this(expandedLocations, removedLocationsCandidates, -1);
	}

	/**
	 * Default constructor.
	 */
	public ExpandLocationResult() {
		this(new HashSet<>(), new HashSet<>());
	}

	/**
	 * Default constructor, allowed maximal size.
	 *
	 * @param maxSize max size of the expanded locations
	 */
	public ExpandLocationResult(int maxSize) {
		this(new HashSet<>(), new HashSet<>(), maxSize);
	}


	/**
	 * @see com.selsaren.pivot.cube.provider.IExpandLocationsResult#getExpandedLocationsMaxSize()
	 */
	@Override
	public int getExpandedLocationsMaxSize() {
		return this.maxSize;
	}

	@Override
	public Set<ILocation> getExpandedLocations() {
		// This can be null after an overflow, a null batch or setExpandedLocationsToNull, so
		// callers must check it.
		return this.expandedLocations;
	}

	@Override
	public Set<ILocation> getRemovedLocationsCandidates() {
		return this.removedLocationsCandidates;
	}

	/**
	 * Adds the expanded location to the {@link #expandedLocations set}.
	 * <p>
	 * If the {@link #expandedLocations set} exceeds its maximal size,
	 * it is set to null. If the {@link #expandedLocations set} is already null,
	 * it will remain in the same state.
	 *
	 * @param expandedLocation the expanded location event
	 * @return true if the set is still available after the addition,
	 * false if there is no space left or the set is null.
	 */
	public boolean addExpandedLocation(ILocation expandedLocation) {
		// Use the nullity of the set as a flag to compute or not the result
		if (this.expandedLocations != null) {
			this.expandedLocations.add(expandedLocation);
			// The size is checked after adding, so adding a duplicate never counts toward the
			// limit. With maxSize 2, a third distinct location drops the whole set rather than
			// truncating it.
			if (this.maxSize >= 0 && this.expandedLocations.size() > this.maxSize) {
				// Once null, the set stays null: every later add returns false and adds nothing.
				this.expandedLocations = null;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Adds all the given expanded locations to the {@link #expandedLocations set}
	 * of this {@link IExpandLocationsResult result}. If the locations set to add
	 * is null, then the original {@link #expandedLocations set} is set to
	 * null.
	 *
	 * @param locationsToAdd the set of expanded locations to add
	 * @return true if the expanded locations has been added,
	 * false otherwise (lack of space, null set to add or null set).
	 *
	 * @see com.selsaren.pivot.cube.provider.IExpandLocationsResult#addExpandedLocations(java.util.Set)
	 */
	@Override
	public boolean addExpandedLocations(Set<ILocation> locationsToAdd) {
		// Use the nullity of the set as a flag to compute or not the result
		if (this.expandedLocations != null) {
			// A null batch means the expansion cannot be computed, so the whole result is
			// discarded, including locations already held.
			if (locationsToAdd == null) {
				this.expandedLocations = null;
				return false;
			} else {
				this.expandedLocations.addAll(locationsToAdd);
				// A single batch that pushes past the limit discards the entire set, including
				// locations gathered before it.
				if (this.maxSize >= 0 && this.expandedLocations.size() > this.maxSize) {
					this.expandedLocations = null;
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets {@link #expandedLocations} to <code>null</code>.
	 * <p>
	 * To be used when the {@link #expandedLocations} cannot be computed.
	 *
	 * @see com.selsaren.pivot.cube.provider.IExpandLocationsResult#setExpandedLocationsToNull()
	 */
	@Override
	public void setExpandedLocationsToNull() {
		this.expandedLocations = null;
	}

	/**
	 * Add the removed location candidate to the {@link #removedLocationsCandidates} set.
	 *
	 * @param removedLocationsCandidate the removed location candidate
	 */
	public void addRemovedLocationCandidates(ILocation removedLocationsCandidate) {
		// Removed candidates have no size limit and are never nulled, unlike the expanded
		// locations.
		this.removedLocationsCandidates.add(removedLocationsCandidate);
	}

	/**
	 * Adds all the given removed locations candidates to the {@link #removedLocationsCandidates set}
	 * of this {@link IExpandLocationsResult result}.
	 *
	 * @param removedLocationsCandidates the set of removed locations candidates to add
	 *
	 * @see com.selsaren.pivot.cube.provider.IExpandLocationsResult#addRemovedLocationsCandidates(java.util.Set)
	 */
	@Override
	public void addRemovedLocationsCandidates(Set<ILocation> removedLocationsCandidates) {
		this.removedLocationsCandidates.addAll(removedLocationsCandidates);
	}

}
