package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class gathering statistics for ContextGroupMonitor.
 *
 */
public class ContextGroupStatistics extends AbstractStatistics implements IStatistics {

    /** Name of statistic gathering all events that have been processed */
    public static final String EVENTS_COUNT = "Events - Count since statistics enabled";
    /** Name of statistic representing the duration of the latest event*/
    public static final String LATEST_EVENT = "Events - latest (ms)";
    /** Name of statistic representing the stream use with latest event*/
    public static final String LATEST_EVENT_STREAM = "Events - latest (with stream)";
    /** Name of statistic representing the duration of the max event*/
    public static final String MAX_EVENT = "Events - max (ms)";
    /** Name of statistic representing the stream use with max event*/
    public static final String MAX_EVENT_STREAM = "Events - max (stream)";
    /** Name of statistic representing the duration of the max avg event*/
    public static final String MAX_AVG_EVENT = "Events - max avg (ms)";
    /** Name of statistic representing the stream use with max avg event*/
    public static final String MAX_AVG_EVENT_STREAM = "Events - max avg (with stream)";
    /** Name of statistic gathering all event registrations that happened */
    public static final String REGISTRATIONS_COUNT = "Registrations - Count since statistics enabled";
    /** Name of statistic representing the total duration of all registrations */
    public static final String TOTAL_REGISTRATION = "Registrations - Total duration (ms)";
    /** Name of statistic gathering all unregistrations that happened */
    public static final String UNREGISTRATIONS_COUNT = "Unregistrations - Count since statistics enabled";
    /** Name of statistic representing the total duration of all unregistrations */
    public static final String TOTAL_UNREGISTRATION = "Unregistrations - Total duration (ms)";

