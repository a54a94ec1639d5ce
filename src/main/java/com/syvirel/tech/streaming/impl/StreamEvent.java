package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IStreamEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base implementation of a stream event: the id of its stream and its own id.
 */
public class StreamEvent implements IStreamEvent {

	/** serialVersionUID */
	private static final long serialVersionUID = -4010528633424858101L;

	/** The id of the stream that published the event */
	protected String streamId;

	/** The id of the event */
	protected long id;

	/** Constructor for serialization */
	public StreamEvent() {
	}

	/**
	 * @param streamId the id of the stream that publishes the event
	 * @param id the id of the event
	 */
	public StreamEvent(String streamId, long id) {
		this.streamId = streamId;
		this.id = id;
	}

	@Override
	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Appends the fields of the event to its description.
	 *
	 * @param sb the description being built
	 */
	protected void appendToString(StringBuilder sb) {
		// Subclasses append their own fields after these, each starting with ", ".
		sb.append("streamId=").append(streamId).append(", id=").append(id);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" [");
		appendToString(sb);
		return sb.append(']').toString();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF needs a non-null stream id whose encoded form fits in 65535 bytes. readExternal
		// reads the fields in this order.
		out.writeUTF(streamId);
		out.writeLong(id);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		streamId = in.readUTF();
		id = in.readLong();
	}
}
