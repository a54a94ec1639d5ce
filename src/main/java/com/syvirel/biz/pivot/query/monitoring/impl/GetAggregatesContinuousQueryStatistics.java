/*
 * Tracks, across every stream that feeds a crossed-stream continuous aggregates query, the latest,
 * maximum and maximum-average timing of four phases: compute impacts, query evaluation, update
 * publication and total. Per-stream ContinuousQueryNodeStatistics are registered by stream key in
 * a concurrent map. Each phase callback looks up that stream's node statistics and passes its
 * latest and average durations to ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics,
 * which updates the three atomic references for that phase. The max-average values are exposed as
 * named standalone statistics through getType and getValue. reset puts every reference back to
 * TimingWithIdentifier.DEFAULT_VALUE and then delegates to the superclass.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Statistics relative to a running crossed-stream {@link IGetAggregatesQuery}
 */
public class GetAggregatesContinuousQueryStatistics extends ACrossedStreamContinuousQueryStatistics implements IStatistics {

	/** Max average time for compute impacts amongst sources */
	public static final String MAX_AVG_COMPUTE_IMPACTS_DURATION = "Compute impacts - max avg (ms)";
	/** Stream with max average time for compute impacts */
	public static final String MAX_AVG_COMPUTE_IMPACTS_STREAM = "Compute impacts - max avg (with stream)";
	
	/** Max average query evaluation time amongst sources */
	public static final String MAX_AVG_QUERY_EVALUATION_DURATION = "Evaluation - max avg (ms)";
	/** Stream with max average query evaluation time */
	public static final String MAX_AVG_QUERY_EVALUATION_STREAM = "Evaluation - max avg (with stream)";
	
	/** Max average query update publication time amongst sources */
	public static final String MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION = "Publication - max avg (ms)";
	/** Stream with max average query update publication time */
	public static final String MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM = "Publication - max avg (with stream)";
	
	/** Max average query total time amongst sources */
	public static final String MAX_AVG_QUERY_TOTAL_DURATION = "Total - max avg (ms)";
	/** Stream with max average query total time */
	public static final String MAX_AVG_QUERY_TOTAL_STREAM = "Total - max avg (with stream)";
	
	/** Statistics related to query node, per stream  */
	protected final Map<String,ContinuousQueryNodeStatistics> cQueryNodesStatisticsByStream = new ConcurrentHashMap<String,ContinuousQueryNodeStatistics>();
	
	/** Latest time to retrieve impacting locations among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> latestComputeImpactsDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max time to retrieve impacting locations among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxComputeImpactsDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max average time to retrieve impacting locations among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxAvgComputeImpactsDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	
	/** Latest time to query for updated aggregate values among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> latestQueryEvaluationDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max time to query for updated aggregate values among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxQueryEvaluationDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max average time to query for updated aggregate values among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxAvgQueryEvaluationDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	
	/** Latest time to send updates to listeners among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> latestQueryUpdatePublicationDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max time to send updates to listeners among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxQueryUpdatePublicationDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max average time to send updates to listeners among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxAvgQueryUpdatePublicationDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	
	/** Latest total time to query for updated aggregate values among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> latestQueryTotalDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max total time to query for updated aggregate values among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxQueryTotalDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	/** Max average total time to query for updated aggregate values among sources and identifier of that stream */
	protected final AtomicReference<TimingWithIdentifier> maxAvgQueryTotalDurationStream = 
		new AtomicReference<TimingWithIdentifier>(TimingWithIdentifier.DEFAULT_VALUE);
	
	public GetAggregatesContinuousQueryStatistics() {
		// Delegates with a fixed display name, so both constructors register the same eight
		// standalone statistics.
		this("Statistics for crossed-stream continuous GetAggregates query");
	}
	
	public GetAggregatesContinuousQueryStatistics(String name) {
		super(name);
		
		// Each name registered here must match a constant that getType and getValue test for, or
		// the framework gets the superclass answer for it; durations and their "with stream"
		// counterparts are registered in pairs per phase.
		this.registerStandaloneStatistic(MAX_AVG_COMPUTE_IMPACTS_DURATION);
		this.registerStandaloneStatistic(MAX_AVG_COMPUTE_IMPACTS_STREAM);
		
		this.registerStandaloneStatistic(MAX_AVG_QUERY_EVALUATION_DURATION);
		this.registerStandaloneStatistic(MAX_AVG_QUERY_EVALUATION_STREAM);
		
		this.registerStandaloneStatistic(MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION);
		this.registerStandaloneStatistic(MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM);
		
		this.registerStandaloneStatistic(MAX_AVG_QUERY_TOTAL_DURATION);
		this.registerStandaloneStatistic(MAX_AVG_QUERY_TOTAL_STREAM);
	}
	
