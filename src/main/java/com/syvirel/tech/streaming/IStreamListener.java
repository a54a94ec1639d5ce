package com.syvirel.tech.streaming;

import java.io.Serializable;
import java.util.List;

/**
 * Listener of the events that streams publish in a domain.
 */
public interface IStreamListener extends Serializable {

	/**
	 * Called when events are published in a domain this listener listens to.
	 *
	 * @param domain the domain of the events
	 * @param events the published events, in the order of their publication
	 */
	void onEvent(String domain, List<IStreamEvent> events);
}
