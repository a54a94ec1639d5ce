/*
 * Collects per-stream timing statistics for a continuous multi query whose events are processed in
 * steps. Durations for impacts computation, evaluation and publication are added per event into
 * LongAdders held in concurrent maps. When processing finishes, onEventProcessingFinished moves
 * the first two into per-stream monitors and parks their sum. onUpdatePublicationFinished then
 * records publication and the full total, and marks the stream as latest. The getters read the
 * monitors' LATEST, MAX and AVG indicators, which hold nanoseconds, and convert them to
 * milliseconds, while registration counts per stream decide when a stream is dropped from every
 * monitor.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.MultiSourcesQuantityMonitor;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

/**
 * Continuous query statistics specific to multi query monitoring, with timings
 * recorded per stream.
 */
public class MultiGetAggregatesNotificationContinuousQueryStatistics extends ACrossedStreamContinuousQueryStatistics implements IStatistics {

	/** Impacts computation duration (nanoseconds) stored per event until the event processing is finished */
	protected final Map<Object, LongAdder> eventComputeImpactsTiming = new ConcurrentHashMap<>();

	/** Evaluation duration (nanoseconds) stored per event until the event processing is finished */
	protected final Map<Object, LongAdder> eventQueryEvaluationTiming = new ConcurrentHashMap<>();

	/** Update(s) publication duration (nanoseconds) stored per event until the update publication is finished */
	protected final Map<Object, LongAdder> eventQueryPublicationTiming = new ConcurrentHashMap<>();

	/** Total duration (nanoseconds) stored per event until the update publication is finished */
	protected final Map<Object, LongAdder> eventQueryTotalTiming = new ConcurrentHashMap<>();

	/** Stream key of the latest event whose update publication was recorded */
	protected final AtomicReference<String> latestProcessedEventStream = new AtomicReference<>(null);

	/** Number of registrations per stream */
	protected final TObjectIntHashMap<String> streams = new TObjectIntHashMap<String>();

	/** Monitor computing indicators related to impacts computation timing for
	 *  individual sub-query streams registration */
	protected final MultiSourcesQuantityMonitor computeImpactsTimingMonitor = new MultiSourcesQuantityMonitor("impact computation timing");

	/** Monitor computing indicators related to query evaluation timing for individual sub-query
	 *  stream registration */
	protected final MultiSourcesQuantityMonitor queryEvaluationTimingMonitor = new MultiSourcesQuantityMonitor("query evaluation timing");

	/** Monitor computing indicators related to update publication timing for individual sub-query
	 *  stream registration */
	protected final MultiSourcesQuantityMonitor queryUpdatePublificationTimingMonitor = new MultiSourcesQuantityMonitor("query update publication timing");

	/** Monitor computing indicators related to total query update timing (impacts computation + evaluation + publication)
	 *  for individual sub-query stream registration */
	protected final MultiSourcesQuantityMonitor queryTotalTimingMonitor = new MultiSourcesQuantityMonitor("query total timing");


	public MultiGetAggregatesNotificationContinuousQueryStatistics() {
		this("Statistics for continuous multi query");
	}

	public MultiGetAggregatesNotificationContinuousQueryStatistics(String name) {
		super(name);
	}

	/**
	 * Registration counts in streams are kept, so a stream that is still registered is still
	 * listed by getStreams after a reset; only timings, pending per-event entries and the latest
	 * stream are cleared, and the base reset runs last.
	 */
	@Override
	protected void reset() {
		computeImpactsTimingMonitor.reset();
		queryEvaluationTimingMonitor.reset();
		queryUpdatePublificationTimingMonitor.reset();
		queryTotalTimingMonitor.reset();

		eventComputeImpactsTiming.clear();
		eventQueryEvaluationTiming.clear();
		eventQueryPublicationTiming.clear();
		eventQueryTotalTiming.clear();
		
		latestProcessedEventStream.set(null);
		
		super.reset();
	}
	
	/**
	 * Stores an already measured registration duration in the inherited registration timing
	 * statistics; getRegistrationDuration reads back the latest one.
	 */
	public void endRegistrationWithDuration(long duration) {
		registrationTimingStatistics.recordDuration(duration);
	}

