package com.syvirel.tech.streaming;

import java.io.Externalizable;

/**
 * An event published by a stream to the listeners of its domain.
 */
public interface IStreamEvent extends Externalizable {

	/**
	 * @return the id of the stream that published this event
	 */
	String getStreamId();

	/**
	 * @return the id of this event, increasing within its stream
	 */
	long getId();

	/**
	 * @param id the id of this event
	 */
	void setId(long id);
}
