package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitoring for one {@link IMultiGetAggregatesNotificationContinuousQuery}.
 * {@link #getAvailableAttributes() Attributes} are: Mdx, context values and GAQs. {@link #getAvailableOperations()
 * Operations} are: getMdx and report. This component has no monitored children.
 * {@link #getStatistics() Statistics} are provided by {@link MultiGetAggregatesNotificationContinuousQueryStatistics}.
 */
@SuppressWarnings({ "PMD.FieldNamingConventions" })
public class MultiGetAggregatesNotificationContinuousQueryMonitor extends AContinuousQueryMonitor implements
        IMonitoredComponent {

    /**
     * Multi query this is monitoring.
     */
    protected final IMultiGetAggregatesNotificationContinuousQuery multiQuery;

    /**
     * Query engine used by this continuous query.
     */
    protected final IAggregatesContinuousQueryEngine queryEngine;

    // Statistics

    /**
     * {@link MultiGetAggregatesNotificationContinuousQuery query's} statistics.
     */
    protected final MultiGetAggregatesNotificationContinuousQueryStatistics statistics;

    // Monitoring

    /**
     * Information about the {@link #multiQuery}, summarized to be used with the monitoring plugin.
     */
    protected final String queryInfo;

    /**
     * Single line version of {@link #getMdx() query's mdx}.
     */
    protected final String oneLineMdx;

    /**
     * String version of {@link #getContextValues() query's context values}.
     */
    protected final String[] contextValuesString;

    /**
     * List of available {@link #getAvailableOperations() operations}. Copyable since the list is immutable.
     */
    protected static final List<IOperationInfo> availableOperations;

    static {
        // Operations
        List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();

        _availableOperations.add(new SimpleCallOperationInfo("getMdx", "The continuous mdx query", String.class));
        _availableOperations.add(new SimpleCallOperationInfo("report",
                "Report all statistics of the continuous mdx query", String.class));

        // The list is built once and shared by every instance. It is wrapped as unmodifiable so
        // callers of getAvailableOperations cannot change it for all monitors.
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * Create a {@link MultiGetAggregatesNotificationContinuousQueryMonitor}.
     * 
     * @param multiQuery the monitored {@link #getMultiQuery() query}
     * @param queryEngine the query engine of the query
     */
    public MultiGetAggregatesNotificationContinuousQueryMonitor(
            IMultiGetAggregatesNotificationContinuousQuery multiQuery,
            IAggregatesContinuousQueryEngine queryEngine) {
        this.multiQuery = multiQuery;
        this.queryEngine = queryEngine;
        // Statistics follow the engine's enabled state only at construction. Enabling the engine
        // later does not enable an existing monitor's statistics through this code.
        statistics =
                new MultiGetAggregatesNotificationContinuousQueryStatistics(
                        "Statistics for continuous query " + multiQuery.getName());
        // Enabling the query's statistics according to the query engine
        if (this.queryEngine.getStatistics().isEnabled())
            statistics.enableAll();

        // The query name and MDX are captured once; getMdx reads the query on each call, so the
        // two can differ if the underlying query changes.
        StringBuilder sb =
                new StringBuilder().append(multiQuery.getName())
                        .append(":\n")
                        .append(ContinuousQueryMonitoringUtil.indent(2))
                        .append(multiQuery.getUnderlyingQuery().getMdx())
                        .append("\n");
        queryInfo = sb.toString();
        // String.valueOf turns a null MDX into "null" instead of throwing. Only the platform line
        // separator is replaced: on a "\n" system "SELECT\nFROM" becomes "SELECT FROM", while on a
        // "\r\n" system a lone "\n" is kept.
        oneLineMdx = String.valueOf(multiQuery.getUnderlyingQuery().getMdx()).replace(System.lineSeparator(), " ");
        // Context values come from the query's snapshot at construction and are not refreshed.
        contextValuesString =
                ContextUtils.contextValuesToStrings(multiQuery.getContextSnapshot().getContextValues());

    }

    public List<IProperty> getAvailableAttributes() {
        // The second argument of each property is the attribute key; "contextValues" and "GAQs"
        // match the getters below, while "Mdx" uses the display name.
        return Arrays.asList((IProperty) new Property("Mdx"), // Mdx
                new Property("Context values", "contextValues"), // Context Values
                new Property("Continuous GAQ originated from this query", "GAQs") // GAQs
        );
    }

    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    @Override
    public MultiGetAggregatesNotificationContinuousQueryStatistics getStatistics() {
        return statistics;
    }

    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        // This monitor has no children; the empty map is immutable.
        return Collections.<String, IMonitoredComponent>emptyMap();
    }

    @Override
    public String getMdx() {
        return multiQuery.getUnderlyingQuery().getMdx();
    }

    @Override
    public String[] getContextValues() {
        return contextValuesString;
    }

    public String[] getGAQs() {
        List<IGetAggregatesContinuousQuery> group = multiQuery.getUnderlyingQuery().getChildrenGAQs();

        // The array follows the order of the children list; a query with no children gives an
        // empty array.
        String[] res = new String[group.size()];

        int i = 0;
        for (IGetAggregatesContinuousQuery query : group) {
            res[i++] = query.getName();
        }

        return res;
    }

    /**
     * Method to call when an {@link IGetAggregatesContinuousHandler} associated to this query has finished to compute
     * impacts for one event.
     * 
     * @param event the event that was used to compute impacts
     * @param duration the total duration of the computation of the {@link IGetAggregatesContinuousHandler}
     * @see HandlerNodeStatistics#onComputeImpactsFinished(Object)
     */
    public void onComputeImpactsFinished(Object event, long duration) {
        statistics.onComputeImpactsFinished(event, duration);
    }

    /**
     * Method to call when an {@link IGetAggregatesContinuousHandler} associated to this query has finished to fetch
     * query results for all the {@link IGetAggregatesNotificationContinuousQuery queries} linked to it.
     * 
     * @param event the event that was used to compute impacts
     * @param duration the total duration of the evaluation of the {@link IGetAggregatesContinuousHandler}
     */
    public void onQueryEvaluationFinished(Object event, long duration) {
        statistics.onQueryEvaluationFinished(event, duration);
    }

    /**
     * Method to call when the whole event processing is finished.
     * 
     * @param event the event that was used to compute impacts
     * @param streamKey the stream key
     */
    public void onEventProcessingFinished(Object event, String streamKey) {
        statistics.onEventProcessingFinished(event, streamKey);
    }

    /**
     * Method to call when a {@link IGetAggregatesNotificationContinuousQuery child GAQ} associated to this query has
     * notified an {@link IUpdatePublished event}.
     * 
     * @param event the event that was used to compute impacts
     * @param duration the duration of the publication of the notification event for the child GAQ
     */
    public void onChildUpdatePublicationFinished(Object event, long duration) {
        statistics.recordUpdatePublicationDuration(event, duration);
    }

    /**
     * Method to call when a {@link IMultiGetAggregatesNotificationContinuousQuery query} associated to this query has
     * notified an {@link IUpdatePublished event} to the listeners corresponding to each child GAQ on the query.
     * 
     * @param event the event that was used to compute impacts
     * @param streamKey the stream key
     * @param epochId the epoch id
     */
    public void onUpdatePublicationFinished(Object event, String streamKey, long epochId) {
        // The statistics are updated before logging, so the latest durations read in
        // logContinuousQueryTiming include this event.
        statistics.onUpdatePublicationFinished(event, streamKey);
        if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
            // Timing is collected only when the collector is enabled.
            logContinuousQueryTiming(epochId);
        }
    }

    protected void logContinuousQueryTiming(long epochId) {
        // The durations are read when the collector calls this lambda, not when it is passed in.
        QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_CONTINUOUS,
                () -> {
                    long computeImpactsDuration =
                            statistics.getLatestComputeImpactsDuration().getTiming();
                    long computeUpdatesDuration =
                            statistics.getLatestQueryEvaluationDuration().getTiming();
                    long notifyUpdatesDuration =
                            statistics.getLatestQueryUpdatePublicationDuration().getTiming();

                    ContinuousMdxTiming queryTime = new ContinuousMdxTiming();
                    queryTime.setComputeImpactTiming(computeImpactsDuration);
                    queryTime.setComputeUpdatesTiming(computeUpdatesDuration);
                    queryTime.setNotifyUpdatesTiming(notifyUpdatesDuration);
                    queryTime.setQueryId(multiQuery.getName());
                    queryTime.setMdx(oneLineMdx);
                    // The same array held by this monitor is handed over, not a copy.
                    queryTime.setContextValues(getContextValues());
                    queryTime.setEpochId(epochId);
                    return queryTime;
                });
    }

    /**
     * Method to call when a {@link IGetAggregatesNotificationContinuousQuery query} associated to this query register
     * on a new stream.
     * 
     * @param streamKey the stream which the query registered on
     */
    public void onRegisteredOnStream(String streamKey) {
        statistics.onRegisteredOnStream(streamKey);
    }

    /**
     * Method to call when a {@link IGetAggregatesNotificationContinuousQuery query} associated to this query
     * unregisters of a stream.
     * 
     * @param streamKey the stream which the query unregistered from
     */
    public void onUnregisteredFromStream(String streamKey) {
        statistics.onUnregisteredFromStream(streamKey);
    }

    @Override
    public boolean hasRegisteredOnStream(String stream) {
        return statistics.getStreams().contains(stream);
    }

    /**
     * @return the wrapped {@link IMultiGetAggregatesNotificationContinuousQuery query} monitored
     */
    public IMultiGetAggregatesNotificationContinuousQuery getMultiQuery() {
        return multiQuery;
    }

    ///// OPERATIONS ///////

    @SuppressWarnings("unused")
    public String report() {
        // The labels say ms, but each value is printed through %s, so its own string form decides
        // how it is shown.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s: %s\n", "Query name", multiQuery.getName()))
                .append("\n")
                .append(String.format("%s: %s\n", "Mdx", getMdx()))
                .append(String.format("%s: %s\n", "Registered on streams", statistics.getStreams()))
                .append("-----------------------------------------------\n")
                .append("LATEST TIME:\n")
                .append(String.format("%s: %s\n", "Compute impacts - latest (ms)",
                        statistics.getLatestComputeImpactsDuration()))
                .append(String.format("%s: %s\n", "Evaluation - latest (ms)",
                        statistics.getLatestQueryEvaluationDuration()))
                .append(String.format("%s: %s\n", "Publication - latest (ms)",
                        statistics.getLatestQueryUpdatePublicationDuration()))
                .append(String.format("%s: %s\n", "Total - latest (ms)",
                        statistics.getLatestQueryTotalDuration()))
                .append("-----------------------------------------------\n")
                .append("MAX TIME:\n")
                .append(String.format("%s: %s\n", "Compute impacts - max (ms)",
                        statistics.getMaxComputeImpactsDuration()))
                .append(String.format("%s: %s\n", "Evaluation - max (ms)",
                        statistics.getMaxQueryEvaluationDuration()))
                .append(String.format("%s: %s\n", "Publication - max (ms)",
                        statistics.getMaxQueryUpdatePublicationDuration()))
                .append(String.format("%s: %s\n", "Total - max (ms)",
                        statistics.getMaxQueryTotalDuration()))
                .append("-----------------------------------------------\n")
                .append("TIMING PER STREAMS:\n")
                .append("Latest query event processing time by stream")
                .append("\n")
                .append(ContinuousQueryMonitoringUtil.makeTimingByStreamString(
                        statistics.getLatestQueryTotalDurationByStream()))
                .append("Avg query event processing time by stream")
                .append("\n")
                .append(ContinuousQueryMonitoringUtil.makeTimingByStreamString(
                        statistics.getAvgQueryTotalDurationByStream()));
        return sb.toString();
    }

    public void reportLastEventStatistics(StringBuilder sb, String streamKey) {
        // Nothing is appended when this query is not registered on the given stream.
        if (statistics.getStreams().contains(streamKey)) {
            sb.append(String.format("%s: %s\n", "Query name", multiQuery.getName()))
                    .append(String.format("%s: %s\n", "Mdx", getMdx()))
                    .append(String.format("%s: %s\n", "Registered on streams", statistics.getStreams()))
                    .append(String.format("%s: %s\n", "Compute impacts - latest (ms)",
                            statistics.getLatestComputeImpactsDuration()))
                    .append(String.format("%s: %s\n", "Evaluation - latest (ms)",
                            statistics.getLatestQueryEvaluationDuration()))
                    .append(String.format("%s: %s\n", "Publication - latest (ms)",
                            statistics.getLatestQueryUpdatePublicationDuration()))
                    .append(String.format("%s: %s\n", "Total - latest (ms)",
                            statistics.getLatestQueryTotalDuration()));
        }
    }

    @Override
    public String getQueryInfo() {
        return queryInfo;
    }
}
