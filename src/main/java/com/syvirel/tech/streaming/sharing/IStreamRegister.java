package com.syvirel.tech.streaming.sharing;

import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;

import java.util.Map;

/**
 * Register of stream nodes: it gives each stream the node of its identifier, creating the node
 * for the first stream and stopping it after the last.
 *
 * @param <N> the type of the nodes
 * @param <S> the type of the streams
 * @param <Q> the type of query of the streams
 */
public interface IStreamRegister<N extends IStreamNode<S, Q>, S extends IStream<Q>, Q extends IQuery<?>> extends IMonitoredComponent {

	/** @return the type of the register (the key of the plugin of its nodes) */
	String getType();

	/**
	 * Subscribes a stream to the node of its identifier.
	 *
	 * @param stream the stream
	 * @throws QuartetException if the stream cannot be subscribed
	 */
	void subscribe(S stream) throws QuartetException;

	/**
	 * Unsubscribes a stream from its node.
	 *
	 * @param stream the stream
	 */
	void unsubscribe(S stream);

	/**
	 * @param stream a stream
	 * @return the node the stream follows, or null
	 */
	N findOwningNode(S stream);

	/** @return the nodes of the register, by node identifier */
	Map<String, N> getStreamNodes();
}
