package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.logging.MessagesServer;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.impl.AStream;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Implementation of a {@linkplain IStream} that delegates stream processing to an underlying stream.
 * </p>
 * <p>
 * This <code>ADelegateStream</code> does not take assumptions on the underlying stream type.
 * The query type of the underlying stream is given with the generic parameter <code>D</code>;
 * the queries of this stream are converted into it by {@link #convertQuery(IQuery)}.
 * </p>
 * <p>
 * The <code>ADelegateStream</code> expects to receive the plugin key corresponding to the stream factory for
 * its underlying stream.
 * </p>
 *
 * @param <D> The type of query supported by the underlying stream created by the delegate.
 * @param <Q> The type of query supported by the ADelegateStream.
 *
 */

public abstract class ADelegateStream<Q extends IQuery<?>,D extends IQuery<?>> extends AStream<Q> {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	private static Logger logger = MessagesServer.getLogger(ADelegateStream.class);

	/**
	 * The underlying stream. It can be null during initialization. Subclasses can use it to relay their
	 * operations.
	 */
	protected IStream<D> underlyingStream;
	
	/** The ActivePivot manager to which this stream is linked */
	protected IActivePivotManager activePivotManager;

	/**
	 * Constructor.
	 *
	 * @param query the initial query.
	 * @param streamProperties the stream properties.
	 * @param publisher the publisher to register to.
	 *
	 */
	public ADelegateStream(Q query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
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
	public void init(Properties properties) throws AgentException {
		super.init(properties);
		// Errors here are published as failure events instead of thrown, so init succeeds even if
		// the underlying stream could not be created and underlyingStream stays null.
		doInitUnderlyingStream(query, true);
	}

	/**
	 * Returns the converted query on success and null when conversion yields null or creation
	 * fails; on null conversion no stream is created and nothing is published.
	 */
	protected D doInitUnderlyingStream(Q query, boolean publishIfError) {
		try {
			IExtendedPlugin<IStream> plugin = Registry.getExtendedPlugin(IStream.class);
			@SuppressWarnings("unchecked")
			IFactoryValue<IStream> factory = (IFactoryValue<IStream>) plugin.valueOf(getUnderlyingStreamPluginKey());
			D convertedQuery = convertQuery(query);
			if(convertedQuery == null) {
				return null;
			}
			@SuppressWarnings("unchecked")
			IStream<D> created = (IStream<D>) factory.create(convertedQuery, this.streamProperties, this.publisher, this.idGenerator);
			this.underlyingStream = created;
			this.underlyingStream.init(this.properties);
			return convertedQuery;
		} catch (Exception e) {
			getLogger().log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_GENERIC_STREAM_INIT", this), e);
			if(publishIfError) {
				publish(this.convertExceptionInFailureEvent(
						getStreamId(),
						new QuartetException(
								MessageUtil.formMessage(
										"activepivot-server",
										"FAIL_MSG_CANNOT_START",
										e.getMessage()),
								e)));
			}
			return null;
		}
	}

	/**
	 * Return the plugin key of the underlying stream
	 * @return the plugin key of the underlying stream factory
	 */
	protected abstract String getUnderlyingStreamPluginKey();

	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Converts the query into a query for the underlying stream.
	 * @throws QuartetException 
	 */
	protected abstract D convertQuery(Q q) throws QuartetException;

	// ////////////////////////// RELAYED AGENT BEHAVIOR //////////////////////////

	@Override
	protected void doStart(IAgent.State previousState) throws AgentException {
		getLogger().log(Level.FINEST, "DEB_STREAM_START", this);
		super.doStart(previousState);
		// Lifecycle calls are relayed only when the underlying stream exists; otherwise only this
		// stream's own state changes.
		if (underlyingStream != null) {
			underlyingStream.start();
		}
	}

	@Override
	protected void doStop(IAgent.State previousState) throws AgentException {
		getLogger().log(Level.FINEST, "DEB_STREAM_STOP", this);
		super.doStop(previousState);
		if (underlyingStream != null) {
			underlyingStream.stop();
		}
	}

	@Override
	protected void doPause(IAgent.State previousState) throws AgentException {
		getLogger().log(Level.FINEST, "DEB_STREAM_PAUSE", this);
		super.doPause(previousState);
		if (underlyingStream != null) {
			underlyingStream.pause();
		}
	}

	@Override
	protected void doResume(IAgent.State previousState) throws AgentException {
		getLogger().log(Level.FINEST, "DEB_STREAM_RESUME", this);
		super.doResume(previousState);
		if (underlyingStream != null) {
			underlyingStream.resume();
		}
	}

	@Override
	public void updateQuery(String queryID, Q query) {
		getLogger().log(Level.FINEST, "DEB_STREAM_UPDQUERY", new Object[] { this, query });
		// The new query is stored first, so it is kept even when the relay below fails.
		this.query=query;
		this.queryId=queryID;
		
		D queryForUnderlying = null;
		Exception initExcep = null;
		if(underlyingStream == null) {
			// With no underlying stream yet, it is created directly from the new query; success
			// needs no further update. Failure is not published here but below, as an update
			// failure.
			queryForUnderlying = doInitUnderlyingStream(query, false);
			if(queryForUnderlying != null) {
				try {
					if(getStatus() == IAgent.State.STARTED) {
						underlyingStream.start();
					} else if(getStatus() == IAgent.State.PAUSED) {
						underlyingStream.pause();
					}
				} catch (Exception e) {
					getLogger().log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_GENERIC_STREAM_INIT", this), e);
				}
				return;
			} else {
				initExcep = new QuartetRuntimeException("activepivot-server", "EXC_CANNOT_UPDATE_QUERY_UNDERLYING_FAILURE", getId());
			}
		}

		try {
			if(initExcep != null) {
				throw initExcep;
			}
			if(queryForUnderlying == null) {
				queryForUnderlying = convertQuery(query);
			}
			if (underlyingStream != null) {
				underlyingStream.updateQuery(queryID, queryForUnderlying);
			}
		} catch (Exception e) {
			getLogger().log(Level.WARNING, MessageUtil.formMessage(
					"activepivot-server",
					"EXC_CANNOT_UPDATE_QUERY",
					getId(),
					e));
			publish(this.convertExceptionInFailureEvent(
					getStreamId(),
					new QuartetException(
							MessageUtil.formMessage(
									"activepivot-server",
									"FAIL_MSG_CANNOT_UPDATE_QUERY",
									e.getMessage()),
							e)));
		}
	}

	/**
	 * When the underlying stream is null a failure event is published and an empty view is
	 * returned.
	 */
	@Override
	public List<IStreamEvent> getCurrentView() throws AgentException {
		if (underlyingStream == null) {
			QuartetRuntimeException initExcep = new QuartetRuntimeException("activepivot-server", "EXC_UNDERLYING_FAILURE",getId());
			getLogger().log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_UNDERLYING_FAILURE",getId()));
			publish(this.convertExceptionInFailureEvent(
					getStreamId(),
					new QuartetException(
							MessageUtil.formMessage(
									"activepivot-server",
									"EXC_GETCURRVIEW",
									getId(),
									getQuery()),
							initExcep)));
			return Collections.emptyList();
		}
		return underlyingStream.getCurrentView();
	}

	public void pushCurrentView() throws AgentException {
		if (underlyingStream == null) {
			QuartetRuntimeException initExcep = new QuartetRuntimeException("activepivot-server", "EXC_UNDERLYING_FAILURE", getId());
			getLogger().log(Level.WARNING, MessageUtil.formMessage("activepivot-server", "EXC_UNDERLYING_FAILURE", getId()));
			publish(this.convertExceptionInFailureEvent(
					getStreamId(),
					new QuartetException(
							MessageUtil.formMessage(
									"activepivot-server",
									"FAIL_MSG_CANNOT_PUSHCURRVIEW",
									initExcep.getMessage()),
							initExcep)));
		}
		// Pushing the view recreates or updates the underlying stream with the current query,
		// which makes it publish again.
		updateQuery(queryId, query);
	}
	
	

}
