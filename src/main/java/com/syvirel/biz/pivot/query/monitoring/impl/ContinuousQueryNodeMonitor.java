package com.syvirel.biz.pivot.query.monitoring.impl;

import static com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryMonitoringUtil.INFO_ENTRY;
import static com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryMonitoringUtil.SEPARATOR;
import static com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryMonitoringUtil.STATISTIC_ENTRY;

import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

/**
 * A {@link ContinuousQueryNodeMonitor} aggregates statistics about a cQuery registered in a C/TEx context node.
 */
public class ContinuousQueryNodeMonitor extends AContinuousGAQMonitor implements IMonitoredComponent {

	protected final ContextNode<?> contextNode;
	protected final String streamKey;
	protected final GetAggregatesContinuousQueryMonitor crossedStreamQueryMonitor;
	protected final ContinuousQueryNodeStatistics statistics;

	/**
	 * Constructor.
	 * 
	 * @param cQuery
	 *            The monitored continuous query.
	 * @param contextNode
	 *            The context node where the query is registered.
	 * @param crossedStreamQueryMonitor
	 *            The query monitor that monitors the GAQ that owns this context node query.
	 */
	public ContinuousQueryNodeMonitor(IGetAggregatesContinuousQuery cQuery, ContextNode<?> contextNode, GetAggregatesContinuousQueryMonitor crossedStreamQueryMonitor) {
		super(cQuery);

		this.contextNode = contextNode;
		this.crossedStreamQueryMonitor = crossedStreamQueryMonitor;
		// The statistics name is built once from the context group id at construction.
		this.statistics = new ContinuousQueryNodeStatistics("Statistics for continuous query " + cQuery.getName() + " under the context node " + contextNode
				.getContextGroupMonitoring()
				.getContextGroupId());

		// Statistics are enabled only if the context node's statistics are enabled at construction
		// time. Nothing shown here follows later changes.
		if (this.contextNode.getStatistics().isEnabled()) {
			this.statistics.enableAll();
		}

		// The stream type is captured once. Every record forwarded to the crossed-stream monitor
		// is tagged with it, and hasRegisteredOnStream compares against it.
		this.streamKey = this.contextNode.getStreamType();
	}

	@Override
	public String getContextGroup() {
		return "Context-" + contextNode.getContextGroupMonitoring().getContextGroupId();
	}

	@Override
	public String[] getContextValues() {
		return contextNode.getContextValues();
	}

	@Override
	public String getMdx() {
		return crossedStreamQueryMonitor.getMdx();
	}

	@Override
	public String getMultiQuery() {
		return crossedStreamQueryMonitor.getMultiQuery();
	}

	@Override
	public ContinuousQueryNodeStatistics getStatistics() {
		return statistics;
	}

	/**
	 * Record the last registration time in the related statistics.
	 *
	 * @param statistics The statistics to record with.
	 */
	public void recordRegistration(ContextNodeStatistics statistics) {

		// Reads the context node's latest registration duration, which is in ns. It must be called
		// after the node records that duration, or an earlier value is copied.
		this.statistics.recordRegistrationTime(statistics.getLatestRegistrationDurationInNs());

		crossedStreamQueryMonitor.onRegistrationFinished(streamKey);
	}

	/**
	 * Record a compute impacts duration statistic for the given cQuery.
	 *
	 * @param event The event on which the impacts were computed.
	 * @param duration The compute impacts duration for this event.
	 */
	public void recordComputeImpactsDuration(Object event, long duration) {
		// The local statistics are recorded first, then the same duration is forwarded to the
		// crossed-stream monitor under this node's stream type.
		statistics.recordComputeImpactsDuration(duration);

		crossedStreamQueryMonitor.onComputeImpactsFinished(streamKey, event, duration);
	}

