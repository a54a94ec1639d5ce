package com.syvirel.biz.pivot.query.monitoring.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.syvirel.fwk.monitoring.IStatistics;

import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.procedure.TIntLongProcedure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * A {@link ContextNodeStatistics} embeds a set of {@link EventStatistics} about a C/TEx context node.
 * 
 * It extends the {@link StreamNodeStatistics} with specific timings and counters such as:
 * <ul>
 * <li>Impact compute duration</li>
 * <li>Plan retrieval duration</li>
 * </ul>
 */
public class ContextNodeStatistics extends StreamNodeStatistics implements IStatistics {

	/*
	 * Standalone statistics names.<p>
	 * The types must match.
	 */
	public static final String NB_OF_PLANNED_RETRIEVALS  = "Plan retrievals - Count of latest event";
	/**
	 * getType and getValue compare names with equalsIgnoreCase, so two names differing only by
	 * case would resolve to the same statistic. The type each name gets in getType must match the
	 * boxed type getValue returns for it.
	 */
	public static final String LATEST_PLAN_RETRIEVALS_DURATION = "Plan retrievals - latest (ms)";
	public static final String AVG_PLAN_RETRIEVALS_DURATION = "Plan retrievals - avg (ms)";
	public static final String MAX_PLAN_RETRIEVALS_DURATION = "Plan retrievals - max (ms)";
	public static final String NB_OF_IMPACT_COMPUTATIONS = "Nb of impact computations - latest event";
	public static final String NB_OF_ENTRIES_PROCESSED = "Nb of impacted entries - latest event";


	/** Current nb of retrieval plans for a given plan retrieval. */
	protected final AtomicInteger nbOfPlannedRetrievals = new AtomicInteger();

	/** Current nb of impact computations. */
	protected final AtomicInteger nbOfImpactComputations = new AtomicInteger();

	/** Current nb of entries processed for impact computation */
	protected final AtomicInteger nbOfEntriesProcessed = new AtomicInteger();

	/** Per event, the accumulated compute impacts duration of each entry. */
	protected final Map<Object, TIntLongHashMap> eventEntriesComputeImpactsDuration = new ConcurrentHashMap<>();
	/**
	 * Holds the latest, average and maximum plan retrieval durations behind the three
	 * *_PLAN_RETRIEVALS_DURATION statistics. It is enabled, disabled and reset together with the
	 * standalone statistics.
	 */
	protected final EventStatistics planRetrievalTimingStatistics;


	/**
	 * Constructor.
	 *
	 */
	public ContextNodeStatistics() {
		this("Context Node Statistics");
	}

	/**
	 * Constructor.
	 *
	 * @param name Name of the statistics.
	 */
	public ContextNodeStatistics(String name) {
		// Each name registered below must also be handled in getType and getValue; any other name
		// falls through to the parent.
		super(name);
		planRetrievalTimingStatistics = new EventStatistics("Retrieval planning timing statistics");

		// Register standalone statistics
		registerStandaloneStatistic(NB_OF_PLANNED_RETRIEVALS);
		registerStandaloneStatistic(NB_OF_IMPACT_COMPUTATIONS);
		registerStandaloneStatistic(NB_OF_ENTRIES_PROCESSED);
		registerStandaloneStatistic(LATEST_PLAN_RETRIEVALS_DURATION);
		registerStandaloneStatistic(AVG_PLAN_RETRIEVALS_DURATION);
		registerStandaloneStatistic(MAX_PLAN_RETRIEVALS_DURATION);
	}

	@Override
	protected void enableStandaloneStatistics() {
		planRetrievalTimingStatistics.enableAll();
		super.enableStandaloneStatistics();
	}

	@Override
	protected void disableStandaloneStatistics() {
		planRetrievalTimingStatistics.disableAll();
		super.disableStandaloneStatistics();
	}

	@Override
	protected void reset() {
		// Clears the per-event entry durations as well, so events recorded but not yet distributed
		// report 0 afterwards.
		nbOfPlannedRetrievals.set(0);
		nbOfImpactComputations.set(0);
		nbOfEntriesProcessed.set(0);
		eventEntriesComputeImpactsDuration.clear();
		planRetrievalTimingStatistics.reset();
		super.reset();
	}

