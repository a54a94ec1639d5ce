package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.logging.MessagesServer;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.impl.AStream;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Abstract implementation for streams on an active pivot. This stream should
 * be initialized with a reference to the
 * {@linkplain IActivePivotManager IActivePivotManager}.
 * </p>
 * <p>
 * It contains some facilities that should help the stream implementations. One
 * of them is a subscription mechanism. This subscription is automatically
 * unhooked when the stream is stopped or paused. This way the stream implementor
 * does not need to take care of lifecycle synchronization.
 * </p>
 * <p>
 * Another feature is the <code>pushCurrentView</code> method.
 * </p>
 *
 *
 * @param <T>
 *            the type of query supported by the stream
 */
public abstract class AActivePivotStream<T extends IQuery<?>> extends AStream<T> {

	/** serialVersionUID */
	private static final long serialVersionUID = -8890384703264166370L;

	private static Logger logger = MessagesServer.getLogger(AActivePivotStream.class);

	/** The active pivot manager */
	protected IActivePivotManager activePivotManager;

	/** The pivot on which the query must be executed */
	protected IMultiVersionActivePivot pivot;

	/**
	 * Constructor.
	 *
	 * @param query
	 *            the initial query.
	 * @param streamProperties
	 *            the stream properties.
	 * @param publisher
	 *            the publisher to register to.
	 *
	 */
	public AActivePivotStream(T query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
	}

	/**
	 * Constructor with an id generator.
	 *
	 * @param query
	 * @param streamProperties
	 * @param publisher
	 * @param publisherStreamsCount
	 */
	public AActivePivotStream(
			T query,
			IStreamProperties streamProperties,
			IStreamPublisher publisher,
			AtomicLong publisherStreamsCount)
	{
		super(query, streamProperties, publisher, publisherStreamsCount);
	}

	@Override
	public void init(Properties properties) throws AgentException {
		// The manager must be set before init; without it the stream refuses to initialize.
		if (this.activePivotManager == null) {
			throw new AgentException("activepivot-server", "EXC_STREAM_NO_MGR", this);
		}
		super.init(properties);
	}

	/**
	 * Setter for the ActivePivot manager.
	 *
	 * @param activePivotManager the ActivePivot manager
	 */
	public void setActivePivotManager(IActivePivotManager activePivotManager) {
		this.activePivotManager = activePivotManager;
	}

