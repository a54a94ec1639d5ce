package com.syvirel.tech.streaming;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * A stream: it runs a query continuously and publishes the events of what changes to the
 * listeners of its domain.
 *
 * @param <Q> the type of query of the stream
 */
public interface IStream<Q extends IQuery<?>> extends Serializable {

	/** @return the id of the stream */
	String getId();

	/** @return the type of the stream (the key of its plugin) */
	String getType();

	/** @return the current query of the stream */
	Q getQuery();

	/** @return the properties of the stream */
	IStreamProperties getStreamProperties();

	/** @return the name of the user who created the stream (null if unknown) */
	String getUserName();

	/** @return the state of the stream */
	IAgent.State getStatus();

	/**
	 * Initializes the stream.
	 *
	 * @param properties the properties of the stream
	 * @throws AgentException if the stream cannot be initialized
	 */
	void init(Properties properties) throws AgentException;

	/** @throws AgentException if the stream cannot start */
	void start() throws AgentException;

	/** @throws AgentException if the stream cannot stop */
	void stop() throws AgentException;

	/** @throws AgentException if the stream cannot pause */
	void pause() throws AgentException;

	/** @throws AgentException if the stream cannot resume */
	void resume() throws AgentException;

	/**
	 * Replaces the query of the stream.
	 *
	 * @param queryId the id of the new query
	 * @param query the new query
	 */
	void updateQuery(String queryId, Q query);

	/**
	 * @return the events that describe the current view of the stream
	 * @throws AgentException if the view cannot be computed
	 */
	List<IStreamEvent> getCurrentView() throws AgentException;

	/** @return the name of the continuous query that feeds the stream */
	String getContinuousQueryName();

	/**
	 * @return the identifier of what the stream follows; two streams with equal identifiers can
	 *         share the same node
	 * @throws QuartetException if the identifier cannot be computed
	 */
	IStreamIdentifier createIdentifier() throws QuartetException;

	/**
	 * Publishes a failure of the stream.
	 *
	 * @param exception the failure
	 */
	void publishFailure(Throwable exception);
}
