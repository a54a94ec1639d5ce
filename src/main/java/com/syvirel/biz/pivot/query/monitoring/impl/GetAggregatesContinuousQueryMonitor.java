package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>
 * {@link GetAggregatesContinuousQueryMonitor} wraps an {@link IGetAggregatesContinuousQuery} and registers information about
 * lifecycle and performance of the underlying continuous query.
 */
public class GetAggregatesContinuousQueryMonitor extends AContinuousGAQMonitor implements IMonitoredComponent {

	/** Stores the performance information of the underlying continuous query  */
	protected final GetAggregatesContinuousQueryStatistics statistics;
	
	/** Context group which registers the query */
	protected final ContextGroupMonitor contextGroup;
	
	/** Multi persistent / continuous query which registers the generated get aggregates query */
	protected MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor;

	/** Flag indicating if continuous query monitor belongs to a multi query group or not */
	protected boolean hasMultiQuery;

	/**
	 * Constructor
	 *
	 * @param cQuery the underlying continuous query wrapped by this monitor
	 * @param contextGroup context group monitor which registered the query
	 */
	public GetAggregatesContinuousQueryMonitor(IGetAggregatesContinuousQuery cQuery, ContextGroupMonitor contextGroup) {
		super(cQuery);
		this.contextGroup = contextGroup;
		this.hasMultiQuery = false;
		// Statistics are created disabled unless the context group's statistics are already
		// enabled. A query registered after enabling therefore starts collecting at once.
		this.statistics = new GetAggregatesContinuousQueryStatistics("Statistics for continuous query " + cQuery.getName());
		if (this.contextGroup.getStatistics().isEnabled()) {
			this.statistics.enableAll();
		}
	}
	
	@Override
	public List<IProperty> getAvailableAttributes() {
		List<IProperty> props = super.getAvailableAttributes();
		IProperty[] all = props.toArray(new IProperty[props.size() + 1]);
		all[props.size()] = new Property("Streams");
		return Arrays.asList(all);
	}
	
	/**
	 * @return array containing the info describing the streams on which the continuous query registered
	 */
	public String[] getStreams() {
		return statistics.getStreams().toArray(new String[0]);
	}


	/**
	 * @return the name of the parent continuous MDX query (if there is one); 
	 * "No parent continuous mdx query" otherwise
	 */
	@Override
	public String getMultiQuery() {
		// hasMultiQuery is only set together with multiQueryMonitor in setMultiQuery, so this
		// check guards the dereference below.
		if (!hasMultiQuery) {
			return "No parent continuous mdx query";
		} else {
			return multiQueryMonitor.getMultiQuery().getName();
		}
	}

	/**
	 * @return the MDX of the parent continuous MDX query (if there is one); "No Mdx" otherwise
	 */
	@Override
	public String getMdx() {
		if (!hasMultiQuery) {
			return "No Mdx";
		} else {
			return this.multiQueryMonitor.getMdx();
		}
	}
	
	@Override
	public String getContextGroup() {
		// The context group id is prefixed with "Context-". For example, id 3 is shown as
		// "Context-3".
		return "Context-" + contextGroup.getContextGroupId();
	}
	
	@Override
	public String[] getContextValues() {
		return contextGroup.getContextValues();
	}

	/**
	 * @return the query statistics
	 */
	@Override
	public GetAggregatesContinuousQueryStatistics getStatistics() {
		return statistics;
	}
	
	/**
	 * Notifies the successful registration of the query to a stream.
	 *
	 * @param stream identifying the registered stream
	 */
	public void onRegistrationFinished(String stream) {
		statistics.onRegistrationFinished(stream);
	}
	
