package com.syvirel.tech.streaming;

import java.io.Serializable;
import java.util.Properties;

/**
 * Properties of a stream: its ids, the domain where it publishes, how it starts and publishes
 * its first view, whether it pushes its data and its custom properties.
 */
public interface IStreamProperties extends Serializable {

	/** The state a stream is in once created. */
	enum InitialState {
		/** The stream is started: it follows the updates of its query. */
		STARTED,
		/** The stream is paused: it publishes its view but does not follow the updates. */
		PAUSED
	}

	/**
	 * How the first view of a stream is computed, from the most asynchronous to the most
	 * synchronous.
	 */
	enum InitialPublicationMode {
		/** The first view is computed in the background. */
		ASYNC,
		/** The first view is computed once synchronously, then retried in the background. */
		SYNC,
		/** The first view is computed synchronously. */
		FULL_SYNC
	}

	/** @return the id of the stream */
	String getStreamId();

	/** @return the id of the query of the stream */
	String getQueryId();

	/** @return the domain where the stream publishes its events */
	String getDomain();

	/** @return the state of the stream once created */
	InitialState getInitialState();

	/** @return how the first view of the stream is published */
	InitialPublicationMode getInitialPublicationMode();

	/** @return true if the events carry the data, false if they only notify a change */
	boolean getPushData();

	/** @return the custom properties of the stream (may be null) */
	Properties getProperties();

	/** @return true if the stream fails when a part of its query cannot be resolved */
	boolean getStrictMode();
}
