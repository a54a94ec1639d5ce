package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.dto.IDrillthroughResultDTOState;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersQuery;
import com.syvirel.biz.pivot.streaming.IDrillthroughStream;
import com.syvirel.biz.pivot.streaming.IDrillthroughStreamNode;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stream of a drillthrough query. Started, it follows the node of its query in the drillthrough
 * register: it first gets the rows the node holds, then the rows added, updated and removed by
 * each commit. Paused, it publishes the rows of the query once.
 */
public class DrillthroughStream extends AActivePivotStream<IDrillthroughQuery> implements IDrillthroughStream {

	/** serialVersionUID */
	private static final long serialVersionUID = -2960733547117498497L;

	/** The type (plugin key) of the drillthrough streams */
	public static final String TYPE = "DRILLTHROUGH";

	/** The register of the drillthrough nodes */
	protected DrillthroughStreamRegister drillthroughStreamRegister;

	/** The rows this stream has sent */
	protected final DrillthroughRowsState state = new DrillthroughRowsState();

	/**
	 * Constructor.
	 *
	 * @param query the initial query
	 * @param streamProperties the stream properties
	 * @param publisher the publisher of the events
	 */
	public DrillthroughStream(IDrillthroughQuery query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
	}

	/**
	 * Constructor with an id generator (for a stream created by another stream).
	 *
	 * @param query the initial query
	 * @param streamProperties the stream properties
	 * @param publisher the publisher of the events
	 * @param idGenerator the generator of the ids of the events
	 */
	public DrillthroughStream(IDrillthroughQuery query, IStreamProperties streamProperties, IStreamPublisher publisher, AtomicLong idGenerator) {
		super(query, streamProperties, publisher, idGenerator);
	}

	public void setDrillthroughStreamRegister(DrillthroughStreamRegister drillthroughStreamRegister) {
		this.drillthroughStreamRegister = drillthroughStreamRegister;
	}

