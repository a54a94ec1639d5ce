package com.syvirel.biz.pivot.monitoring;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.tech.streaming.ILongPollingService;
import com.syvirel.tech.streaming.IStreamingService;
import com.syvirel.tech.streaming.sharing.IStreamRegister;

import java.util.List;

/**
 * Monitor of the streaming service: its streams, its registers of stream nodes and the
 * operations that stop, pause and resume the streams.
 */
public interface IStreamingServiceMonitor extends IMonitoredComponent {

	/** @param longPollingService the long polling service */
	void setLongPollingService(ILongPollingService longPollingService);

	/** @param registers the registers of stream nodes */
	@SuppressWarnings("rawtypes")
	void setStreamRegisters(List<IStreamRegister> registers);

	/** @param streamingService the streaming service */
	void setStreamingService(IStreamingService streamingService);

	/** @param streamsSnapshotService the stream snapshot service */
	void setStreamsSnapshotService(IStreamSnapshotService streamsSnapshotService);

	/** @return the streams, with their types */
	String[] getStreams();

	/** @return a message telling how many streams were stopped */
	String stopAllStreams() throws AgentException;

	/** @return a message telling whether the stream was stopped */
	String stopStream(String streamName) throws AgentException;

	/** @return a message telling how many streams were paused */
	String pauseAllStreams() throws AgentException;

	/** @return a message telling whether the stream was paused */
	String pauseStream(String streamName) throws AgentException;

	/** @return a message telling how many streams were resumed */
	String resumeAllPausedStreams() throws AgentException;

	/** @return a message telling whether the stream was resumed */
	String resumeStream(String streamName) throws AgentException;

	/**
	 * @param continuousQueryName the name of a continuous query
	 * @return the stream or stream node that runs it
	 */
	String getOriginalStreamNode(String continuousQueryName);
}