	@Override
	protected void reset() {
		// Setting every reference back to the shared DEFAULT_VALUE drops the latest, max and
		// max-average values of all four phases, so values recorded before the reset are no longer
		// reported.
		latestComputeImpactsDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		latestQueryEvaluationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		latestQueryUpdatePublicationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		latestQueryTotalDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		
		maxComputeImpactsDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		maxQueryEvaluationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		maxQueryUpdatePublicationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		maxQueryTotalDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		
		maxAvgComputeImpactsDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		maxAvgQueryEvaluationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		maxAvgQueryUpdatePublicationDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		maxAvgQueryTotalDurationStream.set(TimingWithIdentifier.DEFAULT_VALUE);
		
		super.reset();
	}
	
	@Override
	protected Class<?> getType(String statisticName) {
		// Names are compared with equalsIgnoreCase, so a request that differs only in letter case
		// still matches; the four duration statistics are typed Long and the four "with stream"
		// statistics Object[], matching the shapes getValue returns for them.
		if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_DURATION)) {
			return Long.class;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_DURATION)) {
			return Long.class;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return Long.class;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_DURATION)) {
			return Long.class;
		}
		
		else if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_STREAM)) {
			return Object[].class;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_STREAM)) {
			return Object[].class;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM)) {
			return Object[].class;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_STREAM)) {
			return Object[].class;
		}

		// Any name not handled here, such as the parent's own statistics, is typed by the
		// superclass.
		return super.getType(statisticName);
	}
	
	@Override
	protected Object getValue(String statisticName) throws Exception {
		// A duration statistic returns only the timing of the current max-average snapshot, while
		// the matching "with stream" statistic returns the pair {stream id, timing}; for example,
		// a max average of 12 held by stream "S1" gives 12 and {"S1", 12}.
		if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_DURATION)) {
			return maxAvgComputeImpactsDurationStream.get().timing;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_COMPUTE_IMPACTS_STREAM)) {
			// The reference is read once into a local, so id and timing come from the same
			// snapshot even if another thread replaces it between the two field reads.
			final TimingWithIdentifier value = maxAvgComputeImpactsDurationStream.get();
			return new Object[] { value.id, value.timing };
		}
		
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_DURATION)) {
			return maxAvgQueryEvaluationDurationStream.get().timing;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_EVALUATION_STREAM)) {
			final TimingWithIdentifier value = maxAvgQueryEvaluationDurationStream.get();
			return new Object[] { value.id, value.timing };
		}
		
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_DURATION)) {
			return maxAvgQueryUpdatePublicationDurationStream.get().timing;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_UPDATE_PUBLICATION_STREAM)) {
			final TimingWithIdentifier value = maxAvgQueryUpdatePublicationDurationStream.get();
			return new Object[] { value.id, value.timing };
		}
		
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_DURATION)) {
			return maxAvgQueryTotalDurationStream.get().timing;
		}
		else if (statisticName.equalsIgnoreCase(MAX_AVG_QUERY_TOTAL_STREAM)) {
			final TimingWithIdentifier value = maxAvgQueryTotalDurationStream.get();
			return new Object[] { value.id, value.timing };
		}
		
		// Unmatched names, including the parent's statistics, are resolved by the superclass.
		return super.getValue(statisticName);
	}

	// Specific management of get aggregates cacheable nodes
	// -----------------------------------------------------
	
	public void registerContinuousQueryNode(String streamKey, ContinuousQueryNodeStatistics continuousQueryNodeStatistics) {
		// putIfAbsent keeps the first node statistics registered under a key; a later registration
		// with the same stream key is ignored until unregisterContinuousQueryNode removes the
		// earlier one.
		cQueryNodesStatisticsByStream.putIfAbsent(streamKey, continuousQueryNodeStatistics);
	}
	
	public void unregisterContinuousQueryNode(String streamKey) {
		// After removal, phase callbacks for this key do nothing and the per-stream getters return
		// -1, but cross-stream latest and max values already recorded for the stream stay until
		// reset.
		cQueryNodesStatisticsByStream.remove(streamKey);
	}
	
	@Override
	public Set<String> getStreams() {
		// Returns the concurrent map's live key-set view, so later registrations and removals show
		// through it rather than a snapshot taken here.
		return cQueryNodesStatisticsByStream.keySet();
	}

	// Recording of statistics in cross-stream fashion
	// -----------------------------------------------
	
	public void onRegistrationFinished(String streamKey) {
		// Adds this stream's registration duration to the shared registration timing; unlike the
		// phase callbacks there is no null check, so the stream must already be registered under
		// streamKey.
		registrationTimingStatistics.recordDuration(cQueryNodesStatisticsByStream.get(streamKey).getRegistrationDurationInNs());
	}
	
	public void onComputeImpactsFinished(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStat = cQueryNodesStatisticsByStream.get(streamKey);
		
		// A stream that was never registered or has been unregistered contributes nothing to the
		// cross-stream figures.
		if(cQueryNodeStat != null) {
			// Both the latest and the average duration are tagged with the stream key, so
			// whichever of them becomes the latest, max or max-average value also records the
			// stream that produced it.
			ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getLatestComputeImpactsDuration()), 
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getAvgComputeImpactsDuration()), 
				latestComputeImpactsDurationStream, 
				maxComputeImpactsDurationStream, 
				maxAvgComputeImpactsDurationStream);
		}
	}
	
	public void onQueryEvaluationFinished(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStat = cQueryNodesStatisticsByStream.get(streamKey);
		
		if(cQueryNodeStat != null) {
			// Same pattern as compute impacts, fed from the stream's evaluation durations into the
			// evaluation references.
			ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getLatestQueryEvaluationDuration()), 
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getAvgQueryEvaluationDuration()), 
				latestQueryEvaluationDurationStream, 
				maxQueryEvaluationDurationStream, 
				maxAvgQueryEvaluationDurationStream
			);
		}
	}
	
	public void onUpdatePublicationFinished(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStat = cQueryNodesStatisticsByStream.get(streamKey);
		
		// Publication is the only callback that refreshes the total-time references, so total
		// figures change only when a stream finishes publishing its updates.
		if(cQueryNodeStat != null) {
			// update query update publication statistics
			ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getLatestQueryUpdatePublicationDuration()), 
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getAvgQueryUpdatePublicationDuration()), 
				latestQueryUpdatePublicationDurationStream,
				maxQueryUpdatePublicationDurationStream,
				maxAvgQueryUpdatePublicationDurationStream
			);
			
			// update query total time statistics
			ContinuousQueryMonitoringUtil.updateCrossedStreamStatistics(
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getLatestQueryTotalDuration()), 
				new TimingWithIdentifier(streamKey, cQueryNodeStat.getAvgQueryTotalDuration()), 
				latestQueryTotalDurationStream, 
				maxQueryTotalDurationStream, 
				maxAvgQueryTotalDurationStream
			);
		}
	}

	// Statistics accessors
	// --------------------
	
	@Override
	public long getRegistrationDuration() {
		// Returns the total accumulated by onRegistrationFinished over all streams, not a latest
		// or maximum value.
		return registrationTimingStatistics.getTotalDuration();
	}
	
	@Override
	public TimingWithIdentifier getLatestComputeImpactsDuration() {
		// Each cross-stream getter returns the current snapshot, which is DEFAULT_VALUE until a
		// callback records a value and again after reset.
		return latestComputeImpactsDurationStream.get();
	}

	@Override
	public TimingWithIdentifier getMaxComputeImpactsDuration() {
		return maxComputeImpactsDurationStream.get();
	}

	/**
	 * The max-average getters are not overrides; they give typed access to the same snapshots that
	 * getValue exposes by statistic name.
	 */
	public TimingWithIdentifier getMaxAvgComputeImpactsDuration() {
		return maxAvgComputeImpactsDurationStream.get();
	}

	@Override
	public TimingWithIdentifier getLatestQueryEvaluationDuration() {
		return latestQueryEvaluationDurationStream.get(); 
	}

	@Override
	public TimingWithIdentifier getMaxQueryEvaluationDuration() {
		return maxQueryEvaluationDurationStream.get();
	}

	public TimingWithIdentifier getMaxAvgQueryEvaluationDuration() {
		return maxAvgQueryEvaluationDurationStream.get();
	}
	
	@Override
	public TimingWithIdentifier getLatestQueryUpdatePublicationDuration() {
		return latestQueryUpdatePublicationDurationStream.get();
	}

	@Override
	public TimingWithIdentifier getMaxQueryUpdatePublicationDuration() {
		return maxQueryUpdatePublicationDurationStream.get();
	}

	public TimingWithIdentifier getMaxAvgQueryUpdatePublicationDuration() {
		return maxAvgQueryUpdatePublicationDurationStream.get();
	}
	
	@Override
	public TimingWithIdentifier getLatestQueryTotalDuration() {
		return  latestQueryTotalDurationStream.get();
	}

	@Override
	public TimingWithIdentifier getMaxQueryTotalDuration() {
		return maxQueryTotalDurationStream.get();
	}

	public TimingWithIdentifier getMaxAvgQueryTotalDuration() {
		return maxAvgQueryTotalDurationStream.get();
	}

	@Override
	public long getLatestComputeImpactsDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		// -1 means no node statistics are registered for the key, which keeps it apart from a real
		// zero duration; the same convention holds for every per-stream getter below.
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestComputeImpactsDuration();
	}
	
	@Override
	public long getAvgComputeImpactsDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgComputeImpactsDuration();
	}

	@Override
	public long getLatestQueryEvaluationDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestQueryEvaluationDuration();
	}

	@Override
	public long getAvgQueryEvaluationDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgQueryEvaluationDuration();
	}

	@Override
	public long getLatestQueryUpdateNotificationDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		// Despite the "Notification" name, this reads the stream's update publication duration,
		// the same figure the publication references aggregate.
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestQueryUpdatePublicationDuration();
	}

	@Override
	public long getAvgQueryUpdateNotificationDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgQueryUpdatePublicationDuration();
	}

	@Override
	public long getLatestQueryTotalDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getLatestQueryTotalDuration();
	}

	@Override
	public long getAvgQueryTotalDuration(String streamKey) {
		ContinuousQueryNodeStatistics cQueryNodeStatistics = cQueryNodesStatisticsByStream.get(streamKey);
		return cQueryNodeStatistics == null ? -1 : cQueryNodeStatistics.getAvgQueryTotalDuration();
	}
	
}
