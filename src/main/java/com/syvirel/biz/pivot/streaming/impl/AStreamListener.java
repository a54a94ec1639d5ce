package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.streaming.IActivePivotEvent;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream listener that checks the stream identifier of events to rebroadcasts it only to the interested streams
 * 
 */
public abstract class AStreamListener implements IStreamListener {
	private static final long serialVersionUID = 1L;

	/** Id of the stream */
	protected final String streamId;
	/** Id of the query of the stream */
	protected final String queryId;

	/**
	 * Constructor
	 * 
	 * @param streamId
	 * @param queryId
	 */
	public AStreamListener(String streamId, String queryId) {
		this.streamId = streamId;
		this.queryId = queryId;
	}

	/**
	 * Processes the event and check the stream identifier before calling {@link #doPublishEvent(String, IStreamEvent)}
	 * method to rebroadcast the event to the stream
	 * 
	 * @see com.syvirel.tech.streaming.IStreamListener#onEvent(java.lang.String, java.util.List)
	 */
	@Override
	public void onEvent(String domain, List<IStreamEvent> events) {
		Logger logger = getLogger();
		// An empty list is a no-op; a null list would throw here.
		if (!events.isEmpty()) {
			// Check the events one by one
			for (IStreamEvent event : events) {
				String eventStreamId = event.getStreamId();
				// getStreamId must not be null, or equals throws; events for other streams are
				// only logged at INFO.
				if (eventStreamId.equals(streamId)) {
					// Stream ok, now checking further for IActivePivotEvent
					if (event instanceof IActivePivotEvent) {
						String eventQueryId = ((IActivePivotEvent) event).getQueryId();
						// A null event query id means the event is meant for every query of the
						// stream, so it always passes.
						if (eventQueryId == null || queryId.equals(eventQueryId)) {
							// Good, now add the event
							// to the subscription queue
							doPublishEvent(domain, event);
						} else if (logger.isLoggable(Level.FINE)) {
							logger.fine("Received event with stream id " + eventStreamId + " for query id " + eventQueryId + " in listener for query id " + queryId);
						}
					} else {
						// Other kinds of events are published to the stream
						doPublishEvent(domain, event);
					}
				} else if (logger.isLoggable(Level.INFO)) {
					// Events for another stream are not published to this one.
					logger.info("Received event with stream id " + eventStreamId + " in listener for stream id " + streamId);;
				}
			}
		}
	}

	/**
	 * Actual publication of the event to the stream
	 * 
	 * @param eventDomain
	 * @param event
	 */
	protected abstract void doPublishEvent(String eventDomain, IStreamEvent event);

	/**
	 * @return the logger used for this listener
	 */
	protected abstract Logger getLogger();

}
