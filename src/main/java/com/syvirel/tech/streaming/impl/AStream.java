package com.syvirel.tech.streaming.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.AgentState;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;
import com.syvirel.tech.streaming.sharing.impl.QueryStreamIdentifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base implementation of a stream: its query, its properties, the publisher of its events, the
 * ids of its events and its life cycle (NONE, INIT, STARTED, PAUSED, STOPPED).
 *
 * @param <Q> the type of query of the stream
 */
public abstract class AStream<Q extends IQuery<?>> implements IStream<Q>, IMonitoredComponent {

	/** serialVersionUID */
	private static final long serialVersionUID = 3619744300513458652L;

	/** The current query of the stream */
	protected Q query;

	/** The id of the current query */
	protected String queryId;

	/** The properties of the stream */
	protected final IStreamProperties streamProperties;

	/** The publisher of the events of the stream */
	protected final transient IStreamPublisher publisher;

	/** Generator of the ids of the events, shared with the streams a stream delegates to */
	protected final AtomicLong idGenerator;

	/** The properties given at initialization */
	protected Properties properties;

	/** The identifier of what the stream follows, computed from the current query */
	protected IStreamIdentifier identifier;

	/** The state of the stream */
	protected final AgentState status = new AgentState();

	/** The name of the user who created the stream */
	protected final String userName;

	/**
	 * Constructor.
	 *
	 * @param query the initial query
	 * @param streamProperties the stream properties
	 * @param publisher the publisher of the events
	 */
	public AStream(Q query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		// Each stream gets its own generator unless one is given, so its event ids start at 1.
		this(query, streamProperties, publisher, new AtomicLong());
	}

	/**
	 * Constructor with an id generator.
	 *
	 * @param query the initial query
	 * @param streamProperties the stream properties
	 * @param publisher the publisher of the events
	 * @param idGenerator the generator of the ids of the events
	 */
	public AStream(Q query, IStreamProperties streamProperties, IStreamPublisher publisher, AtomicLong idGenerator) {
		this.query = query;
		this.queryId = streamProperties.getQueryId();
		this.streamProperties = streamProperties;
		this.publisher = publisher;
		// Streams built with the same generator get ids that are unique and increasing across all
		// of them. A null generator falls back to a private one.
		this.idGenerator = idGenerator == null ? new AtomicLong() : idGenerator;
		// The user is the one whose security details are current on the thread that builds the
		// stream. Without details the user name is null.
		final ISecurityDetails creator = Registry.create(ISecurityFacade.class).snapshotSecurityDetails();
		this.userName = creator == null ? null : creator.getUserName();
		// A stream created by the streaming service (directly or by a stream delegating to it)
		// gets the services it needs before its initialization checks them.
		if (publisher instanceof StreamingService.ServicePublisher) {
			((StreamingService.ServicePublisher) publisher).getService().injectDependencies(this);
		}
	}

	@Override
	public String getId() {
		// The id lives in the properties, so the stream id changes only if the properties do.
		return streamProperties.getStreamId();
	}

	/**
	 * @return the id of the stream
	 */
	public String getStreamId() {
		return getId();
	}

	@Override
	public Q getQuery() {
		return query;
	}

	/** @return the id of the current query */
	public String getQueryId() {
		return queryId;
	}