	/**
	 * May be called several times for one event; each call adds to the same adder, so the impacts
	 * time becomes the sum of all calls until onEventProcessingFinished removes it.
	 */
	public void onComputeImpactsFinished(Object event, long duration) {
		getOrCreateEventTiming(event, eventComputeImpactsTiming).add(duration);
	}
	
	/**
	 * Returns the adder stored for the event, creating it if absent. The cast requires the map to
	 * be a ConcurrentHashMap, which all four per-event maps are. If two threads miss the get at
	 * once, putIfAbsent keeps the first adder and returns it to the second, so both add into the
	 * same one and no duration is lost.
	 */
	protected LongAdder getOrCreateEventTiming(Object event, Map<Object, LongAdder> eventsTiming) {
		LongAdder eventTiming = eventsTiming.get(event);
		
		if(eventTiming == null) {
			final LongAdder newValue = new LongAdder();
			eventTiming =  ((ConcurrentHashMap<Object, LongAdder>) eventsTiming).putIfAbsent(event, newValue);
			if(eventTiming == null) {
				eventTiming = newValue;
			}
		} 
		
		return eventTiming;

	}
	
	/**
	 * Same accumulation as for impacts computation, into the evaluation map.
	 */
	public void onQueryEvaluationFinished(Object event, long duration) {
		getOrCreateEventTiming(event, eventQueryEvaluationTiming).add(duration);
	}

	/**
	 * Must run before onUpdatePublicationFinished for the same event. It removes the impacts and
	 * evaluation adders, records each into its monitor under the stream key and stores their sum
	 * for the publication step to complete. Example: 3,000,000 ns of impacts and 2,000,000 ns of
	 * evaluation store a 5,000,000 ns partial total.
	 */
	public void onEventProcessingFinished (Object event, String streamKey) {
		LongAdder streamComputeImpactsDuration  = eventComputeImpactsTiming.remove(event);
		LongAdder streamQueryEvaluationDuration = eventQueryEvaluationTiming.remove(event);
		
		// These flags are true when nothing was stored for the step, which selects the 0 branch
		// below, so a missing step is recorded as 0 rather than skipped.
		boolean hasComputeImpactsTiming = streamComputeImpactsDuration == null;
		boolean hasQueryEvaluationTiming = streamQueryEvaluationDuration == null;
		
		computeImpactsTimingMonitor.record(streamKey, hasComputeImpactsTiming ? 0 : streamComputeImpactsDuration.longValue());
		queryEvaluationTimingMonitor.record(streamKey, hasQueryEvaluationTiming ? 0 : streamQueryEvaluationDuration.longValue());
		
		// record query total timing = impacts computation + evaluation duration...
		final LongAdder streamQueryTotalDuration = new LongAdder();
		streamQueryTotalDuration.add((hasComputeImpactsTiming ? 0 : streamComputeImpactsDuration.longValue()) + (hasQueryEvaluationTiming ? 0 : streamQueryEvaluationDuration.longValue()));
		
		eventQueryTotalTiming.put(event, streamQueryTotalDuration); // can not remove, will be removed in onUpdatePublicationFinished
	}

	/**
	 * Accumulates publication time per event; several calls for one event add up.
	 */
	public void recordUpdatePublicationDuration(Object event, long duration) {
		getOrCreateEventTiming(event, eventQueryPublicationTiming).add(duration);
	}

	/**
	 * Records publication time, then the total as the stored partial sum plus publication: with
	 * the 5,000,000 ns partial above and 1,000,000 ns of publication, 6,000,000 ns is recorded for
	 * the stream. A missing partial or publication entry counts as 0.
	 */
	public void onUpdatePublicationFinished (Object event, String streamKey) {
		LongAdder streamQueryPublicationDuration = eventQueryPublicationTiming.remove(event);
		
		boolean hasPublicationTiming = streamQueryPublicationDuration == null;
		
		queryUpdatePublificationTimingMonitor.record(streamKey, hasPublicationTiming ? 0 : streamQueryPublicationDuration.longValue());
		
		LongAdder streamQueryTotalDuration = eventQueryTotalTiming.remove(event);
		
		queryTotalTimingMonitor.record(streamKey, (hasPublicationTiming ? 0 : streamQueryPublicationDuration.longValue()) + (streamQueryTotalDuration == null ? 0 : streamQueryTotalDuration.longValue()));
		
		// Only this step sets the latest stream, so every getLatest...Duration() without a stream
		// argument reports the stream of the most recent publication, even for impacts or
		// evaluation timings.
		latestProcessedEventStream.getAndSet(streamKey);
	}

