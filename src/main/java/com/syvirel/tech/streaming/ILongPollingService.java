package com.syvirel.tech.streaming;

import java.util.List;

/**
 * Long polling access to the events of the streams: a client opens a listener on a domain, then
 * polls it; a poll waits until events come or the time runs out.
 */
public interface ILongPollingService {

	/**
	 * Opens a listener on the events of a domain.
	 *
	 * @param domain the domain
	 * @return the id of the listener
	 */
	String openListener(String domain);

	/**
	 * Returns the events received by a listener since its last poll, waiting for some if there
	 * are none yet.
	 *
	 * @param listenerId the id of the listener
	 * @param timeout the longest time to wait, in milliseconds
	 * @return the events (empty if none came in time)
	 * @throws StreamingServiceException if there is no such listener
	 * @throws InterruptedException if the thread is interrupted while waiting
	 */
	List<IStreamEvent> poll(String listenerId, long timeout) throws StreamingServiceException, InterruptedException;

	/**
	 * Closes a listener.
	 *
	 * @param listenerId the id of the listener
	 * @return true if the listener existed
	 */
	boolean closeListener(String listenerId);
}
