package com.syvirel.tech.streaming;

import java.util.List;

/**
 * Hands the events that streams publish to the listeners of their domain.
 */
public interface IStreamPublisher {

	/**
	 * Publishes events to the listeners of a domain.
	 *
	 * @param domain the domain of the events
	 * @param events the events to publish
	 */
	void publish(String domain, List<IStreamEvent> events);

	/**
	 * Adds a listener of the events of a domain.
	 *
	 * @param domain the domain
	 * @param listener the listener
	 */
	void addListener(String domain, IStreamListener listener);

	/**
	 * Removes a listener of the events of a domain.
	 *
	 * @param domain the domain
	 * @param listener the listener
	 * @return true if the listener was listening to the domain
	 */
	boolean removeListener(String domain, IStreamListener listener);
}
