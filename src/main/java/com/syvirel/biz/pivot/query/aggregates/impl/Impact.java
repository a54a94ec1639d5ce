package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

import java.util.Set;

/**
 * The impact of a transaction on a location a continuous query listens to: the point locations
 * under it the transaction changed, and those it may have emptied.
 */
public class Impact implements IImpact {

	/** The location listened to. */
	protected final ILocation originatingLocation;

	/** The locations the transaction changed. */
	protected final Set<ILocation> impact;

	/** The locations the removals may have emptied, may be null. */
	protected final Set<ILocation> removedPointCandidates;

	/**
	 * Builds an impact.
	 *
	 * @param originatingLocation the location listened to
	 * @param impact the locations the transaction changed
	 * @param removedPointCandidates the locations the removals may have emptied, may be null
	 */
	public Impact(ILocation originatingLocation, Set<ILocation> impact, Set<ILocation> removedPointCandidates) {
		this.originatingLocation = originatingLocation;
		// Both sets are stored as given, not copied, so later changes by the caller show through
		// getImpact and getRemovedPointCandidates.
		this.impact = impact;
		// Both null and empty occur: MultiAnalysisHierarchyMeasureHandler.computeImpact passes
		// null when neither of its removal branches applied.
		this.removedPointCandidates = removedPointCandidates;
	}

	@Override
	public ILocation getOriginatingLocation() {
		return originatingLocation;
	}

	@Override
	public Set<ILocation> getImpact() {
		return impact;
	}

	@Override
	public Set<ILocation> getRemovedPointCandidates() {
		return removedPointCandidates;
	}

	@Override
	public String toString() {
		// A null candidates set prints as "null".
		return "Impact [location=" + originatingLocation + ", impact=" + impact + ", removedPointCandidates=" + removedPointCandidates + "]";
	}
}
