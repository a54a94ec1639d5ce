package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.logging.MessagesServer;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.streaming.ICellEvent;
import com.syvirel.biz.pivot.streaming.ICellSetEvent;
import com.syvirel.biz.pivot.streaming.IMdxStream;
import com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of {@link IMdxStream} publishing cell events and cell set events to the
 * stream's subscriptions.
 */
public abstract class AMdxStream extends AActivePivotStream<IMDXQuery> implements IMdxStream {
	private static final long serialVersionUID = 8137951633546565714L;

	/** Logger */
	private static Logger logger = MessagesServer.getLogger(AMdxStream.class);

	/**
	 * Constructor
	 * 
	 * @param query
	 *            the MDX query
	 * @param streamProperties
	 *            the stream properties
	 * @param publisher
	 *            publisher for the listener mechanism
	 */
	public AMdxStream(
		IMDXQuery query,
		IStreamProperties streamProperties,
		IStreamPublisher publisher
	) {
		super(query, streamProperties, publisher);
	}

	/**
	 * This implementation will resolve a possible query id associated to the stream id identifier of
	 * the subscription to publish the event.
	 * 
	 * @see com.syvirel.biz.pivot.streaming.IMdxStream#viewUpdated(com.selsaren.multiversion.IEpoch,
	 *      com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier, java.util.List, java.util.List)
	 */
	@Override
	public void viewUpdated(
		IEpoch epoch,
		IMdxStreamIdentifier mdxNodeIdentifier,
		List<CellDTO> updatedCells,
		List<String> cellProps
	) {
		// A null query id means the node is not this stream's, so the update is dropped silently.
		String queryId = getQueryIdToPublishEventFromNode(mdxNodeIdentifier);
		if (queryId != null) {
			viewUpdated(epoch, queryId, updatedCells, cellProps);
		}
	}

	/**
	 * Returns the query id to use for the publication of the event: the query id of this stream,
	 * but only if the provided identifier is the same as the one of this stream, null otherwise.
	 */
	protected String getQueryIdToPublishEventFromNode(IMdxStreamIdentifier mdxNodeIdentifier) {
		// Read the fields once into local variables before using them
		IStreamIdentifier identifier = this.identifier;
		// Both fields are read once so the identifier check and the returned id come from the same
		// snapshot even if they are reassigned meanwhile.
		String queryId = this.queryId;
		// The cast assumes this stream's identifier is always an IMdxStreamIdentifier; any other
		// type throws ClassCastException here.
		if (hasSameIdentifier((IMdxStreamIdentifier) identifier, mdxNodeIdentifier))
			return queryId;
		else
			return null;
	}

	/**
	 * Publishes a {@link CellEvent} containing the updated cells to the stream's subscriptions.
	 *
	 * @param epoch
	 *            Identifier of the epoch associated with this event
	 * @param updatedCells
	 *            List of cells in the current viewport that were updated
	 * @param cellProps
	 *            The properties of each cell
	 */
	protected void viewUpdated(IEpoch epoch, List<CellDTO> updatedCells, List<String> cellProps) {
		viewUpdated(epoch, queryId, updatedCells, cellProps);
	}

	/**
	 * Publishes a {@link CellEvent} containing the updated cells to the stream's subscriptions.
	 * The cells are only sent if the stream pushes data.
	 *
	 * @param epoch
	 *            Identifier of the epoch associated with this event
	 * @param queryId
	 *            Query id of the event
	 * @param updatedCells
	 *            List of cells in the current viewport that were updated
	 * @param cellProps
	 *            The properties of each cell
	 */
	protected void viewUpdated(IEpoch epoch, String queryId, List<CellDTO> updatedCells, List<String> cellProps) {

		ICellEvent cellEvent = null;

		// Without push data the event is still sent, with null cells, so subscribers learn an
		// update happened and which properties apply.
		if (streamProperties.getPushData() == false) {
			cellEvent = new CellEvent(getId(), nextId(), epoch.getId(), queryId, null, cellProps);
		} else {
			cellEvent = new CellEvent(getId(), nextId(), epoch.getId(), queryId, updatedCells, cellProps);
		}

		// Publishing goes through safePublish so a failing publisher never throws back into the
		// caller that produced the update.
		safePublish(cellEvent);
	}

