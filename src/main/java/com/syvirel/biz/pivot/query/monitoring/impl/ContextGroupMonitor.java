package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Monitoring for context group
 */
public class ContextGroupMonitor implements IMonitoredComponent {

    /** Related query engine */
    protected final AAggregatesContinuousQueryEngine engine;

    /** Related context snapshot */
    protected final IContextSnapshot contextSnapshot;

    /** Context snapshot branch */
    protected final String branch;

    /** Context group's id */
    protected final int contextGroupId;

    /** Number of currently registered queries for each stream */
    protected final TObjectIntHashMap<String> streamNbRegisteredQueries = new TObjectIntHashMap<String>();

    /** statistics */
    protected final ContextGroupStatistics statistics;

    /** grouping module */
    protected final GetAggregatesContinuousQueryMonitorsGrouper cQueryMonitorsGrouper;

    /** Continuous query monitors, by query name */
    protected final Map<String, GetAggregatesContinuousQueryMonitor> cQueryMonitors = new HashMap<String, GetAggregatesContinuousQueryMonitor>();

    /** operations */
    protected static final List<IOperationInfo> availableOperations;
    static {
        List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();
        _availableOperations.add(new SimpleCallOperationInfo("report", "Report all statistics of the context group", String.class));
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * Constructor
     *
     * @param queryEngine related query engine
     * @param contextGroupId context group id
     * @param contextSnapshot context snapshot
     */
    public ContextGroupMonitor(
            AAggregatesContinuousQueryEngine  queryEngine,
            int contextGroupId,
            IContextSnapshot contextSnapshot) {
        this.contextGroupId = contextGroupId;
        this.contextSnapshot = contextSnapshot;
        // The snapshot must hold an IBranch; its name is read once here and cached, so later
        // branch changes in the snapshot are not seen.
        this.branch = contextSnapshot.get(IBranch.class).getName();
        this.statistics = new ContextGroupStatistics("Monitor for the context group " + contextGroupId);
        // The grouper is handed this monitor while the engine field is still unassigned.
        this.cQueryMonitorsGrouper = new GetAggregatesContinuousQueryMonitorsGrouper(this);
        this.engine = queryEngine;

        // Statistics follow the engine's state only at creation time; nothing in this class
        // enables or disables them later.
        if (this.engine.getStatistics().isEnabled()) {
            this.statistics.enableAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IProperty> getAvailableAttributes() {
        // Each attribute name matches a public getter below: getStreams, getContextValues,
        // getBranch and getNbOfContinuousQueries.
        return Arrays.asList(
                new Property("Streams"), // get all streams related to the snapshot
                new Property("Context Values","ContextValues"), // get all ContextValues related to the snapshot
                new Property("Branch", "Branch"), // snapshot branch
                new Property("Nb of Continuous Queries", "NbOfContinuousQueries")); // number continuous queries related to this context group.
    }

    /**
     * @return managed context snapshot context values
     */
    public String[] getContextValues () {
        return ContextUtils.contextValuesToStrings(contextSnapshot.getContextValues());
    }

    /**
     @return managed context snapshot branch
     */
    public String getBranch () {
        return branch;
    }

    /**
     * @return all streams known by this context group
     */
    public String[] getStreams () {
        // These are the streams whose context node is linked in the statistics, not the streams
        // counted by getRegisteredStreams.
        Set<String> streams = statistics.getStreams();
        return streams.toArray(new String[0]);
    }

    public int getNbOfContinuousQueries() {
        // Monitors are keyed by query name, so two queries with the same name count once.
        return cQueryMonitors.size();
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    @Override
    public ContextGroupStatistics getStatistics() {
        return statistics;
    }

    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        // A new map is built on each call, and the LinkedHashMap keeps the single "By GAQ" child
        // in a stable order.
        Map<String, IMonitoredComponent> children = new LinkedHashMap<String, IMonitoredComponent>();
        children.put("By GAQ", cQueryMonitorsGrouper);
        return children;
    }

    /**
     * Grouping all steps that have to be done when registrations finished in certain stream
     * @param streamKey related stream
     */
    public void onRegistrationFinished(String streamKey) {
        // Timing is recorded only when statistics are enabled, but the per-stream registration
        // count below is always kept.
        if (statistics.isEnabled()) {
            statistics.onRegistrationFinished(streamKey);
        }
        // Increments the stream's count, or stores 1 if the stream is absent, e.g. three
        // registrations on one stream give 3.
        streamNbRegisteredQueries.adjustOrPutValue(streamKey, 1, 1);
    }

    /**
     * Grouping all steps that have to be done when unregistrations finished in certain stream
     * @param streamKey related stream
     */
    public void onUnregistrationFinished(String streamKey) {
        if (statistics.isEnabled()) {
            statistics.onUnregistrationFinished(streamKey);
        }
        // Trove's adjustValue changes nothing when the stream is absent.
        streamNbRegisteredQueries.adjustValue(streamKey, -1);

        // Dropping the entry at zero keeps getRegisteredStreams limited to streams with at least
        // one registered query.
        if (streamNbRegisteredQueries.get(streamKey) == 0) {
            streamNbRegisteredQueries.remove(streamKey);
        }
    }

    /**
     * Grouping all steps that have to be done after processing an event in certain stream
     * @param streamKey related stream
     */
    public void onEventProcessed(String streamKey) {
        if (statistics.isEnabled()) {
            statistics.onEventFinished(streamKey);
        }
    }

    /**
     * Create the monitor of the query and add it to the tracking structures
     * @param cQuery the query to register (notification query)
     */
    public void registerContinuousGAQ(IGetAggregatesContinuousQuery cQuery) {
        // build the monitor
        GetAggregatesContinuousQueryMonitor cGAQMonitor = new GetAggregatesContinuousQueryMonitor(cQuery, this);

        // register the new monitor
        cQueryMonitors.put(cQuery.getName(), cGAQMonitor);
    }

    /**
     * Called when an underlying continuous query gets unregistered.
     *
     * @param cQueryName related underlying continuous query name
     */
    public void unregisterContinuousGAQ(String cQueryName) {
        // Removing an unknown name leaves the map unchanged.
        cQueryMonitors.remove(cQueryName);
    }

    /**
     * @return all continuous GAQ monitors of the underlying continuous queries
     */
    public Map<String, GetAggregatesContinuousQueryMonitor> getContinuousGAQMonitors() {
        // Returns the live map, so changes made by callers affect this monitor.
        return cQueryMonitors;
    }

    /**
     * @param cQueryName name of the related underlying continuous query
     *
     * @return the continuous GAQ monitor of the corresponding underlying continuous query
     */
    public GetAggregatesContinuousQueryMonitor getContinuousGAQMonitor(String cQueryName) {
        // Returns null when no query with that name is registered.
        return cQueryMonitors.get(cQueryName);
    }

    /**
     * @return the related context group id
     */
    public int getContextGroupId() {
        return contextGroupId;
    }

    /**
     * Called when a new stream packet is managed by the engine
     * @param streamKey related stream
     * @param contextNode context node related to state of the stream in the context group
     */
    public void registerContextNode(String streamKey, ContextNode<?> contextNode) {
        statistics.registerContextNode(streamKey, contextNode);
    }

    /**
     * Called when a stream packet is dropped by the engine
     * @param streamKey related stream
     */
    public void unregisterContextNode(String streamKey) {
        statistics.unregisterContextNode(streamKey);
    }

    /**
     * @return all streams that are known by this context group
     */
    public Set<String> getRegisteredStreams() {
        // This is the live key set of the count map; it holds only streams with a count above
        // zero.
        return streamNbRegisteredQueries.keySet();
    }

    /**
     * Build the global report on the context group
     * @return the global report on the context group
     */
    public String report() {
        StringBuilder sb = new StringBuilder();
        // The report always lists the top 5 queries by event timing, whatever K other callers use.
        sb.append("Context-").append(contextGroupId).append("\n")
                .append(String.format("%s: %s\n", "Context values", contextValuesAsString()))
                .append(String.format("%s: %s\n", "Events - latest (ms)", statistics.getLatestEventDuration()))
                .append(String.format("%s: %s\n", "Events - max (ms)", statistics.getMaxEventDuration()))
                .append(String.format("%s: %s\n", "Events - max avg (ms)", statistics.getMaxAvgEventDuration()))
                .append("-----------------------------------------------\n")
                .append(cQueryMonitorsGrouper.getTopK(5, ProcessingStepTiming.EVENT));
        return sb.toString();
    }

    /**
     * @return the string representation of the related context values
     */
    protected String contextValuesAsString() {
        // Starting with a newline puts each value on its own indented line under the label, e.g.
        // "Context values: \n\tA\n\tB\n".
        StringBuilder sb = new StringBuilder("\n");
        String indentation = "\t";
        String[] cv = getContextValues();
        for (String c : cv) {
            sb.append(indentation).append(c).append("\n");
        }

        return sb.toString();
    }

    /**
     * Get the top K continuous Get Aggregates Query related to this context group
     * @param topK the K in top K
     * @param aggregationType the timing aggregation type to use
     * @param processingStepTiming the processing step timing to order the aggregate by
     * @return the ordered report
     */
    public String getTopKGAQ(int topK,
                             TimingAggregationType aggregationType,
                             ProcessingStepTiming processingStepTiming) {
        // call the grouper
        return cQueryMonitorsGrouper.getTopK(topK, aggregationType, processingStepTiming).buildOutput(1);
    }

    /**
     * Called in order to get the operation info of the underlying continuous queries found in this context group.
     * @param list the list to add the operation info to it
     */
    public void getUnderlyingContinuousQueriesInfo(final List<String> list) {
        // Adds the info of every query in this group to the caller's list.
        cQueryMonitorsGrouper.getQueriesInfo(list);
    }
}