	@Override
	public void init(java.util.Properties properties) throws AgentException {
		// The register is checked before super.init runs, so a stream without one fails before any
		// parent initialization. restart, getCurrentView and subscription all depend on the
		// register.
		if (drillthroughStreamRegister == null) {
			throw new AgentException("No drillthrough stream register is set on the stream " + this);
		}
		super.init(properties);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public IDrillthroughResultDTOState getDrillthroughState() {
		return state;
	}

	/**
	 * Computes the rows of a drillthrough query on the head of a cube (with the context the cube
	 * has when called).
	 *
	 * @param mvPivot the cube
	 * @param query the query
	 * @param state the state that numbers the rows
	 * @param register the drillthrough register, which runs the query
	 * @param peek true to number the rows from 0 without storing them in the state, false to
	 *        store them in the state (emptied first)
	 * @return the result
	 * @throws QuartetException if the query fails
	 */
	public static DrillthroughResultDTO computeCurrentView(
			IMultiVersionActivePivot mvPivot,
			IDrillthroughQuery query,
			IDrillthroughResultDTOState state,
			DrillthroughStreamRegister register,
			boolean peek) throws QuartetException {
		// The headers and the rows are both computed from this one version object. Later commits
		// on the cube do not change which version is used here.
		final IActivePivotVersion version = mvPivot.getHead();
		final DrillthroughHeadersQuery headersQuery = new DrillthroughHeadersQuery();
		// Only the context values, pivot id, locations and measures are copied to the headers
		// query. The query's other settings are not passed on.
		headersQuery.setContextValues(query.getContextValues());
		headersQuery.setPivotId(query.getPivotId());
		headersQuery.setLocations(query.getLocations());
		headersQuery.setMeasures(query.getMeasures());
		final List<IDrillthroughHeader> headers;
		try {
			headers = version.execute(headersQuery);
		} catch (QuartetException e) {
			throw e;
		} catch (Exception e) {
			throw new QuartetException("Cannot compute the drillthrough headers of " + query, e);
		}
		final List<IDrillthroughRow> rows = register.computeFormattedRows(version, headers, query);
		// A peek leaves the state untouched. Otherwise the state is emptied before convert refills
		// it, so it ends up holding only the rows of this result.
		if (!peek) {
			state.clear();
		}
		return register.convert(rows, peek, headers, state);
	}

	@Override
	public synchronized List<IStreamEvent> getCurrentView() throws AgentException {
		// The current view can only be computed for a paused or started stream. Any other status
		// fails with EXC_UNEXP_STATE.
		if (getStatus() != IAgent.State.PAUSED && getStatus() != IAgent.State.STARTED) {
			throw new AgentException("activepivot-server", "EXC_UNEXP_STATE", getStatus());
		}
		try {
			final IMultiVersionActivePivot mvPivot = findPivot(query);
			// The query's context values are applied to the cube for this computation. The
			// returned snapshot is put back in the finally block, so the cube's context is
			// restored even when the computation fails.
			final IContextSnapshot old = ServicesUtil.applyContextValues(mvPivot, query.getContextValues(), true);
			final DrillthroughResultDTO result;
			try {
				// Peek is true, so the rows are numbered from 0 and the stream's own state is not
				// changed by this call.
				result = computeCurrentView(mvPivot, query, state, drillthroughStreamRegister, true);
			} finally {
				ServicesUtil.replaceContextValues(mvPivot, old);
			}
			// The view is a single event stamped with the epoch of the stream's state.
			return Collections.<IStreamEvent> singletonList(new DrillthroughEvent(getId(), nextId(), state.getEpoch(), queryId, result));
		} catch (QuartetException e) {
			throw new AgentException(e);
		}
	}

	/**
	 * @return the cube of a query
	 * @throws QuartetException if the manager has no such cube
	 */
	protected IMultiVersionActivePivot findPivot(IDrillthroughQuery query) throws QuartetException {
		// The cube is looked up by the query's pivot id. An unknown id is reported as a
		// QuartetException, never returned as null.
		final IMultiVersionActivePivot mvPivot = activePivotManager.getActivePivots().get(query.getPivotId());
		if (mvPivot == null) {
			throw new QuartetException("Cannot find cube " + query.getPivotId());
		}
		return mvPivot;
	}

	@Override
	protected synchronized void restart(IAgent.State expectedState, IDrillthroughQuery previousQuery) throws QuartetException {
		// Only PAUSED and STARTED are valid targets. Any other state is refused before the stream
		// is unsubscribed.
		if (expectedState != IAgent.State.PAUSED && expectedState != IAgent.State.STARTED) {
			throw new QuartetException("activepivot-server", "EXC_UNEXP_STATE", new Object[] { expectedState });
		}
		// The stream leaves its current node before anything else. With a null query it stays
		// unsubscribed and nothing is published.
		notSynchUnsubscribe();
		if (query == null) {
			return;
		}
		pivot = findPivot(query);
		// The context values stay applied during both the subscription and the one-off
		// computation, and are restored afterwards in every case.
		final IContextSnapshot old = ServicesUtil.applyContextValues(pivot, query.getContextValues(), true);
		try {
			if (expectedState == IAgent.State.STARTED) {
				// The node publishes the rows it holds, then every change
				drillthroughStreamRegister.subscribe(this);
			} else {
				// Paused, the stream computes its rows once with peek false, rebuilding its own
				// state. The result is then published with that state's epoch.
				final DrillthroughResultDTO result = computeCurrentView(pivot, query, state, drillthroughStreamRegister, false);
				publishDrillthroughDTO(state.getEpoch(), result);
			}
		} finally {
			ServicesUtil.replaceContextValues(pivot, old);
		}
	}

	@Override
	protected void notSynchUnsubscribe() {
		// Without a register there is nothing to leave, so no unsubscribe call is made.
		if (drillthroughStreamRegister != null) {
			drillthroughStreamRegister.unsubscribe(this);
		}
	}

	@Override
	public void publishDrillthroughDTO(long epoch, DrillthroughResultDTO result) {
		// When data pushing is off, the event is still sent, but it carries no result.
		publish(new DrillthroughEvent(getId(), nextId(), epoch, queryId, streamProperties.getPushData() ? result : null));
	}

	@Override
	public void viewUpdated(long epoch, List<DrillthroughRowDTO> addedOrUpdatedRows, List<DrillthroughRowDTO> removedRows) {
		// When data pushing is off, an update event is still sent for each change, with both row
		// lists set to null.
		if (streamProperties.getPushData()) {
			publish(new DrillthroughUpdateEvent(getId(), nextId(), epoch, queryId, addedOrUpdatedRows, removedRows));
		} else {
			publish(new DrillthroughUpdateEvent(getId(), nextId(), epoch, queryId, null, null));
		}
	}

	@Override
	public String getContinuousQueryName() {
		// The placeholder text is returned both when no register is set and when no node owns this
		// stream.
		final IDrillthroughStreamNode node = drillthroughStreamRegister == null ? null : drillthroughStreamRegister.findOwningNode(this);
		if (node == null) {
			return "Continuous drillthrough query not registered";
		}
		return node.getContinuousQueryName();
	}
}
