package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Monitoring node for the service handling the registered {@link IMultiGetAggregatesNotificationContinuousQuery queries}
 * , linked to an {@link IAggregatesContinuousQueryEngine}.
 * 
 * Children are {@link MultiGetAggregatesNotificationContinuousQueryMonitor MultiGetAggregatesNotificationContinuousQueryMonitors}.
 * 
 * @see AContinuousQueryMonitorsGrouper
 * 
 */
public class MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper
        extends
        AContinuousQueryMonitorsGrouper<MultiGetAggregatesNotificationContinuousQueryMonitor>
        implements
        IMonitoredComponent {

    /**
     * Query engine this instance is handling the monitoring for.
     */
    protected final AAggregatesContinuousQueryEngine queryEngine;

    /**
     * Constructor.
     * 
     * @param queryEngine query engine this instance is handling the monitoring for
     */
    public MultiGetAggregatesNotificationContinuousQueryMonitorsGrouper(AAggregatesContinuousQueryEngine queryEngine) {
        this.queryEngine = queryEngine;
    }

    @Override
    public int getNbOfContinuousQueries() {
        // The count comes from the engine, not from the size of the children map.
        return queryEngine.getNbOfMultiQueries();
    }

    @Override
    public Map<String, MultiGetAggregatesNotificationContinuousQueryMonitor> getMonitoredChildren() {
        // The engine's monitors are copied into a new map, so callers can change the result
        // without touching the engine's registry. The copy reflects the registry at the time of
        // the call.
        Map<String, MultiGetAggregatesNotificationContinuousQueryMonitor> children =
                new HashMap<String, MultiGetAggregatesNotificationContinuousQueryMonitor>();
        for (Map.Entry<String, MultiGetAggregatesNotificationContinuousQueryMonitor> entry : queryEngine
                .getMultiQueryMonitors().entrySet())
            children.put(entry.getKey(), entry.getValue());
        return children;
    }

    @Override
    protected Set<String> getStreams() {
        // A key set view follows its map, so later stream registrations on the engine show up in
        // the returned set.
        return queryEngine.getStreams().keySet();
    }

    @Override
    protected String getComponentType() {
        return "continuous MDX queries";
    }

    /**
     * @param list collection to populate with {@link MultiGetAggregatesNotificationContinuousQueryMonitor#getQueryInfo() query infos}
     */
    @Override
    public void getQueriesInfo(List<String> list) {
    	 // Query infos are appended to the caller's list, which is not cleared first, so repeated
    	 // calls accumulate entries.
    	 for(MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor:queryEngine.getMultiQueryMonitors().values()) {
             list.add(multiQueryMonitor.getQueryInfo());
         }
    }
}
