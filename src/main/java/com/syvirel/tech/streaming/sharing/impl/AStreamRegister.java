package com.syvirel.tech.streaming.sharing.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;
import com.syvirel.tech.streaming.sharing.IStreamNode;
import com.syvirel.tech.streaming.sharing.IStreamRegister;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of a register of stream nodes. The streams of equal identifiers share one
 * node, made from the stream node plugin (under the type of the register) for the first of them
 * and stopped after the last.
 *
 * @param <N> the type of the nodes
 * @param <S> the type of the streams
 * @param <Q> the type of query of the streams
 */
public abstract class AStreamRegister<N extends IStreamNode<S, Q>, S extends IStream<Q>, Q extends IQuery<?>>
		implements IStreamRegister<N, S, Q>, Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -2226924117926646546L;

	/** The nodes, by the identifier of their streams */
	protected final Map<IStreamIdentifier, N> nodes = new HashMap<>();

	/** The node of each stream, by stream id */
	protected final Map<String, N> nodesByStream = new HashMap<>();

	/**
	 * @param streamNode a node
	 * @return the query the node runs, as text
	 */
	protected abstract String getUnderlyingQuery(N streamNode);

	/**
	 * Makes the node of an identifier.
	 *
	 * @param identifier the identifier
	 * @param stream the first stream of the node
	 * @return the node
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected N createNode(IStreamIdentifier identifier, S stream) {
		// The node comes from the stream node plugin value keyed by this register's type. The
		// factory gets the register, the identifier and the first stream.
		final IExtendedPlugin<IStreamNode> plugin = Registry.getExtendedPlugin(IStreamNode.class);
		final IFactoryValue<IStreamNode> factory = (IFactoryValue<IStreamNode>) plugin.valueOf(getType());
		return (N) factory.create(this, identifier, stream);
	}

	@Override
	public void subscribe(S stream) throws QuartetException {
		// The identifier is a HashMap key, so equal identifiers must have equal hash codes, or
		// streams of one query get separate nodes.
		final IStreamIdentifier identifier = stream.createIdentifier();
		final N node;
		synchronized (this) {
			final N previous = nodesByStream.get(stream.getId());
			// A stream subscribed again under the same id first leaves its old node. That node is
			// stopped and dropped if it is left empty, even when the stream comes back to the same
			// identifier.
			if (previous != null) {
				doUnsubscribe(stream, previous);
			}
			N found = nodes.get(identifier);
			if (found == null) {
				found = createNode(identifier, stream);
				nodes.put(identifier, found);
			}
			node = found;
			nodesByStream.put(stream.getId(), node);
			// The stream is announced inside the lock. Between here and register, an unsubscribe
			// of another stream cannot find the node empty and stop it.
			node.prepareRegistration(stream);
		}
		try {
			// The registration runs outside the register's lock, so subscriptions to other nodes
			// are not held up while this node synchronizes.
			node.register(stream);
		} catch (QuartetException | RuntimeException e) {
			// On failure the stream is removed again, which also stops and drops the node if the
			// stream was its only one. Then the same exception propagates.
			unsubscribe(stream);
			throw e;
		}
	}

	@Override
	public synchronized void unsubscribe(S stream) {
		final N node = nodesByStream.get(stream.getId());
		if (node != null) {
			doUnsubscribe(stream, node);
		}
	}

	/**
	 * Removes a stream from its node, and stops the node if it was the last one.
	 */
	protected void doUnsubscribe(S stream, N node) {
		nodesByStream.remove(stream.getId());
		if (node.unregister(stream)) {
			node.unregisterNode();
			// The node is removed by value, since the map is keyed by identifier and not by node.
			nodes.values().remove(node);
		}
	}

	@Override
	public synchronized N findOwningNode(S stream) {
		return nodesByStream.get(stream.getId());
	}

	@Override
	public synchronized Map<String, N> getStreamNodes() {
		// This is a copy, so callers such as queryPrinter can iterate without holding the
		// register's lock.
		final Map<String, N> result = new LinkedHashMap<>();
		for (N node : nodes.values()) {
			result.put(node.getNodeIdentifier(), node);
		}
		return result;
	}

	/** @return the number of nodes */
	public synchronized int getNbNodes() {
		return nodes.size();
	}

	/** @return the number of streams following the nodes */
	public synchronized int getNbStreams() {
		// This counts stream ids, so one stream id counts once.
		return nodesByStream.size();
	}

	/**
	 * @return the queries of the nodes, one a line
	 */
	public String queryPrinter() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getType()).append(" queries:\n");
		int counter = 1;
		for (Map.Entry<String, N> entry : getStreamNodes().entrySet()) {
			// With two nodes this prints "<type> queries:", then "1) <node name>: <query>" and "2)
			// ..." on the next lines.
			sb.append(counter++).append(") ").append(entry.getKey()).append(": ").append(getUnderlyingQuery(entry.getValue())).append('\n');
		}
		return sb.toString();
	}

	// ////////////////////////// MONITORING //////////////////////////

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.<IProperty> asList(
				new Property("Node Type", "type"),
				new Property("Number of nodes", "nbNodes"),
				new Property("Number of streams", "nbStreams"));
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return Collections.<IOperationInfo> singletonList(
				new OperationInfo("queryPrinter", "Print queries", new String[] {}, new Class<?>[] {}, String.class));
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return getStreamNodes();
	}
}
