package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group collection of Active ContextGroupMonitors.
 *
 */
public class ContextGroupMonitorsGrouper extends AMonitorsGrouper<ContextGroupMonitor> implements IMonitoredComponent {

    /** The expected available processing step timing from which context monitors may report individual processing timings*/
    protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = { ProcessingStepTiming.EVENT, };

    /** query engine monitored*/
    protected final AAggregatesContinuousQueryEngine queryEngine;

    /**
     * Constructor
     *
     * @param queryEngine the monitored query engine
     */
    public ContextGroupMonitorsGrouper(AAggregatesContinuousQueryEngine queryEngine) {
        // Context group monitors are read from the engine on each call rather than held here.
        this.queryEngine = queryEngine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IProperty> getAvailableAttributes() {
        // The single attribute matches getNbOfContextGroups.
        return Arrays.asList(
                new Property("NbOfContextGroups")
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, ContextGroupMonitor> getMonitoredChildren() {
        // A new map is built on each call, so children reflect the engine's monitors at the time
        // of the call.
        final Map<String, ContextGroupMonitor> children = new HashMap<String, ContextGroupMonitor>();

        queryEngine.getContextGroupMonitors().forEachEntry(new TIntObjectProcedure<ContextGroupMonitor>() {

            @Override
            public boolean execute(int key, ContextGroupMonitor value) {
                // Children are named "Context-" followed by the group id, the same prefix used in
                // ContextGroupMonitor.report.
                children.put("Context-" + key, value);
                // Returning true continues the iteration over every entry.
                return true;
            }
        });
        return children;
    }

    /**
     * Get number of context groups
     * @return number of context groups managed by the engine
     */
    public int getNbOfContextGroups() {
        // This count comes from the registry, not from the monitor map used by
        // getMonitoredChildren, so the two can differ.
        return queryEngine.getRegistry().getNbOfContextGroups();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getChildDuration(ContextGroupMonitor child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        // Only the LATEST aggregation on the EVENT step yields a timing; every other combination
        // returns -1.
        ContextGroupStatistics statistics = child.getStatistics();
        switch (aggregationType) {
            case LATEST :
                switch (processingStepTiming) {
                    case EVENT:
                        return statistics.getLatestEventDuration().getTiming();
                    default:
                        return -1L;
                }
            default:
                return -1L;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getComponentType() {
        // Used as the label of the top K result holder.
        return "context groups";
    }

    /**
     * Perform top k of context groups and the concerned underlying get aggregates continuous queries.
     * @param topK the topK
     * @return the report of the top K context groups and their continuous queries
     *
     */
    @Override
    public String getTopKAsString(int topK) {
        // A K of zero or less returns this message instead of a report.
        if (topK <= 0) {
            return "K must be a positive integer";
        }

        StringBuilder sb = new StringBuilder();

        // Ranks context groups by the duration of their latest event.
        TopKResultHolder topKContextResultHolder = new TopKResultHolder(getComponentType(), topK);
        // get top context groups for lastest event timing
        doCalculateTopK(topKContextResultHolder, topK, TimingAggregationType.LATEST, ProcessingStepTiming.EVENT);

        // we are using latest event duration attribute of the context group monitoring
        // now we have the top K context groups. For each context group get their concerned get aggregates continuous queries
        // with their latest event duration
        sb.append(topKContextResultHolder).append("-----------------------------------------------\n");

        // Each ranked group then lists its own top queries below the group ranking.
        getTopKGAQsOrderedByContext(sb, topKContextResultHolder);

        return sb.toString();
    }

    /**
     * Report Top K continuous GAQs as found through the context group monitoring.
     *
     * @param sb string builder where report is stored
     * @param topKContext the holder of the topK calculation
     */
    protected void getTopKGAQsOrderedByContext(StringBuilder sb, TopKResultHolder topKContext) {
        // When no context group was ranked there is nothing to list, so no header or separator is
        // written.
        if (topKContext.getNbResult() == 0) {
            return;
        }

        TIntObjectMap<ContextGroupMonitor> contextGroups = queryEngine.getContextGroupMonitors();
        final TimingAggregationType aggregationType = TimingAggregationType.LATEST;
        // Results are grouped by name; only the single "default" group read below is expected.
        THashMap<String, List<TimingWithIdentifier>> topContextGroups = topKContext.getByProcessingStep(aggregationType, ProcessingStepTiming.EVENT);

        assert topContextGroups.size() == 1;

        // The header says 5 because each group lists at most 5 queries, independent of the K used
        // to rank the groups.
        sb.append(String.format(
                "Top %d %s with the longest %s %s\n",
                5,
                "continuous GAQs",
                aggregationType,
                "total event processing time ordered by their context group"));

        for (TimingWithIdentifier topContextGroupTiming : topContextGroups.get("default")) {
            // The ranked identifier carries the group id; Integer.valueOf throws
            // NumberFormatException when it is not numeric.
            String contextGroupId = ContinuousQueryMonitoringUtil.getPluginKey(topContextGroupTiming.getIdentifier());
            ContextGroupMonitor contextGroup = contextGroups.get(Integer.valueOf(contextGroupId));
            sb.append(String.format("%s: %s\n", "Context", contextGroupId))
                    .append(contextGroup.getTopKGAQ(5, aggregationType, ProcessingStepTiming.EVENT));
        }

        sb.append("-----------------------------------------------\n");
    }



    /**
     * For each context group add their concerned underlying continuous queries.
     * @param list the list
     */
    public void getUnderlyingContinuousQueriesInfo(final List<String> list) {
        // Queries are appended group by group in the engine map's iteration order.
        queryEngine.getContextGroupMonitors().forEachValue(new TObjectProcedure<ContextGroupMonitor>() {
            @Override
            public boolean execute(ContextGroupMonitor contextGroupMonitor) {
                contextGroupMonitor.getUnderlyingContinuousQueriesInfo(list);
                // Returning true visits every context group.
                return true;
            }
        });
    }

    @Override
    protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
        // Only EVENT timings are reported by context group monitors, matching getChildDuration.
        return PROCESSING_STEP_TIMINGS;
    }
}
