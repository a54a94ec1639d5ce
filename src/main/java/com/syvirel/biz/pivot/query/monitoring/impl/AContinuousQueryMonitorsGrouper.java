package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Groups a set of {@link AContinuousQueryMonitor}.
 *
 *
 */
public abstract class AContinuousQueryMonitorsGrouper<ChildType extends AContinuousQueryMonitor> extends AMonitorsGrouper<ChildType> implements IMonitoredComponent{

	/** The processing step timings filtered for continuous queries. */
	protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = new ProcessingStepTiming[]{ProcessingStepTiming.COMPUTE_IMPACTS, ProcessingStepTiming.QUERY_EVALUATION, ProcessingStepTiming.PUBLICATION, ProcessingStepTiming.EVENT};

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(new IProperty[]{new Property("Nb of Continuous Queries", "NbOfContinuousQueries")});
	}

	@Override
	protected String getComponentType() {
		return "continuous GAQs";
	}

	/**
	 * @return The number of continuous queries
	 */
	public abstract int getNbOfContinuousQueries();

	/**
	 * Retrieve information string about each query.
	 *
	 * @param infos list to add information to
	 */
	public abstract void getQueriesInfo(List<String> infos);

	/**
	 * Retrieves the top K longest running continuous queries for the given stream.
	 *
	 * @param stream stream on which the result has to be set
	 * @param topK number of indices to retrieve
	 * @param aggregationType latest or avg value
	 * @param processingStepTiming total duration or internal components durations (evaluation, compute impacts, publication)
	 * @return the holder of the top K result
	 * @throws IllegalArgumentException
	 */
	public TopKResultHolder getTopK(final String stream, final int topK, final TimingAggregationType aggregationType, final ProcessingStepTiming processingStepTiming) throws IllegalArgumentException {
		// The holder is labelled with the component type and sized to topK. Only the given stream
		// contributes to it.
		final TopKResultHolder resultHolder = new TopKResultHolder(getComponentType(), topK);
		doCalculateTopK(resultHolder, stream, topK, aggregationType, processingStepTiming);
		return resultHolder;
	}

	@Override
	/** Override of {@link AMonitorsGrouper#doCalculateTopK(TopKResultHolder, int, TimingAggregationType, ProcessingStepTiming)} to work on every stream. */
	protected void doCalculateTopK(final TopKResultHolder topKResultHolder, final int topK, final TimingAggregationType aggregationType, final ProcessingStepTiming processingStepTiming) {
		final Set<String> streams = getStreams();
		for (final String streamKey : streams) {
			doCalculateTopK(topKResultHolder, streamKey, topK, aggregationType, processingStepTiming);
		}
	}

	/**
	 * Contributes the top K longest running continuous queries for the given stream.
	 *
	 * @param topKResultHolder container for the top K result to contribute to, cannot be null
	 * @param stream stream on which the result has to be set
	 * @param topK number of indices to retrieve
	 * @param aggregationType latest or avg value
	 * @param processingStepTiming total duration or internal components durations (evaluation, compute impacts, publication)
	 */
	protected void doCalculateTopK(final TopKResultHolder topKResultHolder, final String stream, final int topK, final TimingAggregationType aggregationType, final ProcessingStepTiming processingStepTiming) {
		final Map<String, ChildType> children = getMonitoredChildren();
		// With no children nothing is contributed, not even an empty list for this stream.
		if (children.isEmpty()) {
			return;
		}

		final TopKSorter sorter = new TopKSorter(topK);

		for (final Map.Entry<String, ChildType> entry : children.entrySet()) {
			final long duration = getChildDuration(stream, entry.getValue(), aggregationType, processingStepTiming);
			// A negative duration means no timing exists: the stream is null, the query is not
			// registered on it, or the step is not listed. Such queries are left out rather than
			// ranked.
			if (duration >= 0) {
				sorter.add(entry.getKey(), duration);
			}
		}

		// For a stream named "A" the label is "Stream: A".
		topKResultHolder.contributeResult(aggregationType, processingStepTiming, "Stream: " + stream, sorter.getSortedList());
	}

	@Override
	protected long getChildDuration(final ChildType child, final TimingAggregationType timeType, final ProcessingStepTiming timeName) {
		// Query timings exist only per stream, so this form is unsupported. Both doCalculateTopK
		// overrides use the stream overload below instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns -1 when the stream is null or the query is not registered on it. Only LATEST reads
	 * latest values; every other type reads averages. The handler grouper does the reverse,
	 * defaulting to latest.
	 */
	protected long getChildDuration(final String stream, final ChildType query, final TimingAggregationType aggregationType, final ProcessingStepTiming processingStepTiming) {
		if (stream != null && query.hasRegisteredOnStream(stream)) {
			final AContinuousQueryStatistics statistics = query.getStatistics();
			switch (aggregationType) {
			case LATEST:
				switch (processingStepTiming) {
				case COMPUTE_IMPACTS:
					return statistics.getLatestComputeImpactsDuration(stream);
				case QUERY_EVALUATION:
					return statistics.getLatestQueryEvaluationDuration(stream);
				case PUBLICATION:
					return statistics.getLatestQueryUpdateNotificationDuration(stream);
				case EVENT:
					return statistics.getLatestQueryTotalDuration(stream);
				default:
					return -1;
				}

			default:
				switch (processingStepTiming) {
				case COMPUTE_IMPACTS:
					return statistics.getAvgComputeImpactsDuration(stream);
				case QUERY_EVALUATION:
					return statistics.getAvgQueryEvaluationDuration(stream);
				case PUBLICATION:
					return statistics.getAvgQueryUpdateNotificationDuration(stream);
				case EVENT:
					return statistics.getAvgQueryTotalDuration(stream);
				default:
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 *
	 * @return the set of streams to which queries are registered.
	 */
	protected abstract Set<String> getStreams();

	@Override
	protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
		return PROCESSING_STEP_TIMINGS;
	}
}