	@Override
	public IStreamProperties getStreamProperties() {
		return streamProperties;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	/** @return the domain where the stream publishes */
	public String getPublicationDomain() {
		return streamProperties.getDomain();
	}

	/** @return the state of the stream once created */
	public IStreamProperties.InitialState getInitialState() {
		return streamProperties.getInitialState();
	}

	/** @return true if the events of the stream carry the data */
	public boolean getPushData() {
		return streamProperties.getPushData();
	}

	/** @return the custom properties of the stream */
	public String getCustomProperties() {
		// String.valueOf makes a stream without custom properties show "null" rather than failing.
		return String.valueOf(streamProperties.getProperties());
	}

	// ////////////////////////// MONITORING //////////////////////////

	@Override
	public List<IProperty> getAvailableAttributes() {
		// Most second values are names of getters of this class without "get", e.g. streamId for
		// getStreamId and status for getStatus. Renaming one of those getters breaks the match.
		return Arrays.<IProperty> asList(
				new Property("Id", "streamId"),
				new Property("Publication Domain", "publicationDomain"),
				new Property("State (Initial)", "initialState"),
				new Property("State (Current)", "status"),
				new Property("Do Push Data ?", "pushData"),
				new Property("Stream Type", "type"),
				new Property("Stream Custom Properties", "customProperties"),
				new Property("User Name", "userName"));
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return Collections.emptyList();
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	/**
	 * @return the publisher of the events of the stream
	 */
	public IStreamPublisher getPublisher() {
		return publisher;
	}

	/**
	 * @return the id of the next event of the stream
	 */
	public long nextId() {
		// incrementAndGet makes the first id 1 and keeps ids unique when several threads or
		// streams share the generator.
		return idGenerator.incrementAndGet();
	}

	/**
	 * Replaces the query of the stream.
	 *
	 * @param queryId the id of the new query
	 * @param query the new query
	 * @return the previous query
	 */
	protected synchronized Q changeQuery(String queryId, Q query) {
		// Synchronized with createIdentifier, so an identifier is never computed between the swap
		// of the query and the swap of its id.
		final Q old = this.query;
		this.query = query;
		this.queryId = queryId;
		return old;
	}

	@Override
	public void updateQuery(String queryId, Q query) {
		// The identifier is not recomputed here. It keeps describing the old query until
		// createIdentifier runs again.
		changeQuery(queryId, query);
	}

	@Override
	public synchronized IStreamIdentifier createIdentifier() throws QuartetException {
		this.identifier = doCreateIdentifier();
		return this.identifier;
	}

	/**
	 * @return the identifier of what the stream follows
	 */
	protected IStreamIdentifier doCreateIdentifier() {
		return new QueryStreamIdentifier(query);
	}

	/**
	 * Publishes an event in the domain of the stream.
	 *
	 * @param event the event
	 */
	protected void publish(IStreamEvent event) {
		// Events go out one at a time in an immutable single-element list, so listeners cannot add
		// to or remove from it.
		publisher.publish(streamProperties.getDomain(), Collections.singletonList(event));
	}

	/**
	 * @param streamId the id of the failed stream
	 * @param exception the failure
	 * @return the event describing the failure
	 */
	protected IStreamEvent convertExceptionInFailureEvent(String streamId, Throwable exception) {
		// The failure takes its id from the same generator as the other events, so it sorts after
		// what the stream already published.
		return FailureEvent.createFromThrowable(streamId, nextId(), exception);
	}

	@Override
	public void publishFailure(Throwable exception) {
		publish(convertExceptionInFailureEvent(getId(), exception));
	}

	// ////////////////////////// LIFE CYCLE //////////////////////////

	@Override
	public IAgent.State getStatus() {
		return status.getState();
	}

	/**
	 * Runs a transition of the state of the stream.
	 *
	 * @param transition what the transition does
	 * @param to the state after the transition
	 * @param from the states the transition may start from
	 * @throws AgentException if the stream is in none of the states or the transition fails
	 */
	protected void transitionState(IAgent.ITransition transition, IAgent.State to, IAgent.State... from) throws AgentException {
		status.transitionState(transition, to, from);
	}

	@Override
	public void init(Properties properties) throws AgentException {
		// The properties are set only by the NONE to INIT transition, so a second init fails and
		// leaves them unchanged. Null becomes empty properties.
		transitionState((from, to) -> {
			this.properties = properties == null ? new Properties() : properties;
		}, IAgent.State.INIT, IAgent.State.NONE);
	}

	@Override
	public void start() throws AgentException {
		// A stopped stream can start again and doStart then sees STOPPED. A paused stream must go
		// through resume instead.
		transitionState((from, to) -> doStart(from), IAgent.State.STARTED, IAgent.State.INIT, IAgent.State.STOPPED);
	}

	@Override
	public void stop() throws AgentException {
		// Stop is refused once the stream is STOPPED or still NONE.
		transitionState((from, to) -> doStop(from), IAgent.State.STOPPED, IAgent.State.INIT, IAgent.State.STARTED, IAgent.State.PAUSED);
	}

	@Override
	public void pause() throws AgentException {
		// A stream asked to pause right after init goes straight to PAUSED without ever passing
		// through STARTED. This is how streams created paused begin.
		if (getStatus() == IAgent.State.INIT) {
			pauseAfterInit();
			return;
		}
		transitionState((from, to) -> doPause(from), IAgent.State.PAUSED, IAgent.State.STARTED);
	}

	@Override
	public void resume() throws AgentException {
		transitionState((from, to) -> doResume(from), IAgent.State.STARTED, IAgent.State.PAUSED);
	}

	/**
	 * Moves the stream from INIT straight to PAUSED.
	 *
	 * @throws AgentException if the transition fails
	 */
	protected void pauseAfterInit() throws AgentException {
		// Here doPause receives INIT as the previous state, so overrides must handle both INIT and
		// STARTED.
		transitionState((from, to) -> doPause(from), IAgent.State.PAUSED, IAgent.State.INIT);
	}

	/**
	 * Called when the stream starts.
	 *
	 * @param previousState the state before
	 * @throws AgentException if the stream cannot start
	 */
	protected void doStart(IAgent.State previousState) throws AgentException {
	}

	/**
	 * Called when the stream stops.
	 *
	 * @param previousState the state before
	 * @throws AgentException if the stream cannot stop
	 */
	protected void doStop(IAgent.State previousState) throws AgentException {
	}

	/**
	 * Called when the stream pauses.
	 *
	 * @param previousState the state before
	 * @throws AgentException if the stream cannot pause
	 */
	protected void doPause(IAgent.State previousState) throws AgentException {
	}

	/**
	 * Called when the stream resumes.
	 *
	 * @param previousState the state before
	 * @throws AgentException if the stream cannot resume
	 */
	protected void doResume(IAgent.State previousState) throws AgentException {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + getId() + ", queryId=" + queryId + ", status=" + getStatus() + "]";
	}
}