	@Override
	protected Class<?> getType(String statisticName) {

		// Integer type case
		if (statisticName.equalsIgnoreCase(NB_OF_PLANNED_RETRIEVALS)) {
			return Integer.class;
		}
		else if (statisticName.equalsIgnoreCase(NB_OF_IMPACT_COMPUTATIONS)) {
			return Integer.class;
		}
		else if (statisticName.equalsIgnoreCase(NB_OF_ENTRIES_PROCESSED)) {
			return Integer.class;
		}
		// Long type case
		else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
			return Long.class;
		}
		else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
			return Long.class;
		}
		else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
			return Long.class;
		}

		// Parent case
		return super.getType(statisticName);
	}

	@Override
	protected Object getValue(String statisticName) throws Exception {

		// Integer value case
		if (statisticName.equalsIgnoreCase(NB_OF_PLANNED_RETRIEVALS)) {
			return getNbOfPlannedRetrievals();
		}
		else if (statisticName.equalsIgnoreCase(NB_OF_IMPACT_COMPUTATIONS)) {
			return getNbOfImpactComputations();
		}
		else if (statisticName.equalsIgnoreCase(NB_OF_ENTRIES_PROCESSED)) {
			return getNbOfEntriesProcessed();
		}

		// Long value case
		else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
			return getLatestPlanRetrievalsDuration();
		}
		else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
			return getAvgPlanRetrievalsDuration();
		}
		else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
			return getMaxPlanRetrievalsDuration();
		}

		// Parent case
		return super.getValue(statisticName);
	}

	public void setNbOfPlannedRetrievals(int nbOfPlannedRetrievals) {
		this.nbOfPlannedRetrievals.set(nbOfPlannedRetrievals);
	}

	public void setNbOfImpactComputations(int nbOfImpactComputations) {
		this.nbOfImpactComputations.set(nbOfImpactComputations);
	}

	public void setNbOfEntriesProcessed(int nbOfEntriesProcessed) {
		this.nbOfEntriesProcessed.set(nbOfEntriesProcessed);
	}

	public int getNbOfPlannedRetrievals() {
		return nbOfPlannedRetrievals.get();
	}

	public int getNbOfImpactComputations() {
		return nbOfImpactComputations.get();
	}

	public int getNbOfEntriesProcessed() {
		return nbOfEntriesProcessed.get();
	}

	public long getLatestPlanRetrievalsDuration() {
		return planRetrievalTimingStatistics.getLatestDuration();
	}

	public long getAvgPlanRetrievalsDuration() {
		return planRetrievalTimingStatistics.getAvgDuration();
	}

	public long getMaxPlanRetrievalsDuration() {
		return planRetrievalTimingStatistics.getMaxDuration();
	}

	/**
	 * Per-event entry durations stay in the map until this method or reset removes them.
	 */
	public void clearEntryStats(Object event) {
		eventEntriesComputeImpactsDuration.remove(event);
	}

	//<editor-fold defaultstate="collapsed" desc="Record methods">

	/**
	 * Record the duration of the plan retrieval of an event.
	 *
	 * @param duration The duration of a plan retrieval for an event.
	 */
	public void recordPlanRetrievalDuration(long duration) {
		planRetrievalTimingStatistics.recordDuration(duration);
	}

	/**
	 * For every entry, record the computeImpacts duration for the given event.
	 * The entry statistics of the handler are then cleared.
	 * 
	 * @param event The event that triggered the computation
	 * @param handlerStatistics The {@link HandlerNodeStatistics} from the contextNode
	 */
	public void recordComputeImpactsStats(Object event, HandlerNodeStatistics handlerStatistics) {
		final TIntLongHashMap entryComputeImpacts = handlerStatistics.onComputeImpactsFinished(event);

		// Get, then putIfAbsent: if another thread stored a map for this event first, putIfAbsent
		// returns that map. Both callers then add into the same map instead of one overwriting the
		// other.
		TIntLongHashMap mappedValue = eventEntriesComputeImpactsDuration.get(event);
		if(mappedValue == null) {
			TIntLongHashMap newValue = new TIntLongHashMap();
			mappedValue = eventEntriesComputeImpactsDuration.putIfAbsent(event, newValue);
			if(mappedValue == null) {
				mappedValue = newValue;
			}
		}
		final TIntLongHashMap entriesComputeImpactsDuration = mappedValue;
		synchronized (entriesComputeImpactsDuration) {
			entryComputeImpacts.forEachEntry(new TIntLongProcedure() {
				
				@Override
				public boolean execute(int entryIndex, long duration) {
					// Adds to an existing entry or inserts it; entry 7 recorded with 3 and then 5
					// holds 8.
					entriesComputeImpactsDuration.adjustOrPutValue(entryIndex, duration, duration);
					return true;
				}
			});
		}
		
		// The handler's entry stats are cleared only after they are copied, so durations recorded
		// on the handler are added here once.
		handlerStatistics.clearEntryStats(event);
	}

	/**
	 * Record compute impact duration onto continuous query.
	 *
	 * @param event The event that triggered the computation
	 * @param cQueryEntries The bitmap of entries impacted by the cQuery
	 * @param continuousQueryMonitor ContinuousQueryMonitor
	 */
	 public void distributeComputeImpactsStatisticsOnContinuousQuery(Object event, IBitmap cQueryEntries, ContinuousQueryNodeMonitor continuousQueryMonitor) {
		// A LongAdder is used because the anonymous procedure below cannot assign to a local long.
		// The sum stays 0 when nothing was recorded for the event.
		final LongAdder computeImpactsDuration = new LongAdder();
		
		final TIntLongHashMap entriesComputeImpactsDuration = eventEntriesComputeImpactsDuration.get(event);
		if(entriesComputeImpactsDuration != null) {
			synchronized (entriesComputeImpactsDuration) {
				cQueryEntries.forEachBit(new IMatchProcedure() {
					
					@Override
					public boolean match(long row) {
						// Entries with no recorded duration read as Trove's no-entry value, which
						// defaults to 0, so they add nothing.
						computeImpactsDuration.add(entriesComputeImpactsDuration.get((int) row));
						return true;
					}
				});
			}
		}

		// With no monitor, the sum is computed but not recorded anywhere.
		if (null != continuousQueryMonitor) {
			continuousQueryMonitor.recordComputeImpactsDuration(event, computeImpactsDuration.longValue());
		}
	}

	//</editor-fold>
}
