package com.syvirel.biz.pivot.query.aggregates.impl;

import cern.colt.Arrays;

import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationExpandingIterator;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Specialized {@link IAggregatesContinuousHandler continuous handler}
 * calculating the impact of a transaction for continuous queries that depends
 * measures computed using specific analysis dimensions. The handler recomputes
 * the aggregates as little as possible.
 * <p>
 * The analysis hierarchy names separated by ';'.
 * <p>
 * Discriminator: "UPDATE_MULTI_ANALYSIS_HIERARCHY"
 *
 */
@QuartetExtendedPluginValue(intf = IAggregatesContinuousHandler.class, key = MultiAnalysisHierarchyMeasureHandler.PLUGIN_TYPE)
public class MultiAnalysisHierarchyMeasureHandler extends AAggregatesContinuousHandler<IActivePivotTransactionInfo> {

	private static final long serialVersionUID = 8324390380985999825L;

	private static final Logger LOGGER = MessagesQueries.getLogger(MultiAnalysisHierarchyMeasureHandler.class);

	/** Plugin key */
	public static final String PLUGIN_TYPE = "UPDATE_MULTI_ANALYSIS_HIERARCHY";

	/** Separator for the analysis hierarchie names */
	protected static final String SEPARTOR = ";";

	/** Hierarchies for position and locations cleansing */
	protected final List<? extends IHierarchy> hierarchies;

	/** the hierarchy ordinals of the analysis dimensions */
	protected final TIntList analysisHierarchyOrdinals;

	/** string representation of the analysis hierarchy names */
	protected final String analysisHierarchyNames;