    /** Event statistics collection keyed by stream id */
    protected final Map<String, ContextNodeStatistics> contextNodeStatisticsByStream = new ConcurrentHashMap<String, ContextNodeStatistics>();
    /** Nested statistics total registration */
    protected final EventStatistics totalRegistrationStream = new EventStatistics("Total registration timing");
    /** Nested statistics total unregistration */
    protected final EventStatistics totalUnregistrationStream = new EventStatistics("Total unregistration timing");
    /** The duration of the latest event processed amongst the different streams and associated stream id */
    protected final AtomicReference<TimingWithIdentifier> latestEventDurationStream     = new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
    /** The duration of the max event processed amongst the different streams and associated stream id */
    protected final AtomicReference<TimingWithIdentifier> maxEventDurationStream        = new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
    /** The duration of the max avg event processed amongst the different streams and associated stream id*/
    protected final AtomicReference<TimingWithIdentifier> maxAvgEventDurationStream     = new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);


    /**
     * Base constructor.
     */
    public ContextGroupStatistics(){
        // Uses a fixed default name.
        this("Context group statistics");
    }

    /**
     * Parameterized constructor.
     *
     * @param name The name of the set of statistics, must not be null.
     */
    public ContextGroupStatistics(String name) {
        super(name);
        // Every name registered here must also be handled by getType and getValue, or it falls
        // through to the superclass.
        this.registerStandaloneStatistic(EVENTS_COUNT);
        this.registerStandaloneStatistic(LATEST_EVENT_STREAM);
        this.registerStandaloneStatistic(LATEST_EVENT);
        this.registerStandaloneStatistic(MAX_EVENT_STREAM);
        this.registerStandaloneStatistic(MAX_EVENT);
        this.registerStandaloneStatistic(MAX_AVG_EVENT_STREAM);
        this.registerStandaloneStatistic(MAX_AVG_EVENT);
        this.registerStandaloneStatistic(REGISTRATIONS_COUNT);
        this.registerStandaloneStatistic(TOTAL_REGISTRATION);
        this.registerStandaloneStatistic(UNREGISTRATIONS_COUNT);
        this.registerStandaloneStatistic(TOTAL_UNREGISTRATION);
    }

    /**
     * Nested statistics are enabled manually here.
     */
    protected void enableStandaloneStatistics() {
        // Resetting after enabling makes the "since statistics enabled" counts start from zero.
        this.totalRegistrationStream.enableAll();
        this.totalUnregistrationStream.enableAll();
        this.reset();
    }

    /**
     * Nested statistics are disabled manually here.
     */
    protected void disableStandaloneStatistics() {
        // Disabling also resets, so re-enabling later never shows values from an earlier period.
        this.totalRegistrationStream.disableAll();
        this.totalUnregistrationStream.disableAll();
        this.reset();
    }

    /**
     * Resets all statistics to initial values.
     */
    protected void reset() {
        // Note: we don't reset the contextNodeStatisticsStream, as these maps live their lifecycle with the context group
        // present despite statistics enabled / disabled
        this.totalRegistrationStream.reset();
        this.totalUnregistrationStream.reset();
        // The cross-stream timings go back to the shared default rather than to null, so getters
        // and getValue never see null.
        this.latestEventDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
        this.maxEventDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
        this.maxAvgEventDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<?> getType(String statisticName) {
        // Names are matched ignoring case; the three "stream" statistics are reported as an {id,
        // timing} pair.
        if (statisticName.equalsIgnoreCase(LATEST_EVENT_STREAM)) {
            return Object[].class;
        } else if (statisticName.equalsIgnoreCase(MAX_EVENT_STREAM)) {
            return Object[].class;
        } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT_STREAM)) {
            return Object[].class;
        } else if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
            return Long.class;
        } else if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
            return Long.class;
        } else if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
            return Long.class;
        } else if (statisticName.equalsIgnoreCase(LATEST_EVENT)) {
            return Long.class;
        } else if (statisticName.equalsIgnoreCase(MAX_EVENT)) {
            return Long.class;
        } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT)) {
            return Long.class;
        } else if (statisticName.equalsIgnoreCase(TOTAL_REGISTRATION)) {
            return Long.class;
        } else if (statisticName.equalsIgnoreCase(TOTAL_UNREGISTRATION)) {
            return Long.class;
        } else {
            // Unknown names are delegated to the superclass.
            return super.getType(statisticName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getValue(String statisticName) throws Exception {

        if (statisticName.equalsIgnoreCase(LATEST_EVENT_STREAM)) {
            TimingWithIdentifier value = this.latestEventDurationStream.get();
            // Reads the reference once so id and timing come from the same snapshot.
            return new Object[]{ value.id, value.timing};
        } else if (statisticName.equalsIgnoreCase(MAX_EVENT_STREAM)) {
            TimingWithIdentifier value = this.maxEventDurationStream.get();
            return new Object[]{ value.id, value.timing};
        } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT_STREAM)) {
            TimingWithIdentifier value = this.maxAvgEventDurationStream.get();
            return new Object[]{ value.id, value.timing};
        } else if (statisticName.equalsIgnoreCase(LATEST_EVENT)) {
            return latestEventDurationStream.get().timing;
        } else if (statisticName.equalsIgnoreCase(MAX_EVENT)) {
            return maxEventDurationStream.get().timing;
        } else if (statisticName.equalsIgnoreCase(MAX_AVG_EVENT)) {
            return maxAvgEventDurationStream.get().timing;
        } else if (statisticName.equalsIgnoreCase(TOTAL_REGISTRATION)) {
            // Totals come from the nested event statistics, which are reset on enable and disable.
            return getTotalRegistrationDuration();
        } else if (statisticName.equalsIgnoreCase(TOTAL_UNREGISTRATION)) {
            return getTotalUnregistrationDuration();
        } else if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
            return getEventCount();
        } else if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
            return getRegistrationCount();
        } else if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
            return getUnregistrationCount();
        } else {
            return super.getValue(statisticName);
        }
    }


    /**
     * Notify the context group statistics that a registration finished
     * @param streamKey stream id
     */
    public void onRegistrationFinished(String streamKey){
        // Expects the stream's context node to be registered already; unlike onEventFinished there
        // is no null guard.
        ContextNodeStatistics contextNodeStat = this.contextNodeStatisticsByStream.get(streamKey);

        // Note : we use unregistrationStats during stream registration !!
        this.totalRegistrationStream.recordDuration(contextNodeStat.getLatestUnregistrationDurationInNs());
    }

    /**
     * Notify the context group statistics that an unregistration finished
     * @param streamKey stream id
     */
    public void onUnregistrationFinished(String streamKey){
        // Expects the stream's context node to be registered already.
        ContextNodeStatistics contextNodeStat = this.contextNodeStatisticsByStream.get(streamKey);

        // Note : we use registrationStats during stream unregistration !!
        this.totalUnregistrationStream.recordDuration(contextNodeStat.getLatestRegistrationDurationInNs());
    }

    /**
     * Notify the context group statistics that an event finished
     * @param streamKey stream id
     */
    public void onEventFinished(String streamKey){
        ContextNodeStatistics contextNodeStat = this.contextNodeStatisticsByStream.get(streamKey);

        if (contextNodeStat == null) {
            // the context node of this stream is no longer linked: the event is not recorded
            return;
        }

        // Feeds this stream's latest and average event durations into the cross-stream latest, max
        // and max avg references.
        ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
            new TimingWithIdentifier(streamKey, contextNodeStat.getLatestEventDuration()),
            new TimingWithIdentifier(streamKey, contextNodeStat.getAvgEventDuration()),
            this.latestEventDurationStream,
            this.maxEventDurationStream,
            this.maxAvgEventDurationStream
        );
    }

    /**
     * Notification that a context node statistics needs to be linked to the context statistics
     * @param streamKey the key associated to the statistics
     * @param contextNode the related context node holding the specific statistics
     */
    public void registerContextNode(String streamKey, ContextNode<?> contextNode){
        // putIfAbsent keeps the first node's statistics if the same stream is registered again
        // without being unregistered.
        this.contextNodeStatisticsByStream.putIfAbsent(streamKey, contextNode.getStatistics());
    }

    /**
     * Notification that a context node statistics needs to be unlinked from the context statistics
     * @param streamKey the key associated to the statistics
     */
    public void unregisterContextNode(String streamKey){
        // Unlinking a stream also drops its events from getEventCount and from getStreams.
        this.contextNodeStatisticsByStream.remove(streamKey);
    }

    /**
     * @return the supported streams for this context group
     */
    public Set<String> getStreams() {
        // This is the live key view of the concurrent map and changes as nodes are linked and
        // unlinked.
        return this.contextNodeStatisticsByStream.keySet();
    }

    /**
     * @return the number of events for this context group
     */
    public long getEventCount() {
        // Sums only the currently linked streams and is not cleared by reset, e.g. streams with 4
        // and 6 events give 10 until one is unlinked.
        long count=0;
        for (ContextNodeStatistics contextNodeStat : this.contextNodeStatisticsByStream.values()) {
            count += contextNodeStat.getEventCount();
        }
        return count;
    }

    /**
     * Note : this is not the number of streams registered, just the number of times registrations have been performed
     * @return the number of registrations that have been done since statistics enabled.
     */
    public long getRegistrationCount() {
        // Counts durations recorded since the last reset.
        return this.totalRegistrationStream.getDurationCount();
    }

    /**
     *
     * @return the total duration all registrations took since statistics have been enabled
     */
    public long getTotalRegistrationDuration() {
        return this.totalRegistrationStream.getTotalDuration();
    }

    /**
     * Note that this is not the number of streams unregistered, it's just the number of times unregistrations have
     * been performed.
     * @return the number of unregistrations that have been done since statistics enabled.
     */
    public long getUnregistrationCount() {
        return this.totalUnregistrationStream.getDurationCount();
    }

    /**
     *
     * @return the total duration all unregistrations took since statistics have been enabled
     */
    public long getTotalUnregistrationDuration() {
        return this.totalUnregistrationStream.getTotalDuration();
    }

    /**
     * @return the event id and latest event duration time among all streams
     */
    public TimingWithIdentifier getLatestEventDuration() {
        // Returns the shared default value until an event is recorded after the last reset.
        return this.latestEventDurationStream.get();
    }

    /**
     * @return the event id and max event duration time among all streams
     */
    public TimingWithIdentifier getMaxEventDuration() {
        return this.maxEventDurationStream.get();
    }

    /**
     * @return the event id and max avg event duration time among all streams
     */
    public TimingWithIdentifier getMaxAvgEventDuration() {
        return this.maxAvgEventDurationStream.get();
    }
}
