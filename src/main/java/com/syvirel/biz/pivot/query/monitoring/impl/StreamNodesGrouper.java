/*
 * Exposes the stream nodes held in the query engine's registry as monitored children, and reports
 * how many there are. For each stream node it returns an event duration, either the latest one or
 * the average, to the grouping logic it inherits. The registry is read again on every call, so
 * results always reflect the streams registered at that moment.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IMonitoredComponent} which represents all stream nodes of the registered continuous queries of a pivot.
 */
public class StreamNodesGrouper extends AMonitorsGrouper<StreamNode<?>> implements IMonitoredComponent {
	/**
	 * EVENT is the only step offered, so the non-EVENT branches of getChildDuration are not
	 * reached through this list.
	 */
	protected final static ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = new ProcessingStepTiming[] { ProcessingStepTiming.EVENT };

	/** Linked query engine */
	protected final AAggregatesContinuousQueryEngine queryEngine;

	/**
	 * Constructor.
	 *
	 * @param queryEngine
	 *            Aggregate continuous query engine of the stream nodes to monitor
	 */
	public StreamNodesGrouper(final AAggregatesContinuousQueryEngine queryEngine) {
		this.queryEngine = queryEngine;
	}

	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(new IProperty[] { new Property("NbOfStreams") });
	}

	@Override
	public Map<String, StreamNode<?>> getMonitoredChildren() {
		// A new map is built on each call, and the registry keys are prefixed: for example, key
		// "q1" becomes "Stream-q1".
		final Map<String, StreamNode<?>> children = new HashMap<>();
		for (Map.Entry<String, StreamNode<?>> childEntry : queryEngine.getRegistry().getStreams().entrySet()) {
			children.put("Stream-" + childEntry.getKey(), childEntry.getValue());
		}
		return children;
	}

	/**
	 * Getter.
	 *
	 * @return Current number of stream nodes of the registered continuous queries of a pivot
	 */
	public int getNbOfStreams() {
		// This is delegated to the registry on each call rather than cached, so it can change
		// between calls.
		return queryEngine.getRegistry().getNbOfStreams();
	}

	@Override
	protected long getChildDuration(final StreamNode<?> child, final TimingAggregationType aggregationType, final ProcessingStepTiming processingStepTiming) {
		final StreamNodeStatistics statistics = child.getStatistics();
		// Any type other than LATEST, which today means AVG, takes the average branch; -1 marks a
		// step that has no timing.
		switch (aggregationType) {
			case LATEST:
				switch (processingStepTiming) {
					case EVENT:
						return statistics.getLatestEventDuration();
					default:
						return -1L;
				}
			default:
				switch (processingStepTiming) {
					case EVENT:
						return statistics.getAvgEventDuration();
					default:
						return -1L;
				}
		}
	}

	@Override
	protected String getComponentType() {
		return "streams";
	}

	@Override
	protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
		return PROCESSING_STEP_TIMINGS;
	}
}
