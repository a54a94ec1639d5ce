/*
 * Makes the context nodes of one stream node the monitored children of the grouper and gives the
 * base class one duration per child, read from each child's ContextNodeStatistics. The stream
 * supplies both the child map and the node count on each call, so the results follow its current
 * context nodes. Only event and plan retrieval timings are offered.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An {@link ContextNodesGrouper} aggregates context node statistics to provide aggregated timing statistics over all
 * context groups.
 */
public class ContextNodesGrouper extends AMonitorsGrouper<ContextNode<?>> implements IMonitoredComponent {

	/**
	 * getChildDuration reads only these two steps, so any step added here also needs a case there.
	 */
	protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = {
		ProcessingStepTiming.EVENT,
		ProcessingStepTiming.PLAN_RETRIEVALS
	};

	protected final StreamNode<?> stream;

	/**
	 * Constructor.
	 *
	 * @param stream The parent stream node.
	 */
	public ContextNodesGrouper(StreamNode<?> stream) {
		this.stream = stream;
	}

	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList((IProperty) new Property("NbOfContextNodes"));
	}

	@Override
	public Map<String, ContextNode<?>> getMonitoredChildren() {
		return stream.getContextNodes();
	}

	public int getNbOfContextNodes() {
		return stream.getNbOfContextNodes();
	}

	@Override
	protected long getChildDuration(ContextNode<?> child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
		ContextNodeStatistics statistics = child.getStatistics();
		switch (aggregationType) {
			// Any aggregation type other than LATEST reads the average. A step without a case in
			// either switch returns -1 at the end of the method.
			default: // avg type
				switch (processingStepTiming) {
					case EVENT: return statistics.getAvgEventDuration();
					case PLAN_RETRIEVALS: return statistics.getAvgPlanRetrievalsDuration();
				}
				break;
			case LATEST:
				switch (processingStepTiming) {
					case EVENT: return statistics.getLatestEventDuration();
					case PLAN_RETRIEVALS: return statistics.getLatestPlanRetrievalsDuration();
				}
		}
		return -1;
	}

	@Override
	protected String getComponentType() {
		return "context groups";
	}

	@Override
	protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
		return PROCESSING_STEP_TIMINGS;
	}
}
