package com.syvirel.tech.streaming.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Event telling the listeners of a stream that the stream failed: the message and the stack
 * trace of the failure.
 */
public class FailureEvent extends StreamEvent {

	/** serialVersionUID */
	private static final long serialVersionUID = 2740914305937342541L;

	/** The message of the failure */
	protected String message;

	/** The stack trace of the failure */
	protected String stackTrace;

	/** Constructor for serialization */
	public FailureEvent() {
	}

	/**
	 * @param streamId the id of the failed stream
	 * @param id the id of the event
	 * @param message the message of the failure
	 * @param stackTrace the stack trace of the failure
	 */
	public FailureEvent(String streamId, long id, String message, String stackTrace) {
		super(streamId, id);
		this.message = message;
		this.stackTrace = stackTrace;
	}

	/**
	 * Creates the failure event of a throwable.
	 *
	 * @param streamId the id of the failed stream
	 * @param id the id of the event
	 * @param throwable the failure
	 * @return the event
	 */
	public static FailureEvent createFromThrowable(String streamId, long id, Throwable throwable) {
		final StringWriter trace = new StringWriter();
		try (PrintWriter writer = new PrintWriter(trace)) {
			// printStackTrace also writes the causes, so the trace carries the whole chain.
			// Closing the writer does not affect the StringWriter it wraps.
			throwable.printStackTrace(writer);
		}
		// The message is null for throwables created without one.
		return new FailureEvent(streamId, id, throwable.getMessage(), trace.toString());
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	@Override
	protected void appendToString(StringBuilder sb) {
		super.appendToString(sb);
		sb.append(", message=").append(message);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The fields of the superclass come first and readExternal must read them in this same
		// order. writeObject lets a null message or trace through.
		super.writeExternal(out);
		out.writeObject(message);
		out.writeObject(stackTrace);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		message = (String) in.readObject();
		stackTrace = (String) in.readObject();
	}
}
