package com.syvirel.tech.streaming.sharing;

import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IQuery;

import java.util.Collection;

/**
 * A stream node: it runs the query that several streams share and hands its updates to each of
 * them.
 *
 * @param <S> the type of the streams (streams of queries of type Q)
 * @param <Q> the type of query of the streams
 */
public interface IStreamNode<S, Q extends IQuery<?>> extends IMonitoredComponent {

	/** @return the identifier shared by the streams of this node */
	IStreamIdentifier getIdentifier();

	/** @return the name of this node, unique among the nodes */
	String getNodeIdentifier();

	/** @return the type of the node (the key of its plugin) */
	String getType();

	/** @return the name of the continuous query behind the node */
	String getContinuousQueryName();

	/**
	 * Announces a stream that is about to register, before its registration.
	 *
	 * @param stream the stream
	 */
	void prepareRegistration(S stream);

	/**
	 * Registers a stream, which then receives the updates of the node.
	 *
	 * @param stream the stream
	 * @throws QuartetException if the stream cannot be registered
	 */
	void register(S stream) throws QuartetException;

	/**
	 * Unregisters a stream.
	 *
	 * @param stream the stream
	 * @return true if the node has no stream left
	 */
	boolean unregister(S stream);

	/**
	 * Stops the node once it has no stream left.
	 *
	 * @return true if the node was running
	 */
	boolean unregisterNode();

	/** @return the streams following the node */
	Collection<S> getFollowers();
}
