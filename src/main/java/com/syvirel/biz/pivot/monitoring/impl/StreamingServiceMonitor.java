/*
 * Exposes stream control for a streaming service as a monitored component. It can list, stop,
 * pause and resume one stream or all of them, push a maximum result size to GetAggregates streams,
 * and find the stream node that owns a continuous query. Each operation fetches the current
 * streams from the StreamingService through getAllStreams, which yields an empty map while no
 * service is set. Child components are kept in monitoredChildren under fixed group names: the long
 * polling service, the stream registers, a GetAggregates grouper and the snapshot service.
 * setGAQMaxResultSize and getOriginalStreamNode read these entries back and cast them, so they
 * rely on setStreamRegisters having filled them first.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.selsaren.logging.MessagesStreaming;
import com.syvirel.biz.pivot.monitoring.IStreamSnapshotService;
import com.syvirel.biz.pivot.monitoring.IStreamingServiceMonitor;
import com.syvirel.biz.pivot.streaming.IDrillthroughStreamNode;
import com.syvirel.biz.pivot.streaming.IMdxStreamNode;
import com.syvirel.biz.pivot.streaming.impl.DrillthroughStreamRegister;
import com.syvirel.biz.pivot.streaming.impl.GetAggregatesStream;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamRegister;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.tech.streaming.ILongPollingService;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamingService;
import com.syvirel.tech.streaming.impl.StreamingService;
import com.syvirel.tech.streaming.sharing.IStreamRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

public class StreamingServiceMonitor implements IStreamingServiceMonitor {
	
	/* The name of the group of streams using GetAggregate query service */
	protected static final String GET_AGGREGATES_STREAMS = "GetAggregates streams";
	/* The name of the group of streams using Drillthrough stream nodes */
	protected static final String DRILLTHROUGH_STREAMS = "Drillthrough streams with or without Mdx query";
	/* The name of the group of streams based on Mdx query */
	protected static final String MDX_STREAMS = "MDX Streams";

	/** Logger */
	protected final static Logger LOGGER = MessagesStreaming.getLogger();

	/** The long polling service */
	protected ILongPollingService longPollingService;

	/** The streaming service **/
	protected StreamingService streamingService;

	/** Collection of child monitor */
	protected final Map<String, IMonitoredComponent> monitoredChildren = new HashMap<String, IMonitoredComponent>();
	
	/** The stream snapshot service */
	protected IStreamSnapshotService streamsSnapshotService;

	/** The list of available operations */
	protected static final List<IOperationInfo> availableOperations;

	/** Static initializer for available operations. */
	static {
		// Each entry names a public method of this class, with its label, parameter names and
		// parameter types; the last argument is String.class for the String-returning operations
		// and null for setGAQMaxResultSize, which returns nothing.
		List<IOperationInfo> operations = new ArrayList<IOperationInfo>();

		operations.add(new SimpleCallOperationInfo("stopAllStreams",
				"Stop all streams", String.class));
		operations
				.add(new OperationInfo("stopStream", "Stop stream",
						new String[] { "stream" }, new Class<?>[] { String.class },
						String.class));
		operations.add(new SimpleCallOperationInfo("pauseAllStreams",
				"Pause all streams", String.class));
		operations.add(new OperationInfo("pauseStream", "Pause stream",
				new String[] { "stream" }, new Class<?>[] { String.class },
				String.class));
		operations.add(new SimpleCallOperationInfo("resumeAllPausedStreams",
				"Resume all paused streams", String.class));
		operations.add(new OperationInfo("resumeStream", "Resume a paused stream",
				new String[] { "stream" }, new Class<?>[] { String.class },
				String.class));
		operations.add(new OperationInfo("getOriginalStreamNode",
				"Retrieve the stream node corresponding to a continuous query",
				new String[] { "continuousQueryName" }, new Class<?>[] { String.class },
				String.class));

		operations.add(new OperationInfo("setGAQMaxResultSize", 
				"The maximum result size for GetAggregatesQuery. If a result size is larger than this an exception will be thrown and the query will be unsubscribed", 
				new String[] {"maxResultSize"}, new Class<?>[] {int.class}, null));
		
		// The list is built once and shared by every instance, so it is wrapped to stop callers of
		// getAvailableOperations from changing it.
		availableOperations = Collections.unmodifiableList(operations);
	}

	/**
	 * Leaves both services null; getAllStreams then returns an empty map until setStreamingService
	 * is called.
	 */
	public StreamingServiceMonitor() {

	}

	public StreamingServiceMonitor(StreamingService streamingService) {
		this(streamingService, null);
	}
	
	/**
	 * Unlike setStreamsSnapshotService, this only stores the snapshot service and does not add it
	 * to monitoredChildren.
	 */
	public StreamingServiceMonitor(StreamingService streamingService, IStreamSnapshotService streamsLoadingService) {
		this.streamingService = streamingService;
		this.streamsSnapshotService = streamsLoadingService;
	}

	@Override
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		// Returns the live map rather than a copy, so a caller's changes alter this monitor's
		// children.
		return this.monitoredChildren;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays
				.asList((IProperty) new Property("Streams"));
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public void setLongPollingService(ILongPollingService longPollingService) {
		this.longPollingService = longPollingService;

		// The field is set in every case, but the service is listed as a child only when it is
		// itself a monitored component.
		if (longPollingService instanceof IMonitoredComponent) {
			monitoredChildren.put("LongPolling",
					(IMonitoredComponent) longPollingService);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setStreamRegisters(List<IStreamRegister> registers) {

		// The raw Map casts let a register be stored where IMonitoredComponent values are
		// declared; getOriginalStreamNode later casts these entries to MdxStreamRegister and
		// DrillthroughStreamRegister. A later register of the same type replaces an earlier one.
		for (IStreamRegister register : registers) {
			if (register.getType().equals("MDX")) {
				((Map) monitoredChildren).put( MDX_STREAMS, register);
			} else if (register.getType().equals("DRILLTHROUGH")) {
				((Map) monitoredChildren).put( DRILLTHROUGH_STREAMS, register);
			} else {
				// Throwing here leaves any registers already stored in the map, but the
				// GetAggregates grouper is not added.
				throw new QuartetRuntimeException("Unknown stream register type: "
						+ register.getType() + ", supported type: " + "MDX"
						+ ", " + "DRILLTHROUGH");
			}
		}

		// Added after all the registers on each call, replacing any grouper from an earlier call;
		// the grouper is given this monitor.
		monitoredChildren.put(GET_AGGREGATES_STREAMS, new GetAggregatesStreamsGrouper(
				this));

	}

	@Override
	public void setStreamingService(IStreamingService streamingService) {
		// The cast means that any IStreamingService other than a StreamingService fails here with
		// a ClassCastException.
		this.streamingService = (StreamingService) streamingService;
	}
	
	/**
	 * Setter for the streamsSnapshotService.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setStreamsSnapshotService(IStreamSnapshotService streamsSnapshotService) {
		// Also registered as a child under a fixed name, so a second call replaces the first
		// entry.
		this.streamsSnapshotService = streamsSnapshotService;
		((Map) monitoredChildren).put("Stream snapshot service", this.streamsSnapshotService);
	}

	@Override
	public String[] getStreams() {

		Map<String, IStream<?>> streams = this
				.getAllStreams();

		// Stream ids are map keys and so are unique, which means the sorted set has the same size
		// as the array.
		String[] res = new String[streams.size()];
		TreeSet<String> sortedStream = new TreeSet<String>();
		for (String streamId : streams.keySet()) {
			sortedStream.add(streamId);
		}
		int index = 0;

		for (String streamId : sortedStream) {
			// Each entry reads as "id - type", sorted by id, so ids "b" and "a" come out as "a -
			// …" then "b - …".
			res[index++] = streamId + " - " + streams.get(streamId).getType();
		}

		return res;
	}

	/**
	 * Returns all streams in the system, no matter what their type is.
	 * 
	 * @return allStreams A map where key = stream id, value = stream
	 */
	protected Map<String, IStream<?>> getAllStreams() {
		// Without this guard the operations on a monitor built with the no-arg constructor would
		// have no service to read from.
		if(streamingService==null)
			return Collections.emptyMap();
		return streamingService.getStreams();

	}

	@Override
	public String stopAllStreams() throws AgentException {

		Map<String, IStream<?>> streams = this
				.getAllStreams();

		int count = 0;
		// Only STARTED streams count; paused streams are not stopped by this loop.
		for (IStream<?> stream : streams.values()) {
			if (doStopStream(stream)) {
				count++;
			}
		}
		return count + " streams have been stopped.";
	}

	/**
	 * Returns true only when the stream was STARTED and stop was called, which is how the callers
	 * count or report success.
	 */
	protected boolean doStopStream(IStream<?> stream) throws AgentException {
		if (stream.getStatus() == IAgent.State.STARTED) {
			stream.stop();
			return true;
		}
		return false;
	}

	@Override
	public String stopStream(String streamName) throws AgentException {

		Map<String, IStream<?>> streams = this
				.getAllStreams();

		// The lookup key is the bare stream id, not the "id - type" text that getStreams returns.
		IStream<?> stream = streams.get(streamName);
		if (stream != null) {
			if (doStopStream(stream)) {
				return "Stream " + streamName + " is successfully stopped.";
			} else {
				return "The stream " + streamName + " is not successfully stopped.";
			}

		} else {
			return "Unknown stream: " + streamName;
		}

	}

	@Override
	public String pauseAllStreams() throws AgentException {
		Map<String, IStream<?>> streams = this
				.getAllStreams();

		int count = 0;
		for (IStream<?> stream : streams.values()) {
			if (doPauseStream(stream)) {
				count++;
			}
		}
		return count + " streams have been paused.";
	}
	
	/**
	 * Sets a global maximum result size for any GetAggregatesStream.
	 * If any GetAggregatesStream is using a query with a larger result size 
	 * an exception will be thrown and the continuous query will be unsubscribed.
	 * 
	 * @param maxResultSize the maximum result size
	 */
	public void setGAQMaxResultSize(int maxResultSize) {
		
		// The value is set on the service first and then pushed to each GetAggregatesStream the
		// grouper currently lists, so this needs both setStreamingService and setStreamRegisters
		// to have run.
		this.streamingService.setMaxResultSize(maxResultSize);
		
		GetAggregatesStreamsGrouper gaqStreamsGrouper = (GetAggregatesStreamsGrouper) monitoredChildren.get(GET_AGGREGATES_STREAMS);

		for(GetAggregatesStream gaqStream : gaqStreamsGrouper.getStreams().values()) {
			gaqStream.setMaxResultSize(maxResultSize);
		}
	}

	/**
	 * Only a STARTED stream is paused; a stream in any other state leaves this returning false.
	 */
	protected boolean doPauseStream(IStream<?> stream) throws AgentException {
		if (stream.getStatus() == IAgent.State.STARTED) {
			stream.pause();
			return true;
		}
		return false;
	}

	@Override
	public String pauseStream(String streamName) throws AgentException {
		Map<String, IStream<?>> streams = this
				.getAllStreams();

		IStream<?> stream = streams.get(streamName);
		if (stream != null) {
			if (doPauseStream(stream)) {
				return "Stream " + streamName + " is successfully paused.";
			} else {
				return "The stream " + streamName + " is not successfully paused.";
			}

		} else {
			return "Unknown stream: " + streamName;
		}
	}

	@Override
	public String resumeAllPausedStreams() throws AgentException {
		Map<String, IStream<?>> streams = this
				.getAllStreams();

		int count = 0;
		for (IStream<?> stream : streams.values()) {
			if (doResumeStream(stream)) {
				count++;
			}
		}
		return count + " streams have been resumed.";
	}

	/**
	 * The mirror of doPauseStream: only a PAUSED stream is resumed.
	 */
	protected boolean doResumeStream(IStream<?> stream) throws AgentException {
		if (stream.getStatus() == IAgent.State.PAUSED) {
			stream.resume();
			return true;
		}
		return false;
	}

	@Override
	public String resumeStream(String streamName) throws AgentException {
		Map<String, IStream<?>> streams = this
				.getAllStreams();
		IStream<?> stream = streams.get(streamName);
		if (stream != null) {
			if (doResumeStream(stream)) {
				return "Stream " + streamName + " is successfully resumed.";
			} else {
				return "The stream " + streamName + " is not successfully resumed.";
			}

		} else {
			return "Unknown stream: " + streamName;
		}
	}

	@Override
	public String getOriginalStreamNode(String continuousQueryName) {

		// Searches the GetAggregates streams, then the MDX nodes, then the drillthrough nodes, and
		// returns the map key of the first node whose continuous query name matches; all three
		// children must be present in the map.
		GetAggregatesStreamsGrouper gaqStreamsGrouper = (GetAggregatesStreamsGrouper) monitoredChildren.get(GET_AGGREGATES_STREAMS);

		for (Map.Entry<String, GetAggregatesStream> entry : gaqStreamsGrouper.getStreams().entrySet()) {
			if (entry.getValue().getContinuousQueryName().equals(continuousQueryName)) {
				return entry.getKey();
			}
		}

		MdxStreamRegister mdxStreamRegister = (MdxStreamRegister) monitoredChildren.get(MDX_STREAMS);

		for (Map.Entry<String, IMdxStreamNode> entry : mdxStreamRegister.getStreamNodes().entrySet()) {
			if (entry.getValue().getContinuousQueryName().equals(continuousQueryName)) {
				return entry.getKey();
			}
		}

		DrillthroughStreamRegister drillthroughStreamRegister = (DrillthroughStreamRegister) monitoredChildren.get(DRILLTHROUGH_STREAMS);

		for (Map.Entry<String, IDrillthroughStreamNode> entry : drillthroughStreamRegister.getStreamNodes().entrySet()) {
			if (entry.getValue().getContinuousQueryName().equals(continuousQueryName)) {
				return entry.getKey();
			}
		}
		// Returned as text instead of null when no node in any of the three groups matches.
		return "No stream node";
	}
}