	@Override
	public void updateQuery(String queryId, T query) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "DEB_STREAM_UPDQUERY", new Object[] { this, query });
		}
		// Unsubscribes before taking the monitor, so that subclasses can synchronize their own
		// unsubscription without holding this lock.
		notSynchUnsubscribe();
		synchronized (this) {
			@SuppressWarnings("unchecked")
			final T oldQuery = (T)changeQuery(queryId, query);
			try {
				// Restarts in whatever state the stream is in now, so a paused stream stays paused
				// with the new query; a failure becomes a runtime exception because updateQuery
				// cannot throw a checked one.
				restart(getStatus(), oldQuery);
			} catch (QuartetException e) {
				throw new QuartetRuntimeException(e);
			}
		}
	}

	@Override
	protected synchronized void doStart(IAgent.State previousState) throws AgentException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "DEB_STREAM_START", this);
		}
		// The superclass transition runs first, then the subscription is rebuilt; a restart
		// failure is published to listeners as a failure event instead of aborting the start.
		super.doStart(previousState);
		try {
			restart(IAgent.State.STARTED, query);
		} catch (QuartetException e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_STREAM_START", this), e);
			publish(this.convertExceptionInFailureEvent(
					getId(),
					new QuartetException(
							MessageUtil.formMessage(
									"activepivot-server",
									"FAIL_MSG_CANNOT_START",
									e.getMessage()),
							e)));
		}
	}

	@Override
	protected synchronized void doStop(IAgent.State previousState) throws AgentException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "DEB_STREAM_STOP", this);
		}
		super.doStop(previousState);

		// Stopping drops the subscription so no events reach a stopped stream.
		unsubscribe();
	}

	@Override
	protected synchronized void doPause(IAgent.State previousState) throws AgentException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "DEB_STREAM_PAUSE", this);
		}
		super.doPause(previousState);
		// Pausing also drops the subscription; resume rebuilds it through restart.
		unsubscribe();
	}

	@Override
	protected synchronized void doResume(IAgent.State previousState)
			throws AgentException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "DEB_STREAM_RESUME", this);
		}
		super.doResume(previousState);
		try {
			restart(IAgent.State.STARTED, query);
		} catch (QuartetException e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_STREAM_RESUME", this), e);
			publish(this.convertExceptionInFailureEvent(
					getId(),
					new QuartetException(
							MessageUtil.formMessage(
									"activepivot-server",
									"FAIL_MSG_CANNOT_RESUME",
									e.getMessage()),
							e)));
		}
	}

	/**
	 * Moves the stream from INIT straight to PAUSED, building its state without a live
	 * subscription.
	 */
	protected void pauseAfterInit() throws AgentException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "DEB_STREAM_PAUSEAFTERINIT", this);
		}
		transitionState(new IAgent.ITransition() {

			public void run(
					IAgent.State from,
					IAgent.State to) throws AgentException {
				try {
					AActivePivotStream.this.restart(IAgent.State.PAUSED, query);
				} catch (QuartetException e) {
					// Here this is the anonymous transition, not the stream, so the message names
					// the transition object.
					logger.log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_STREAM_PAUSE", this), e);

					publish(AActivePivotStream.this.convertExceptionInFailureEvent(
							getId(),
							new QuartetException(
									MessageUtil.formMessage(
											"activepivot-server",
											"FAIL_MSG_CANNOT_ENABLE",
											e.getMessage()),
									e)));
				}

			}
		}, IAgent.State.PAUSED, IAgent.State.INIT);

	}

	/**
	 * Only a started stream holds a subscription, so only then is it removed before restart;
	 * paused streams restart in the paused state.
	 */
	public void pushCurrentView() throws AgentException {
		IAgent.State state = getStatus();
		if(state == IAgent.State.STARTED) {
			notSynchUnsubscribe();
		}
		try {
			restart(state, query);
		} catch (QuartetException e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_STREAM_PUSHCURRVIEW", this), e);
			publish(this.convertExceptionInFailureEvent(
					getId(),
					new QuartetException(
							MessageUtil.formMessage(
									"activepivot-server",
									"FAIL_MSG_CANNOT_PUSHCURRVIEW",
									e.getMessage()),
							e)));
		}
	}

	/**
	 * Restarts the stream with the given query. It is called when the stream is started,
	 * resumed or paused after init, when the query gets updated (refer to the updateQuery
	 * method) and when the current view is pushed.
	 *
	 * @param expectedState the state the stream is expected to be in once the method is called.
	 * @param query the query to use
	 * @throws QuartetException if something prevents the restart
	 */
	protected abstract void restart(IAgent.State expectedState, T query) throws QuartetException;


	/**
	 * Method called to unsubscribe to events of the active pivot. It is automatically called by this
	 * class but subclassed are expected to synchronize the method implementation themselves if
	 * needed.
	 */
	protected abstract void notSynchUnsubscribe();

	/**
	 * Utility method calling notSynchUnsubscribe within a synchronized block.
	 */
	protected final synchronized void unsubscribe() {
		notSynchUnsubscribe();
	}

	/**
	 * The identifier includes a full snapshot of the pivot context, so the same query under
	 * different context values yields a different identifier; pivot must be set before this is
	 * called.
	 */
	protected IStreamIdentifier doCreateIdentifier() {
		IContextSnapshot snapshot = ContextUtils.snapshotFullContext(pivot.getContext());
		return new ActivePivotQueryStreamIdentifier(this.query, this.pivot, snapshot);
	}

}
