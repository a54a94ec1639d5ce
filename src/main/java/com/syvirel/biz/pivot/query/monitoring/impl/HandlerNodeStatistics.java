package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;

import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.procedure.TLongProcedure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * 
 * Monitoring statistics for one {@link IGetAggregatesContinuousHandlerNode}. Statistics registered are as
 * follows {@link #LAST_NUMBER_OF_IMPACT_COMPUTATIONS}. Those statistics can be updated concurrently.
 * 
 * 
 */
@SuppressWarnings("PMD")
public class HandlerNodeStatistics extends AContinuousHandlerStatistics implements IStatistics {
    /**
     * Statistic name.
     */
    public static final String LAST_NUMBER_OF_IMPACT_COMPUTATIONS = "Nb of impact computations";

    /**
     * Handles the monitoring statistics relative to plan retrievals timing (the prefetch query).
     */
    protected final EventStatistics planRetrievalsStatistics = new EventStatistics("Query prefetch timing");

    /**
     * Handles the monitoring statistics relative to impact computations timing.
     */
    protected final EventStatistics computeImpactsStatistics = new EventStatistics("Impacts computation timing");

    /**
     * Handles the timing statistics for the total duration of a handler node for each event.
     */
    protected final EventStatistics totalTimingStatistics = new EventStatistics("Total event processing timing");

    /**
     * Handles the timing statistics for each entry when computing its {@link GetAggregatesDelta deltas}. Is a
     * concurrent map that links each entry index (also the index of the corresponding
     * {@link GetAggregatesContinuousHandlerEntry entry node}) to another map that links each event to the timing.
     * The goal is to be sure that each entry's timing even with event computed concurrently is accurate.
     */
    protected final Map<Integer, Map<Object, Long>> entryComputeImpactsTime = new ConcurrentHashMap<>();

    /**
     * Create an {@link IGetAggregatesContinuousHandlerNode} statistics with a default name.
     */
    public HandlerNodeStatistics() {
        this("Handler node statistics");
    }

    /**
     * Create an {@link IGetAggregatesContinuousHandlerNode} statistics.
     * 
     * @param name the name of this statistic
     */
    public HandlerNodeStatistics(String name) {
        super(name);

        // Registering the name makes it one of this component's statistics; getType and getValue
        // below serve it, and every other name goes to the parent class.
        registerStandaloneStatistic(LAST_NUMBER_OF_IMPACT_COMPUTATIONS);
    }

    @Override
    protected Class<?> getType(String statisticName) {
        // Statistic names match case-insensitively, so "nb of impact computations" also resolves
        // here.
        if (statisticName.equalsIgnoreCase(LAST_NUMBER_OF_IMPACT_COMPUTATIONS)) {
            return Long.class;
        } else {
            return super.getType(statisticName);
        }
    }

    @Override
    protected Object getValue(String statisticName) throws Exception {
        if (statisticName.equalsIgnoreCase(LAST_NUMBER_OF_IMPACT_COMPUTATIONS)) {
            return getLastNumberOfComputeImpacts();
        } else {
            return super.getValue(statisticName);
        }
    }

    /**
     * The reset after enabling drops timings and per-entry durations gathered before, so averages
     * and maxima start from the moment collection is switched on.
     */
    protected void enableStandaloneStatistics() {
        computeImpactsStatistics.enableAll();
        planRetrievalsStatistics.enableAll();
        totalTimingStatistics.enableAll();

        reset();
    }

    /**
     * Disabling also resets, so stale values are not reported while collection is off.
     */
    protected void disableStandaloneStatistics() {
        computeImpactsStatistics.disableAll();
        planRetrievalsStatistics.disableAll();
        totalTimingStatistics.disableAll();

        reset();
    }

    protected void reset() {
        computeImpactsStatistics.reset();
        planRetrievalsStatistics.reset();
        totalTimingStatistics.reset();

        // Only the per-entry durations are cleared; the nested maps are dropped with the outer
        // map, and the entry count reported below goes back to zero.
        entryComputeImpactsTime.clear();
    }

    /**
     * Record the time of the execution of the plan retrievals method (recording a new duration).
     * 
     * @param duration duration in nanoseconds
     */
    public void endPlanRetrievalsTimingWithDuration(long duration) {
        planRetrievalsStatistics.recordDuration(duration);
        // The total for an event is the latest impact computation plus the latest plan retrieval,
        // so onComputeImpactsFinished must already have run for the same event. Otherwise the
        // previous event's impact time is added. For example, 3,000,000 ns of impacts and
        // 2,000,000 ns of retrieval record a 5,000,000 ns total.
        totalTimingStatistics.recordDuration(computeImpactsStatistics.getLatestDurationInNs()
                + planRetrievalsStatistics.getLatestDurationInNs());
    }

    /**
     * Method to call in {@link GetAggregatesDelta#execute()}, to fetch the timing of an entry when computing its
     * impacts.
     * 
     * @param event the event for which the execution is made
     * @param entryIndex the index of the entry
     * @param duration duration in nanoseconds
     */
    public void recordEntryImpactsComputation(Object event, int entryIndex, long duration) {
        Map<Object, Long> eventDurationMap = entryComputeImpactsTime.get(entryIndex);
        if (eventDurationMap == null) {
            // Two threads can both find no map for an entry. putIfAbsent keeps only the first map,
            // and the second lookup below reads that map rather than the one this thread created,
            // so no duration is lost.
            entryComputeImpactsTime.putIfAbsent(entryIndex, new ConcurrentHashMap<>());
        }

        // Only the first duration recorded for an event on an entry is kept; later ones for the
        // same event and entry are ignored until clearEntryStats removes it.
        entryComputeImpactsTime.get(entryIndex).putIfAbsent(event, duration);
    }

    /**
     * Method to call when an execution of {@link IContinuousHandlerEntry#computeImpacts()} is finished. All the
     * timing stored will then be added to the {@link #computeImpactsStatistics} and the timing saved by the method
     * {@link #recordEntryImpactsComputation(Object, int, long)} will be returned.
     * 
     * @param event the event for which the execution ended
     * @return the timing of each execution for each entry node of the handler stored in a {@link TIntLongHashMap
     *         trove map}, linking the entry index and the timing
     */
    public TIntLongHashMap onComputeImpactsFinished(Object event) {
        // Sized to the number of entries because each entry contributes at most one duration per
        // event.
        TIntLongHashMap entryComputeImpacts = new TIntLongHashMap(entryComputeImpactsTime.size());

        for (Map.Entry<Integer, Map<Object, Long>> entry : entryComputeImpactsTime.entrySet()) {
            for (Map.Entry<Object, Long> entry1 : entry.getValue().entrySet()) {
                // The event must not be null or this call throws; it is matched with equals, not
                // identity.
                if (event.equals(entry1.getKey())) {
                    entryComputeImpacts.putIfAbsent(entry.getKey(), entry1.getValue());
                    break;
                }
            }
        }

        // An effectively final holder is needed for the anonymous procedure to add to. Durations
        // of all entries are summed into one recorded duration: entries 0 and 1 at 4 ms and 6 ms
        // give a 10 ms impact computation. Entries with nothing recorded for the event add
        // nothing.
        LongAdder totalComputeImpactsDuration = new LongAdder();
        entryComputeImpacts.forEachValue(new TLongProcedure() {
            @Override
            public boolean execute(long duration) {
                totalComputeImpactsDuration.add(duration);
                return true;
            }
        });

        // Nothing is removed here; the per-event durations stay until clearEntryStats or reset.
        computeImpactsStatistics.recordDuration(totalComputeImpactsDuration.longValue());

        return entryComputeImpacts;
    }

    /**
     * Method to call in each entry after it finishes the execution of {@link IContinuousHandlerEntry#computeImpacts()}
     * to clear the entry statistics for the given event.
     * 
     * @param event the event for which the execution ended
     */
    public void clearEntryStats(Object event) {
        for (Map.Entry<Integer, Map<Object, Long>> entry : entryComputeImpactsTime.entrySet()) {
            // Only the event's key is removed. Inner maps left empty stay in place, so the count
            // below still includes their entries.
            entry.getValue().remove(event);
        }
    }

    ////////////////////////////////
    // Impact computation methods //
    ////////////////////////////////

    /**
     * Return the number of {@link GetAggregatesDelta delta} computations (equivalent to the number of entry).
     * 
     * @return the number of entries for which an impact computation timing was recorded.
     */
    public int getLastNumberOfComputeImpacts() {
        // This counts entry indexes seen since the last reset, not the entries that handled the
        // latest event.
        return entryComputeImpactsTime.size();
    }

    @Override
    public long getLatestComputeImpactsDuration() {
        return computeImpactsStatistics.getLatestDuration();
    }

    @Override
    public long getAvgComputeImpactsDuration() {
        return computeImpactsStatistics.getAvgDuration();
    }

    @Override
    public long getMaxComputeImpactsDuration() {
        return computeImpactsStatistics.getMaxDuration();
    }

    ///////////////////////////////////
    // Plan retrievals methods (call prefetch query) //
    ///////////////////////////////////

    @Override
    public long getLatestPlanRetrievalsDuration() {
        return planRetrievalsStatistics.getLatestDuration();
    }

    @Override
    public long getAvgPlanRetrievalsDuration() {
        return planRetrievalsStatistics.getAvgDuration();
    }

    @Override
    public long getMaxPlanRetrievalsDuration() {
        return planRetrievalsStatistics.getMaxDuration();
    }

    ////////////////////////////////////////
    // Total duration methods //
    ////////////////////////////////////////

    @Override
    public long getLatestTotalDuration() {
        return totalTimingStatistics.getLatestDuration();
    }

    @Override
    public long getAvgTotalDuration() {
        return totalTimingStatistics.getAvgDuration();
    }

    @Override
    public long getMaxTotalDuration() {
        return totalTimingStatistics.getMaxDuration();
    }

}
