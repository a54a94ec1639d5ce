/*
 * Gathers the streams of type "GET_AGGREGATES" under one monitoring node. It holds no streams
 * itself: each call to getStreams rescans the parent's full stream map and filters it by type. The
 * stream count, the child map and the printed query list therefore show the parent's state at the
 * time of the call. The node exposes a type and stream-count attribute pair and a single
 * "queryPrinter" operation.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.streaming.impl.GetAggregatesStream;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.tech.streaming.IStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitored component grouping the GetAggregates streams
 */
public class GetAggregatesStreamsGrouper implements IMonitoredComponent {

    protected final StreamingServiceMonitor parent;

    /**
     * Representing {@link GetAggregatesStreamsGrouper} manually-added operations.
     */
    protected final static List<IOperationInfo> availableOperations = buildAvailableOperations();

    /**
     * Construct available operations.
     *
     * @return list
     */
    private static List<IOperationInfo> buildAvailableOperations() {
        List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();
        // The operation name must match the public method queryPrinter, which takes no arguments
        // and returns a String.
        _availableOperations.add(new OperationInfo("queryPrinter", "Print queries", new String[] {}, new Class<?>[] {}, String.class));
        return Collections.unmodifiableList(_availableOperations);
    }

    public GetAggregatesStreamsGrouper(StreamingServiceMonitor parent) {
        this.parent = parent;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        // The second argument of each Property, "type" and "nbStreams", lines up with the getters
        // getType and getNbStreams.
        return Arrays.asList(new IProperty[] { new Property("Node Type", "type"), new Property("Number of streams", "nbStreams") });
    }

    public String getType() {
        return "GET_AGGREGATES";
    }

    public int getNbStreams() {
        return getStreams().size();
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    @Override
    public IStatistics getStatistics() {
        // This node keeps no statistics and reports null.
        return null;
    }

    @Override
    public Map<String, GetAggregatesStream> getMonitoredChildren() {
        return getStreams();
    }

    public Map<String, GetAggregatesStream> getStreams() {
        Map<String, GetAggregatesStream> res = new HashMap<String, GetAggregatesStream>();
        Map<String, IStream<?>> streams = parent.getAllStreams();
        for (Map.Entry<String, IStream<?>> entry : streams.entrySet()) {
            // Matching is by the stream's type string. The cast assumes every stream of that type
            // is a GetAggregatesStream.
            if (entry.getValue().getType().equals("GET_AGGREGATES")) {
                res.put(entry.getKey(), (GetAggregatesStream) entry.getValue());
            }
        }
        return res;
    }

    /**
     * Print the queries of all the registered GetAggregates streams.
     *
     * @return the printed queries
     */
    public String queryPrinter() {
        StringBuilder sb = new StringBuilder();

        sb.append(getType()).append(" queries:\n");
        getRegisteredQueries(sb);

        return sb.toString();
    }

    protected void getRegisteredQueries(StringBuilder sb) {
        // Entries are numbered from 1 in HashMap iteration order, which is not stable between
        // calls. Two streams give lines such as "1) <id>: <query>" and "2) <id>: <query>".
        int counter = 1;
        for (GetAggregatesStream stream : getStreams().values()) {
            sb.append(counter + ") " + stream.getStreamId() + ": " + stream.getQuery() + "\n");
            counter += 1;
        }
    }
}
