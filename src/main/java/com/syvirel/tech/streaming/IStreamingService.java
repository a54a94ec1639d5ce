package com.syvirel.tech.streaming;

import com.syvirel.fwk.query.IQuery;

import java.util.Map;

/**
 * The streaming service: it creates the streams, keeps them and closes them.
 */
public interface IStreamingService {

	/**
	 * Creates, initializes and starts (or pauses) a stream that publishes through the publisher
	 * of the service.
	 *
	 * @param query the query of the stream
	 * @param streamProperties the properties of the stream
	 * @return the created stream
	 * @throws StreamingServiceException if the stream cannot be created
	 */
	IStream<?> createStream(IQuery<?> query, IStreamProperties streamProperties) throws StreamingServiceException;

	/**
	 * Creates, initializes and starts (or pauses) a stream that publishes through a publisher.
	 *
	 * @param query the query of the stream
	 * @param streamProperties the properties of the stream
	 * @param publisher the publisher of the events of the stream
	 * @return the created stream
	 * @throws StreamingServiceException if the stream cannot be created
	 */
	IStream<?> createStream(IQuery<?> query, IStreamProperties streamProperties, IStreamPublisher publisher) throws StreamingServiceException;

	/**
	 * @param streamId the id of a stream
	 * @return the stream, or null if there is none of that id
	 */
	IStream<?> getStream(String streamId);

	/** @return the streams of the service, by id */
	Map<String, IStream<?>> getStreams();

	/**
	 * Replaces the query of a stream.
	 *
	 * @param streamId the id of the stream
	 * @param queryId the id of the new query
	 * @param query the new query
	 * @throws StreamingServiceException if there is no such stream
	 */
	void updateQuery(String streamId, String queryId, IQuery<?> query) throws StreamingServiceException;

	/**
	 * Stops a stream and forgets it.
	 *
	 * @param streamId the id of the stream
	 * @return true if the stream existed
	 * @throws StreamingServiceException if the stream cannot be stopped
	 */
	boolean closeStream(String streamId) throws StreamingServiceException;
}
