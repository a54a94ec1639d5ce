package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.streaming.IActivePivotEvent;
import com.syvirel.tech.streaming.impl.StreamEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stream event for Active Pivot event classes including an EPOCH ID and a QUERY ID
 * 
 */
public class ActivePivotEvent extends StreamEvent implements IActivePivotEvent {
	/** serialVersionUID */
	private static final long serialVersionUID = 2444370206999084267L;

	/**
	 * The epoch id of the associated subscription
	 */
	protected long epoch;
	/**
	 * The broadcasting query id retrieved from the associated subscription identifier.
	 */
	protected String queryId;

	/**
	 * Constructor for serialization
	 */
	public ActivePivotEvent() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param streamId
	 * @param id
	 * @param epoch
	 * @param queryId
	 */
	public ActivePivotEvent(String streamId, long id, long epoch, String queryId) {
		// Epoch and query id are written after the parent fields, and readExternal must read them
		// back in the same order.
		super(streamId, id);
		this.epoch = epoch;
		this.queryId = queryId;
	}

	/**
	 * @return the epoch
	 */
	public long getEpoch() {
		return epoch;
	}

	/**
	 * @param epoch
	 *            the epoch to set
	 */
	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	/**
	 * @see com.syvirel.biz.pivot.streaming.IActivePivotEvent#getQueryId()
	 */
	@Override
	public String getQueryId() {
		return queryId;
	}

	/**
	 * @param queryId
	 *            the queryId to set
	 */
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	@Override
	protected void appendToString(StringBuilder b) {
		super.appendToString(b);
		b.append(", epoch=").append(epoch).append(", queryId=").append(queryId);
	}

	// IExternalizable

	/**
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeLong(epoch);
		// writeUTF throws NullPointerException on a null queryId, so an event built with a null
		// query id cannot be externalized.
		out.writeUTF(queryId);
	}

	/**
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		epoch = in.readLong();
		// Field order must match writeExternal exactly: parent fields, epoch, then query id.
		queryId = in.readUTF();
	}
}