	/**
	 * This implementation will resolve a possible query id associated to the stream id identifier of
	 * the subscription to publish the event.
	 * 
	 * @see com.syvirel.biz.pivot.streaming.IMdxStream#publishCellSetDTO(com.selsaren.multiversion.IEpoch,
	 *      com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier,
	 *      com.syvirel.biz.pivot.dto.CellSetDTO).
	 */
	@Override
	public void publishCellSetDTO(IEpoch epoch, IMdxStreamIdentifier mdxNodeIdentifier, CellSetDTO streamEvent) {
		// The pivot id is taken from the node's continuously queryable object, so the identifier
		// must return a non-null one.
		String queryId = getQueryIdToPublishEventFromNode(mdxNodeIdentifier);
		if (queryId != null) {
			publishCellSetDTO(epoch, queryId, streamEvent, mdxNodeIdentifier
					.getContinuouslyQueryable()
					.getId());
		}
	}

	/**
	 * Publishes a {@link CellSetEvent} containing the provided {@link CellSetDTO} to the stream's
	 * subscriptions.
	 * 
	 * @param epoch
	 *            Identifier of the epoch associated with this event
	 * @param cellSetDTO
	 *            DTO representation of the cell set
	 * @param pivotId
	 *            identifier of the pivot the cell set comes from
	 */
	protected void publishCellSetDTO(IEpoch epoch, CellSetDTO cellSetDTO, String pivotId) {
		publishCellSetDTO(epoch, queryId, cellSetDTO, pivotId);
	}

	/**
	 * Publishes a {@link CellSetEvent} containing the provided {@link CellSetDTO} to the stream's
	 * subscriptions. The cell set is only sent if the stream pushes data and has a query.
	 * 
	 * @param epoch
	 *            Identifier of the epoch associated with this event
	 * @param queryId
	 *            Query id of the event
	 * @param cellSetDTO
	 *            DTO representation of the cell set
	 * @param pivotId
	 *            identifier of the pivot the cell set comes from
	 */
	protected void publishCellSetDTO(IEpoch epoch, String queryId, CellSetDTO cellSetDTO, String pivotId) {

		ICellSetEvent cellSetEvent = null;

		// The DTO is sent only when data is pushed and a query exists; otherwise a CellSetEvent
		// with a null cell set still notifies subscribers.
		if (streamProperties.getPushData() && query != null) {
			cellSetEvent = new CellSetEvent(getId(), nextId(), epoch.getId(), queryId, pivotId, cellSetDTO);
		} else {
			cellSetEvent = new CellSetEvent(getId(), nextId(), epoch.getId(), queryId, pivotId, null);
		}

		safePublish(cellSetEvent);
	}

	/**
	 * Compares two stream identifiers.
	 * 
	 * @param identifier1 current stream
	 * @param identifier2 stream to use for the event
	 * @return true if identifier1 and identifier2 are compatible
	 */
	protected abstract boolean hasSameIdentifier(
		IMdxStreamIdentifier identifier1,
		IMdxStreamIdentifier identifier2
	);

	/**
	 * Publishes the event without throwing an exception: on failure, the error is logged and a
	 * failure event is published instead.
	 *
	 * @param streamEvent
	 */
	protected void safePublish(IStreamEvent streamEvent) {
		// Any exception from publish is caught, logged and turned into a failure event, so the
		// caller never sees it.
		try {
			publish(streamEvent);
		} catch (Exception e) {
			String exceptionMessage = MessageUtil
					.formMessage("activepivot-server", "EXC_STREAM_PUB", new Object[] { this });
			logger.log(Level.WARNING, exceptionMessage, e);
			// If publishing the failure also fails, publishFailure only logs it, so this path
			// cannot throw either.
			publishFailure(new QuartetException(exceptionMessage, e));
		}
	}

	/**
	 * @see IStream#publishFailure(java.lang.Throwable)
	 */
	@Override
	public void publishFailure(Throwable exception) {
		try {
			// Failures inside the failure publication are swallowed after logging to avoid
			// recursive failure events.
			publish(convertExceptionInFailureEvent(getId(), exception));
		} catch (Exception e) {
			logger.log(Level.WARNING, "EXC_PUB_FAIL_MSG", e);
		}
	}

}