	/**
	 * Counts registrations per stream, starting at 1 for a new key.
	 */
	public void onRegisteredOnStream(String streamKey) {
		streams.adjustOrPutValue(streamKey, 1, 1);
	}

	/**
	 * The stream entry is dropped when its count reaches 0, so getStreams lists only streams with
	 * at least one registration. Here all four monitors drop the stream as a source.
	 */
	public void onUnregisteredFromStream(String streamKey) {
		streams.adjustValue(streamKey, -1);

		if (streams.get(streamKey) == 0) {
			streams.remove(streamKey);
			// clean specific stats of this sub-query
			computeImpactsTimingMonitor.removeSource(streamKey);
			queryEvaluationTimingMonitor.removeSource(streamKey);
			queryUpdatePublificationTimingMonitor.removeSource(streamKey);
			queryTotalTimingMonitor.removeSource(streamKey);
		}
	}

	@Override
	public Set<String> getStreams() {
		return streams.keySet();
	}

	@Override
	public long getRegistrationDuration() {
		return registrationTimingStatistics.getLatestDuration();
	}

	@Override
	public TimingWithIdentifier getLatestComputeImpactsDuration() {
		// The raw Map cast treats the LATEST indicator as a map from stream key to nanosecond Long
		// values.
		return getLatestQueryDuration((Map) computeImpactsTimingMonitor.getIndicator("LATEST"));
	}

	/**
	 * Looks up the latest stream in the given per-stream map and converts its value to
	 * milliseconds by truncation, e.g. 2,999,999 ns gives 2 ms. Returns an empty identifier with
	 * timing -1 when no publication was recorded since the last reset or the map has no value for
	 * that stream, such as after it was unregistered.
	 */
	protected TimingWithIdentifier getLatestQueryDuration(Map<String, Long> queryTimingByStream) {

		final TimingWithIdentifier res = new TimingWithIdentifier("", -1);

		final String streamKey = latestProcessedEventStream.get();

		if(null != streamKey) {
			final Long latestQueryTiming = queryTimingByStream.get(streamKey);

			if(null != latestQueryTiming) {
				res.setIdentifier(streamKey);
				res.setTiming(TimeUnit.NANOSECONDS.toMillis(latestQueryTiming));			
			}
		}

		return res;
	}

	@Override
	public TimingWithIdentifier getMaxComputeImpactsDuration() {
		return getMaxQueryDuration((Map) computeImpactsTimingMonitor.getIndicator("MAX"));

	}

	/**
	 * Scans every stream for the largest nanosecond value. Starting at -1 lets a 0 ns value win,
	 * and the strict comparison keeps the first stream met on ties, in map iteration order. An
	 * empty map yields an empty identifier with -1. Example: {a=4,000,000, b=7,500,000} yields b
	 * with 7 ms.
	 */
	protected TimingWithIdentifier getMaxQueryDuration(Map<String, Long> queryTimingByStream) {
		final TimingWithIdentifier res = new TimingWithIdentifier("", -1);

		long max = -1;

		for(Map.Entry<String, Long> entry : queryTimingByStream.entrySet()) {
			if(max < entry.getValue()) {
				max = entry.getValue();
				res.setIdentifier(entry.getKey());
				res.setTiming(TimeUnit.NANOSECONDS.toMillis(entry.getValue()));
			}
		}

		return res;
	}

	@Override
	public TimingWithIdentifier getLatestQueryEvaluationDuration() {
		return getLatestQueryDuration((Map) queryEvaluationTimingMonitor.getIndicator("LATEST"));
	}

	@Override
	public TimingWithIdentifier getMaxQueryEvaluationDuration() {
		return getMaxQueryDuration((Map) queryEvaluationTimingMonitor.getIndicator("MAX"));
	}

	@Override
	public TimingWithIdentifier getLatestQueryUpdatePublicationDuration() {
		return getLatestQueryDuration((Map) queryUpdatePublificationTimingMonitor.getIndicator("LATEST"));
	}