	/**
	 * Notifies the end of the computation of new impacts.
	 *
	 * @param stream identifying the key of the stream
	 * @param newAggregateName newly computed aggregate key
	 * @param duration in nanoseconds of the computation process
	 */
	public void onComputeImpactsFinished(String stream, Object newAggregateName, long duration) {
		// Per-stream bookkeeping is done first. The duration is forwarded only to a parent multi
		// query, and nothing is forwarded when no parent is set.
		statistics.onComputeImpactsFinished(stream);

		if (hasMultiQuery) {
			multiQueryMonitor.onComputeImpactsFinished(newAggregateName, duration);
		}
	}

	/**
	 * Notifies the end of the evaluation of update for the query
	 *
	 * @param streamKey identifying the key of the stream
	 * @param queryName name of the query
	 * @param duration in nanoseconds of the evaluation process
	 */
	public void onQueryEvaluationFinished(String streamKey, Object queryName, long duration) {
		statistics.onQueryEvaluationFinished(streamKey);

		if (hasMultiQuery) {
			multiQueryMonitor.onQueryEvaluationFinished(queryName, duration);
		}
	}

	/**
	 * Notifies the end of the publication of update of the query
	 *
	 * @param streamKey as a string identifying the stream key
	 * @param queryName name of the query
	 * @param duration in nanoseconds of the publication process
	 * @param epochId The epoch that was just published
	 */
	public void onUpdatePublicationFinished(String streamKey, Object queryName, long duration, long epochId) {
		statistics.onUpdatePublicationFinished(streamKey);

		if (hasMultiQuery) {
			multiQueryMonitor.onChildUpdatePublicationFinished(queryName, duration);
		}
		
		// The timing entry is built only when query timing collection is enabled, which avoids
		// walking locations and measures on every publication.
		if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
			logContinuousQueryTiming(epochId);
		}
	}
	
	/**
	 * Log continuous query timings if required.
	 *
	 * @param epochId The epoch that was just published
	 */
	protected void logContinuousQueryTiming(long epochId) {
		QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_CONTINUOUS, () -> {
			// The supplier reads the latest durations recorded in the statistics when it runs, not
			// values captured at publication time.
			long computeImpactsDuration = this.statistics.getLatestComputeImpactsDuration().getTiming();
			long computeUpdatesDuration = this.statistics.getLatestQueryEvaluationDuration().getTiming();
			long notifyUpdatesDuration = this.statistics.getLatestQueryUpdatePublicationDuration().getTiming();
			
			// Log continuous query timing
			ContinuousGaqTiming queryTime = new ContinuousGaqTiming();
			
			queryTime.setComputeImpactTiming(computeImpactsDuration);
			queryTime.setComputeUpdatesTiming(computeUpdatesDuration);
			queryTime.setNotifyUpdatesTiming(notifyUpdatesDuration);
			queryTime.setQueryId(this.cQuery.getName());
			queryTime.setContextValues(this.getContextValues());
			queryTime.setPivot(this.cQuery.getPivotId());
			queryTime.setLocations(this.cQuery.getUnderlyingQuery().getLocations()
					.stream()
					.map(LocationUtil::locationToString)
					.collect(Collectors.toList()));
			queryTime.setMeasures(this.cQuery.getUnderlyingQuery().getMeasureSelections());
			Collection<IMeasureMemberDescription> additionalMeasures = this.cQuery.getUnderlyingQuery().getAdditionalMeasures();
			// Additional measures may be null, in which case they are left unset on the timing
			// entry.
			if (additionalMeasures != null) {
				queryTime.setAdditionalMeasures(additionalMeasures
						.stream()
						.map(IMeasureMemberDescription::getName)
						.collect(Collectors.toList()));
			}
			// The MDX is only available through a parent multi query, so a standalone query logs
			// none.
			if (this.hasMultiQuery) {
				queryTime.setMdx(this.multiQueryMonitor.getMdx());
			}
			queryTime.setEpochId(epochId);
			return queryTime;
		});
	}

	/**
	 * Register the continuous query node with its statistics
	 *
	 * @param stream identifying the stream to which the query node registered
	 * @param continuousQueryNodeMonitor monitor of query node
	 */
	public void registerContinuousQueryNode(String stream, ContinuousQueryNodeMonitor continuousQueryNodeMonitor) {
		statistics.registerContinuousQueryNode(stream, continuousQueryNodeMonitor.getStatistics());
	}
	
	/**
	 * Unregister the continuous query node and its statistics
	 * @param stream identifying the stream from which the query node unregistered
	 */
	public void unregisterContinuousQueryNode(String stream) {
		statistics.unregisterContinuousQueryNode(stream);
		if (hasMultiQuery) {
			multiQueryMonitor.onUnregisteredFromStream(stream);
		}
	}

	/**
	 * Set the multi continuous query monitor
	 * @param multiQueryMonitor parent multi continuous mdx query monitor
	 * @throws IllegalStateException if there is already a parent multi continuous mdx query monitor set
	 */
	public void setMultiQuery(MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor) throws IllegalStateException {
		// The parent can be set only once, and a second call throws.
		if (null == this.multiQueryMonitor) {
			this.hasMultiQuery = true;
			this.multiQueryMonitor = multiQueryMonitor;
			// Streams registered before the parent was linked are replayed to it, so the parent's
			// stream bookkeeping matches this query's.
			for (String stream: this.statistics.getStreams()) {
				this.multiQueryMonitor.onRegisteredOnStream(stream);
			}
		}
		else {
			throw new IllegalStateException("The parent multi query monitor of a continuous GAQ monitor should be set once.");
		}
	}
	

	/**
	 * @param stream identifying the stream
	 * @return true if this continuous query registered on the given stream, false otherwise.
	 */
	@Override
	public boolean hasRegisteredOnStream(String stream) {
		// Only streams recorded by onRegistrationFinished in the statistics count as registered.
		return this.statistics.getStreams().contains(stream);
	}

	/**
	 * @return report about statistics and performance of this query
	 */
	public String report() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s: %s\n", "Query name", cQuery.getName())).append("\n")
			.append(String.format("%s: %s\n","Registered on streams",this.statistics.getStreams()))
			.append(String.format("%s: %s\n", "Parent mdx", this.getMdx()))
			.append("-----------------------------------------------\n")
			.append("LATEST TIME:\n")
			.append(String.format("%s: %s\n", "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
			.append(String.format("%s: %s\n", "Evaluation - latest (ms)", this.statistics.getLatestQueryEvaluationDuration()))
			.append(String.format("%s: %s\n", "Publication - latest (ms)", this.statistics.getLatestQueryUpdatePublicationDuration()))
			.append(String.format("%s: %s\n", "Total - latest (ms)", this.statistics.getLatestQueryTotalDuration()))
			.append("-----------------------------------------------\n")
			.append("MAX TIME:\n")
			.append(String.format("%s: %s\n", "Compute impacts - max (ms)", this.statistics.getMaxComputeImpactsDuration()))
			.append(String.format("%s: %s\n", "Evaluation - max (ms)", this.statistics.getMaxQueryEvaluationDuration()))
			.append(String.format("%s: %s\n", "Publication - max (ms)", this.statistics.getMaxQueryUpdatePublicationDuration()))
			.append(String.format("%s: %s\n", "Total - max (ms)", this.statistics.getMaxQueryTotalDuration()))
			.append("-----------------------------------------------\n")
			.append("MAX AVG TIME:\n")
			.append(String.format("%s: %s\n", "Compute impacts - max avg (ms)", this.statistics.getMaxAvgComputeImpactsDuration()))
			.append(String.format("%s: %s\n", "Evaluation - max avg (ms)", this.statistics.getMaxAvgQueryEvaluationDuration()))
			.append(String.format("%s: %s\n", "Publication - max avg (ms)", this.statistics.getMaxAvgQueryUpdatePublicationDuration()))
			.append(String.format("%s: %s\n", "Total - max avg (ms)", this.statistics.getMaxAvgQueryTotalDuration()));
		return sb.toString();
		
		}
}
