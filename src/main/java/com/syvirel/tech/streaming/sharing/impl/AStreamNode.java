package com.syvirel.tech.streaming.sharing.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;
import com.syvirel.tech.streaming.sharing.IStreamNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Base implementation of a stream node: the streams that follow it, the streams about to follow
 * it, and whether its query must be (re)synchronized before a stream registers.
 *
 * @param <S> the type of the streams (streams of queries of type Q)
 * @param <Q> the type of query of the streams
 */
public abstract class AStreamNode<S, Q extends IQuery<?>> implements IStreamNode<S, Q> {

	/** serialVersionUID */
	private static final long serialVersionUID = 1207465212689848002L;

	/** Logger */
	protected static final Logger logger = Logger.getLogger(AStreamNode.class.getName());

	/** Counter giving each node its name */
	protected static final AtomicInteger NODE_INDEX = new AtomicInteger();

	/** The identifier shared by the streams of this node */
	protected final IStreamIdentifier identifier;

	/** The query of the stream that made the node */
	protected final Q originalQuery;

	/** The name of the node */
	protected final String nodeIdentifier;

	/** The streams following the node */
	protected final List<S> followers = new CopyOnWriteArrayList<>();

	/** The streams announced but not yet registered */
	protected final List<S> aboutToFollow = new CopyOnWriteArrayList<>();

	/** True when the query of the node must be (re)synchronized before a stream registers */
	protected final AtomicBoolean needSynchronization = new AtomicBoolean(true);

	/** True once the node is stopped */
	protected boolean unregistered = false;

	/**
	 * @param identifier the identifier shared by the streams of this node
	 * @param originalQuery the query of the stream that made the node
	 */
	public AStreamNode(IStreamIdentifier identifier, Q originalQuery) {
		this.identifier = identifier;
		this.originalQuery = originalQuery;
		// The counter is static in this class, so every node subclass draws from one sequence: the
		// first node made of class X is named "X_0", and a later node of class Y might be "Y_1".
		this.nodeIdentifier = getClass().getSimpleName() + "_" + NODE_INDEX.getAndIncrement();
	}

	@Override
	public IStreamIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public String getNodeIdentifier() {
		return nodeIdentifier;
	}

	@Override
	public void prepareRegistration(S stream) {
		// A stream announced twice is listed once.
		if (!aboutToFollow.contains(stream)) {
			aboutToFollow.add(stream);
		}
	}

	/**
	 * Synchronizes the query of the node if it needs it.
	 *
	 * @throws QuartetException if the synchronization fails
	 */
	protected void synchronizeNodeIfNecessary() throws QuartetException {
		if (needSynchronization.get()) {
			forceSynchronizeNode();
		}
	}

	/**
	 * (Re)registers the query of the node.
	 *
	 * @throws QuartetException if the registration fails
	 */
	protected abstract void forceSynchronizeNode() throws QuartetException;

	/**
	 * Registers a stream; the nodes override this with what they publish to a new stream, then
	 * call it back.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void register(S stream) throws QuartetException {
		register((IStream<Q>) stream);
	}

	/**
	 * Adds the stream to the followers, then (re)synchronizes the query of the node if needed,
	 * so that the stream already gets what the synchronization publishes.
	 *
	 * @param stream the stream
	 * @throws QuartetException if the synchronization fails
	 */
	@SuppressWarnings("unchecked")
	public void register(IStream<Q> stream) throws QuartetException {
		synchronized (this) {
			// The stream leaves aboutToFollow and joins followers under one lock, so unregister
			// never sees it in neither list and reports the node empty.
			aboutToFollow.remove(stream);
			if (!followers.contains(stream)) {
				followers.add((S) stream);
			}
			// Registering on a stopped node brings it back into use.
			unregistered = false;
		}
		// This runs outside the monitor, after the stream is a follower, so the stream is among
		// the receivers when the synchronization publishes.
		synchronizeNodeIfNecessary();
	}

	@Override
	public boolean unregister(S stream) {
		final boolean wasFollowing;
		synchronized (this) {
			aboutToFollow.remove(stream);
			wasFollowing = followers.remove(stream);
		}
		if (wasFollowing) {
			// doUnregisterStream runs outside the monitor, and only for a stream that was really
			// following.
			doUnregisterStream(stream);
		}
		synchronized (this) {
			// Announced streams also count. A node holding a stream between prepareRegistration
			// and register is not reported empty, so the register does not stop it.
			return followers.isEmpty() && aboutToFollow.isEmpty();
		}
	}

	/**
	 * Called when a stream stops following the node.
	 *
	 * @param stream the stream
	 */
	protected void doUnregisterStream(S stream) {
	}

	@Override
	public synchronized boolean unregisterNode() {
		// A second call returns false, so work chained after this call runs once per stop.
		if (unregistered) {
			return false;
		}
		unregistered = true;
		followers.clear();
		aboutToFollow.clear();
		// A node reused after stopping registers its query again on the next register.
		needSynchronization.set(true);
		return true;
	}

	@Override
	public Collection<S> getFollowers() {
		// This is a read-only view of the live list, not a copy.
		return Collections.unmodifiableList(followers);
	}

	/** @return the number of streams following the node */
	public int getNbStreams() {
		return followers.size();
	}

	/** @return the ids of the streams following the node */
	public String[] getStreams() {
		final List<String> ids = new ArrayList<>(followers.size());
		for (S stream : followers) {
			// The streams must be IStream here, or the cast throws ClassCastException.
			ids.add(((IStream<?>) stream).getId());
		}
		return ids.toArray(new String[0]);
	}

	// ////////////////////////// MONITORING //////////////////////////

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.<IProperty> asList(
				new Property("Node Type", "type"),
				new Property("Continuous query - Name", "continuousQueryName"),
				new Property("Number of streams", "nbStreams"),
				new Property("Streams", "streams"));
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return Collections.emptyList();
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	@Override
	public String toString() {
		return nodeIdentifier;
	}
}