	@Override
	public TimingWithIdentifier getMaxQueryUpdatePublicationDuration() {
		return getMaxQueryDuration((Map) queryUpdatePublificationTimingMonitor.getIndicator("MAX"));
	}

	@Override
	public TimingWithIdentifier getLatestQueryTotalDuration() {
		return getLatestQueryDuration((Map) queryTotalTimingMonitor.getIndicator("LATEST"));
	}

	@Override
	public TimingWithIdentifier getMaxQueryTotalDuration() {
		return getMaxQueryDuration((Map) queryTotalTimingMonitor.getIndicator("MAX"));
	}

	public Map<String, Long> getLatestComputeImpactsDurationByStream() {
		// Stream => duration in ns to streamKey => duration in ms
		return getDurationInMsByStreamMapping((Map) computeImpactsTimingMonitor.getIndicator("LATEST"));
	}

	public Map<String, Long> getLatestQueryEvaluationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) queryEvaluationTimingMonitor.getIndicator("LATEST"));
	}

	public Map<String, Long> getLatestQueryUpdatePublicationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) queryUpdatePublificationTimingMonitor.getIndicator("LATEST"));
	}

	public Map<String, Long> getLatestQueryTotalDurationByStream() {
		return getDurationInMsByStreamMapping((Map) queryTotalTimingMonitor.getIndicator("LATEST"));
	}

	/** All streams avg compute impacts duration */
	public Map<String, Long> getAvgComputeImpactsDurationByStream() {
		return getDurationInMsByStreamMapping((Map) computeImpactsTimingMonitor.getIndicator("AVG"));
	}

	/** All streams avg query evaluation duration */
	public Map<String, Long> getAvgQueryEvaluationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) queryEvaluationTimingMonitor.getIndicator("AVG"));
	}

	/** All streams avg update(s) publication duration */
	public Map<String, Long> getAvgQueryUpdatePublicationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) queryUpdatePublificationTimingMonitor.getIndicator("AVG"));
	}

	/** All streams avg query total timing = impacts computation + evaluation + update(s) publication */
	public Map<String, Long> getAvgQueryTotalDurationByStream() {
		return getDurationInMsByStreamMapping((Map) queryTotalTimingMonitor.getIndicator("AVG"));
	}
	
	/**
	 * Builds a new map on each call, so callers may change it without touching the monitors.
	 * Values go through Number.longValue, dropping any fraction, then are truncated to
	 * milliseconds, e.g. 2,500,000 ns becomes 2 ms.
	 */
	protected Map<String, Long> getDurationInMsByStreamMapping(Map<String, Number> durationInNsByStream) {

		final Map<String, Long> res = new HashMap<>(durationInNsByStream.size());
		
		for(final Map.Entry<String, Number> entry: durationInNsByStream.entrySet()) {
			res.put(entry.getKey(), TimeUnit.NANOSECONDS.toMillis(entry.getValue().longValue()));
		}
		
		return res;
	}

	// for individual stream measurements

	@Override
	public long getLatestComputeImpactsDuration(String streamKey) {
		// Builds the whole per-stream map to read one entry; -1 signals a stream with no recorded
		// value.
		final Long res = getLatestComputeImpactsDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}

	@Override
	public long getAvgComputeImpactsDuration(String streamKey) {
		final Long res = getAvgComputeImpactsDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}

	@Override
	public long getLatestQueryEvaluationDuration(String streamKey) {
		final Long res = getLatestQueryEvaluationDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}

	@Override
	public long getAvgQueryEvaluationDuration(String streamKey) {
		final Long res = getAvgQueryEvaluationDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}

	@Override
	public long getLatestQueryUpdateNotificationDuration(String streamKey) {
		// The update notification getters read the publication monitor.
		final Long res = getLatestQueryUpdatePublicationDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}

	@Override
	public long getAvgQueryUpdateNotificationDuration(String streamKey) {
		final Long res = getAvgQueryUpdatePublicationDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}

	@Override
	public long getLatestQueryTotalDuration(String streamKey) {
		// Total here means impacts, evaluation and publication combined, as recorded in
		// onUpdatePublicationFinished.
		final Long res = getLatestQueryTotalDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}

	@Override
	public long getAvgQueryTotalDuration(String streamKey) {
		final Long res = getAvgQueryTotalDurationByStream().get(streamKey);
		return res != null ? res : -1;
	}
}