	/**
	 * Record the query evaluation duration for the continuous query.
	 *
	 * @param event The event on which the duration is recorded.
	 * @param duration The query evaluation duration with this event.
	 */
	public void recordQueryEvaluationDuration(Object event, long duration) {
		// Follows the same order as compute impacts: local first, then the crossed-stream monitor.
		statistics.recordQueryEvaluationDuration(duration);

		crossedStreamQueryMonitor.onQueryEvaluationFinished(streamKey, event, duration);
	}

	/**
	 * Record a update publication statistic for this cQuery.
	 *
	 * @param event The event on which the update was published.
	 * @param epochId The epochId of the event.
	 */
	public void onUpdatePublicationFinished(Object event, long epochId) {
		// The notification duration comes from this query's own statistics, and that single value
		// is forwarded, so both monitors see the same number.
		final long notificationDuration = statistics.onUpdatePublicationFinished(event);

		crossedStreamQueryMonitor.onUpdatePublicationFinished(streamKey, event, notificationDuration, epochId);
	}

	/**
	 * Check if this cQuery is a cQuery registered under the crossed stream type key specified.
	 *
	 * @param stream The stream type to check if this cQuery is registered in.
	 * @return true If the context node on which the CQuery is registered corresponds to the stream given.
	 */
	@Override
	public boolean hasRegisteredOnStream(String stream) {
		// A null argument gives false.
		return streamKey.equals(stream);
	}

	/**
	 * Has three sections: latest, average and maximum durations. Each line is formatted with %d,
	 * so the getters must return integral values.
	 */
	public String report() {
		StringBuilder sb = new StringBuilder();

		sb.append(String.format(INFO_ENTRY, "Query name", cQuery.getName()))
				.append("\n")
				.append(String.format(INFO_ENTRY, "Parent mdx", getMdx()))
				.append(SEPARATOR)
				.append("LATEST TIME:\n")
				.append(String.format(STATISTIC_ENTRY,
						"Compute impacts - latest (ms)",
						statistics.getLatestComputeImpactsDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Evaluation - latest (ms)",
						statistics.getLatestQueryEvaluationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Publication - latest (ms)",
						statistics.getLatestQueryUpdatePublicationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Total - latest (ms)",
						statistics.getLatestQueryTotalDuration()))

				.append(SEPARATOR)
				.append("AVG TIME:\n")
				.append(String.format(STATISTIC_ENTRY,
						"Compute impacts - avg (ms)",
						statistics.getAvgComputeImpactsDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Query evaluation - avg (ms)",
						statistics.getAvgQueryEvaluationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Publication - avg (ms)",
						statistics.getAvgQueryUpdatePublicationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Total - avg (ms)",
						statistics.getAvgQueryTotalDuration()))

				.append(SEPARATOR)
				.append("MAX TIME:\n")
				.append(String.format(STATISTIC_ENTRY,
						"Compute impacts - max (ms)",
						statistics.getMaxComputeImpactsDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Evaluation - max (ms)",
						statistics.getMaxQueryEvaluationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Publication - max (ms)",
						statistics.getMaxQueryUpdatePublicationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Total - max (ms)",
						statistics.getMaxQueryTotalDuration()));

		return sb.toString();
	}

	/**
	 * Return the report corresponding to the last registered timing for this query.
	 *
	 * @return The latest statistics for this given query as String.
	 */
	public String reportLastEventStatistics() {
		// Gives the same latest-duration lines as report, without separators or section headers.
		StringBuilder sb = new StringBuilder();

		sb.append(String.format(INFO_ENTRY, "Query name", cQuery.getName()))
				.append(String.format(INFO_ENTRY, "Parent mdx", getMdx()))
				.append(String.format(STATISTIC_ENTRY,
						"Compute impacts - latest (ms)",
						statistics.getLatestComputeImpactsDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Evaluation - latest (ms)",
						statistics.getLatestQueryEvaluationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Publication - latest (ms)",
						statistics.getLatestQueryUpdatePublicationDuration()))

				.append(String.format(STATISTIC_ENTRY,
						"Total - latest (ms)",
						statistics.getLatestQueryTotalDuration()));

		return sb.toString();
	}
}