	/**
	 * Constructor parsing the analysis hierarchies names.
	 * 
	 * @param pivot
	 * @param analysisHierarchyNames the analysis hierarchy names separated by
	 *            ';'
	 * 
	 */
	public MultiAnalysisHierarchyMeasureHandler(IActivePivotVersion pivot, String analysisHierarchyNames) {
		super(pivot);
		this.hierarchies = pivot.getHierarchies();

		this.analysisHierarchyNames = analysisHierarchyNames;

		// Splitting happens before the check, but only an empty string is rejected; empty tokens
		// such as those in "a;;b" are skipped later by init.
		final String[] analysisHierarchyNamesParsed = analysisHierarchyNames.split(SEPARTOR);

		if (analysisHierarchyNames.length() == 0) {
			throw new QuartetRuntimeException("At least one analysis hierarchy name should be indicated.");
		}
		// Sized for the number of tokens; skipped empty tokens leave it with fewer entries.
		this.analysisHierarchyOrdinals = new TIntArrayList(analysisHierarchyNamesParsed.length);

		init(analysisHierarchyNamesParsed);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "Continuous handler of type '" + this.getClass().getSimpleName() + "' for the following analysis hierarchies: " + Arrays.toString(analysisHierarchyNamesParsed));
		}

	}

	/**
	 * Reverse name and ordinal mapping of the analaysis dimension for fast
	 * comparison.
	 * 
	 * @param analysisHierarchyNames the analysis dimension names
	 */
	public void init(String... analysisHierarchyNames) {
		// Appends to analysisHierarchyOrdinals, so each further call adds ordinals to those
		// already held.
		for (String analysisHierarchyName : analysisHierarchyNames) {

			if (analysisHierarchyName.length() == 0) {
				continue;
			}

			final IHierarchy hier = HierarchiesUtil.getHierarchy(pivot, null, analysisHierarchyName);
			if (hier == null) {
				// A name that matches no hierarchy fails construction instead of being ignored.
				throw new QuartetRuntimeException("Unable to find analysis hierarchy " + analysisHierarchyName + " int cube " + pivot.getId());
			} else {
				// Stored as hierarchy ordinal minus one, the index used for location coordinates.
				// For example, ordinal 3 is stored as 2, read as location.getLevelDepth(2), and
				// indexes hierarchies.get(3) after adding one back.
				analysisHierarchyOrdinals.add(hier.getOrdinal() - 1);
			}
		}
	}

	/**
	 * 
	 * Calculate the impact of a transaction for continuous queries that depends
	 * measures computed using specific analysis dimensions. the handler
	 * recomputes the aggregates as little as possible. Using the transaction
	 * information the handler filters the impacted location based on the fact
	 * that new analysis members have to be created or that existing analysis
	 * may have been removed.
	 * <p>
	 * The default implementation filter by checking if hierarchies used by a
	 * measure may have added member (with
	 * {@link IActivePivotTransactionInfo#getHierarchiesWithNewMember()}) or removed
	 * {@link IActivePivotTransactionInfo#getHierarchiesWithRemovedMember()}
	 * object along the analysis hierarchies.
	 * <p>
	 * During the impact calculation if an analysis hierarchy is increased then
	 * only this location is the impact.
	 * 
	 * If a leaf member is added to an existing analysis path an incremental
	 * computation is performed by calculating the delta of added or removed
	 * measures path for an existing hierarchy along the analysis dimension.
	 */
	@Override
	public IImpact computeImpact(final ILocation location, IActivePivotTransactionInfo event) {

		// Both checks run before the try, and each returns (touches an analysis hierarchy, touches
		// a plain non-analysis hierarchy). The right value is only read when the left one is
		// false.
		final IPair<Boolean, Boolean> res = checkHierachiesAffectedByNewMembers(event);
		final boolean handledAnalysisHierarchiesInvolvedNewMember = res.getLeft();
		final boolean isNewMemberOnNonAnalysisHierarchies = res.getRight();
		final boolean handledAnalysisHierarchiesInvolvedRemoveMember;
		final boolean isRemovedMemberOnNonAnalysisHierarchies;
		Set<ILocation> impact = null;
		final Set<ILocation> removedPointCandidates;
		ILocation cleansedLocation = null;
		Set<ILocation> toRemove;

		final IPair<Boolean, Boolean> res2 = checkHierachiesAffectedByRemovedMembers(event);
		handledAnalysisHierarchiesInvolvedRemoveMember = res2.getLeft();
		isRemovedMemberOnNonAnalysisHierarchies = res2.getRight();

		try {

			// A new member on an analysis hierarchy makes the whole queried location the impact,
			// and the expansion below is skipped.
			if (handledAnalysisHierarchiesInvolvedNewMember) {
				// the analysis location recompute measure values for the
				// analysis
				impact = new HashSet<>(Collections.singleton(location));
			} else {

				if (isNewMemberOnNonAnalysisHierarchies) {

					// compute the non analysis dimension path and remove
					// where clause
					cleansedLocation = LocationUtil.cleanseLocation(location, pivot.getAggregateProvider().getHierarchicalMapping(), true);

					// new location for non analysis location are created
					// so any new path will surely have impact
					Set<ILocation> toAdd = event.computeAddedObjectsImpact(Collections.singleton(cleansedLocation));

					// With no added objects, impact stays null here and becomes an empty set
					// further down.
					if (!toAdd.isEmpty()) {
						impact = new HashSet<>();
						// However we have to check if the added location are
						// for all ranges
						toAdd = expandAlongAnalysisLevels(cleansedLocation, toAdd, cleanseLocation(location));
						impact.addAll(toAdd);
					}

				}
			}

			// Reset so that toRemove is null whenever neither removal branch applies.
			toRemove = null;
			// A removed analysis member is resolved against the raw location, and each result is
			// then cleansed with the analysis ordinals.
			if (handledAnalysisHierarchiesInvolvedRemoveMember) {
				// the analysis location recompute measure values for the
				// analysis
				toRemove = event.computeRemovedObjectsImpact(Collections.singleton(location));

				Set<ILocation> cleansedRemove = null;
				if (toRemove != null && !toRemove.isEmpty()) {
					cleansedRemove = new HashSet<>(toRemove.size());
					for (ILocation toR : toRemove) {
						cleansedRemove.add(cleanseLocation(toR));
					}
					toRemove = cleansedRemove;
				}

			} else {

				if (isRemovedMemberOnNonAnalysisHierarchies) {

					// Reuses the location cleansed in the addition branch when it has already been
					// computed.
					if (cleansedLocation == null) {
						// compute the non analysis dimension path and remove
						// where clause
						cleansedLocation = LocationUtil.cleanseLocation(location, pivot.getAggregateProvider().getHierarchicalMapping(), true);
					}

					toRemove = event.computeRemovedObjectsImpact(Collections.singleton(cleansedLocation));
				}
			}

			// Impact is never null when it is handed to Impact, even when nothing was touched.
			if (impact == null) {
				impact = new HashSet<>();
			}

			// add removed candidates in addition of inherited touched point
			if (toRemove != null && !toRemove.isEmpty()) {
				// Removed locations are counted as impacted and are also passed on separately as
				// candidates, which may be null.
				impact.addAll(toRemove);
			}
		} catch (ActivePivotTransactionException e) {
			// Rethrown unchecked because computeImpact declares no checked exception.
			throw new QuartetRuntimeException(e);
		}

		removedPointCandidates = toRemove;
		return new Impact(location, impact, removedPointCandidates);
	}

	/**
	 * Creates the iterator used for expanding location along analysis dimension
	 * levels. The default implementation uses the levels from both of the
	 * locations.
	 * 
	 * @param rangeCleansedLocation cleansed location in shared with a range
	 *            (Example: Country/US Scenario/IntervalNullPosition)
	 * @param location maximum range to expand along the analysis hierarchies
	 *            (Example: Country/IntervalNullPosition
	 *            Scenario/IntervalNullPosition)
	 * 
	 * @return the location iterator
	 */
	protected LocationExpandingIterator createExpandingIterator(ILocation rangeCleansedLocation, ILocation location) {

		// For each analysis hierarchy, adds the levels from the range-cleansed depth up to the
		// location depth. For example, depths 1 and 3 add levels 1 and 2; an equal or greater
		// range-cleansed depth adds nothing.
		List<ILevelInfo> levelsToExpand = new LinkedList<>();
		for (int index = 0; index < analysisHierarchyOrdinals.size(); index++) {

			// Shifted back up by one to index the hierarchies list, while getLevelDepth takes the
			// stored value.
			int hierIndex = analysisHierarchyOrdinals.get(index) + 1;

			for (int l = rangeCleansedLocation.getLevelDepth(hierIndex - 1); l < location.getLevelDepth(hierIndex - 1); l++) {
				ILevel level = hierarchies.get(hierIndex).getLevels().get(l);
				levelsToExpand.add(level.getLevelInfo());
			}
		}

		IHierarchicalMapping mapping = pivot.getAggregateProvider().getHierarchicalMapping();
		return new LocationExpandingIterator(location, mapping, levelsToExpand, hierarchies);
	}

	/**
	 * The location iterator must be use along all analysis hierarchies vertical
	 * from the top levels to the leaf levels in this case the two corner points
	 * cleansed locations are (Example: Country/US Scenario/IntervalNullPosition
	 * AND Country/IntervalNullPosition Scenario/IntervalNullPosition))
	 * 
	 * @param rangeCleansedLocation cleansed location in shared with a range
	 *            (Example: Country/US Scenario/IntervalNullPosition)
	 * @param cleansedLocations the locations to expand with infinite range for
	 *            analysis hierarchies
	 * @param location the maximum range map between cleansed location point and
	 *            intervalNullPositions
	 * 
	 * @return the expended location
	 */
	protected Set<ILocation> expandAlongAnalysisLevels(ILocation rangeCleansedLocation, Set<ILocation> cleansedLocations, ILocation location) {

		final Set<ILocation> result = new HashSet<ILocation>();
		// One iterator serves all locations and is re-pointed through setUnderlying.
		LocationExpandingIterator it = createExpandingIterator(rangeCleansedLocation, location);
		for (ILocation cleansedLocation : cleansedLocations) {

			// A location is tested once per analysis hierarchy and may be expanded several times,
			// and the result set collapses the duplicates.
			for (int index = 0; index < analysisHierarchyOrdinals.size(); index++) {

				int ordinal = analysisHierarchyOrdinals.get(index);

				// The stored ordinal is already a location coordinate index, so no shift is
				// applied here.
				if (cleansedLocation.getLevelDepth(ordinal) < location.getLevelDepth(ordinal)) {
					it.setUnderlying(cleansedLocation);

					while (it.hasNext()) {
						// Kept in immutable form because the set holds the locations after
						// iteration has moved on.
						result.add(it.next().asImmutable());
					}
				} else {
					// A location already at least as deep as the maximum range on this hierarchy
					// is kept as it is.
					result.add(cleansedLocation);
				}
			}
		}
		return result;
	}

	protected ILocation cleanseLocation(final ILocation location) {
		// Unlike the three-argument call in computeImpact, this passes the analysis ordinals to
		// LocationUtil.cleanseLocation.
		return LocationUtil.cleanseLocation(location, pivot.getAggregateProvider().getHierarchicalMapping(), true, analysisHierarchyOrdinals.toArray());
	}

	/**
	 * Checks comparing the parameters which hierarchies of the current cube may
	 * have impacted and return pair of new or deleted member is relevant for
	 * the current handler.
	 * 
	 * @param hierachiesWithMemberNewOrRemoved array of the hierarchies ordinal
	 *            for which new members are presents. This mebers should be
	 *            created on location at an non infinity Range intervals for the
	 *            non analysis hierarchy level.
	 * 
	 * @return a pair true is the could have impacted aggregated (new member for
	 *         an existing analysis level) and true is non analysis hierarchies
	 *         also impacts (new measures combinations)
	 */
	protected IPair<Boolean, Boolean> checkHierarchies(int[] hierachiesWithMemberNewOrRemoved) {

		boolean handledAnalysisHierarchiesInvolved = false;
		TIntList nonAnalysisHierarchiesOrdinalWithNewMember = null;
		// A null array yields (false, false).
		if (hierachiesWithMemberNewOrRemoved != null) {
			nonAnalysisHierarchiesOrdinalWithNewMember = new TIntArrayList(hierachiesWithMemberNewOrRemoved);

			for (int ordinal : hierachiesWithMemberNewOrRemoved) {
				// Incoming values are raw hierarchy ordinals, so they are shifted down to match
				// the stored ones.
				if (analysisHierarchyOrdinals.contains(ordinal - 1)) {
					handledAnalysisHierarchiesInvolved = true;
					// Stopping at the first analysis match leaves later ordinals unfiltered, which
					// is why the right value is only meaningful when the left one is false.
					break;
				} else {
					// remove potential candidate the hierarchy has an analysis
					// dimension level
					final IHierarchy hierachy = hierarchies.get(ordinal);

					for (final ILevel level : hierachy.getLevels()) {

						// the hierarchy have a analysis dimension so it cannot
						// be an impacted hierarchy
						if (level.getLevelInfo().getClassificationType().isAnalysis()) {
							// TIntList.remove(int) removes the value, not the element at that
							// index.
							nonAnalysisHierarchiesOrdinalWithNewMember.remove(ordinal);
							break;

						}
					}
				}
			}
		}
		return new Pair<>(handledAnalysisHierarchiesInvolved, nonAnalysisHierarchiesOrdinalWithNewMember != null && !nonAnalysisHierarchiesOrdinalWithNewMember.isEmpty());
	}

	/**
	 * Checks comparing the hierarchies of the current cube which hierarchies
	 * may have impacted by the transaction return pair of new or deleted member
	 * relevance.
	 * 
	 * @param event the transaction
	 * @return a pair true is the could have impacted aggregated (new member for
	 *         an existing analysis level) and true is non analysis hierarchies
	 *         also impacts (new measures combinations)
	 */
	protected IPair<Boolean, Boolean> checkHierachiesAffectedByNewMembers(IActivePivotTransactionInfo event) {
		return checkHierarchies(event.getHierarchiesWithNewMember());
	}

	/**
	 * Checks comparing the hierarchies of the current cube which hierarchies
	 * may have impacted by the transaction return pair of new or deleted member
	 * relevance.
	 * 
	 * @param event the transaction
	 * @return a pair true is the could have impacted aggregated (new member for
	 *         an existing analysis level) and true is non analysis hierarchies
	 *         also impacts (new measures combinations)
	 */
	protected IPair<Boolean, Boolean> checkHierachiesAffectedByRemovedMembers(IActivePivotTransactionInfo event) {
		return checkHierarchies(event.getHierarchiesWithRemovedMember());
	}

	@Override
	public String getStreamKey() {
		return "TRANSACTION";
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	protected IAggregatesContinuousHandlerInfo createInfo() {
		// The names string is carried along so that handlers on different analysis hierarchies
		// compare unequal.
		return new MultiAnalysisHierarchyMeasureHandlerInfo(getType(), getStreamKey(), analysisHierarchyNames);
	}

	/**
	 * Information regarding an {@link MultiAnalysisHierarchyMeasureHandler}
	 * instance
	 */
	protected static class MultiAnalysisHierarchyMeasureHandlerInfo extends AAsyncAggregatesContinuousHandler.AggregatesContinuousHandlerInfo {

		/** the analysis hierarchy names */
		protected final String analysisHierarchyNames;

		/**
		 * Constructor
		 *
		 * @param pluginKey
		 * @param streamKey
		 * @param analysisHierarchyNames string representation of the analysis
		 *            hierarchy names to use for the cleansing
		 */
		public MultiAnalysisHierarchyMeasureHandlerInfo(String pluginKey, String streamKey, String analysisHierarchyNames) {
			super(pluginKey, streamKey);
			this.analysisHierarchyNames = analysisHierarchyNames;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((analysisHierarchyNames == null) ? 0 : analysisHierarchyNames.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			// Exact class match, so an instance of a subclass never equals this one.
			if (getClass() != obj.getClass())
				return false;
			MultiAnalysisHierarchyMeasureHandlerInfo other = (MultiAnalysisHierarchyMeasureHandlerInfo) obj;
			if (analysisHierarchyNames == null) {
				if (other.analysisHierarchyNames != null)
					return false;
			} else if (!analysisHierarchyNames.equals(other.analysisHierarchyNames))
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append(" [pluginKey=");
			builder.append(pluginKey);
			builder.append(", streamKey=");
			builder.append(streamKey);
			builder.append(", analysisHierarchyNames=");
			builder.append(analysisHierarchyNames);
			builder.append("]");
			return builder.toString();
		}

	}

}
