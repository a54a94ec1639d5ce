package com.syvirel.biz.pivot.monitoring;

import com.selsaren.pivot.json.query.JsonStreamSnapshot;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.StreamingServiceException;

/**
 * Service that snapshots the streams to a file and creates them again from it, and controls the
 * streams it created again.
 */
public interface IStreamSnapshotService extends IMonitoredComponent {

	/**
	 * Creates a stream as a user.
	 *
	 * @param query the query of the stream
	 * @param streamProperties the properties of the stream
	 * @param username the user
	 * @throws StreamingServiceException if the stream cannot be created
	 */
	void createStream(IQuery<?> query, IStreamProperties streamProperties, String username) throws StreamingServiceException;

	/**
	 * Creates the streams of a snapshot.
	 *
	 * @param jsonStreamSnapshot the snapshot
	 * @return the number of created streams
	 */
	int createStreams(JsonStreamSnapshot jsonStreamSnapshot);

	/** @return the streams created again, with their types */
	String[] getReloadedStreams();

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
}
