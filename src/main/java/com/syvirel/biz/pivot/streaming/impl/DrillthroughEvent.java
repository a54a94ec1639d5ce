/*
 * Carries one drillthrough result as a streaming event, on top of the stream id, event id, epoch
 * and query id kept by the parent. The result may be null. Externalization writes a boolean
 * presence flag before it, so the reader knows whether to rebuild a DrillthroughResultDTO. The
 * headers, rows and estimated-row-count getters read straight through to the result. toString is
 * built from appendToString alone.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.streaming.IDrillthroughEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Simple DTO class representing a set of {@link IDrillthroughEvent}
 * 
 */
public class DrillthroughEvent extends ActivePivotEvent implements IDrillthroughEvent {
	/** serialVersionUID */
	private static final long serialVersionUID = 2271625326081768891L;

	/**
	 * Event body
	 */
	protected DrillthroughResultDTO result;

	/**
	 * Constructor for serialization
	 */
	public DrillthroughEvent() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param streamId
	 * @param id
	 * @param epoch
	 * @param queryId
	 * @param result
	 */
	public DrillthroughEvent(String streamId,
			long id,
			long epoch,
			String queryId,
			DrillthroughResultDTO result) {
		super(streamId, id, epoch, queryId);
		this.result = result;
	}

	/**
	 * @return the result
	 */
	public DrillthroughResultDTO getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(DrillthroughResultDTO result) {
		this.result = result;
	}

	@Override
	protected void appendToString(StringBuilder sb) {
		// Unlike the parent, this does not call super.appendToString. It writes only the inherited
		// event id and a summary of the result, for example the headers, rowCount=3 and the
		// estimated total row count.
		if (this.result != null) {
			sb.append(" ");
			sb.append(id);
			sb.append(" ");
			sb.append(", headers=").append(this.result.getHeaders()).append(", ");
			sb.append("rowCount=").append(
					this.result.getRows() != null ? this.result.getRows().size() : 0).append(", ");
			sb.append("estimatedTotalRowCount=").append(this.result.getEstimatedTotalRowCount());
		} else {
			sb.append(", no drillthrough result");
		}
	}

	// IExternalizable

	/*
	 * (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The flag must come right after the parent's fields and before the result bytes, in the
		// same order readExternal reads them. Otherwise the stream would be misaligned.
		if (result != null) {
			out.writeBoolean(true);
			result.writeExternal(out);
		} else {
			out.writeBoolean(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		boolean notNull = in.readBoolean();
		// When the flag is false, result is left untouched. On an instance made by the
		// serialization constructor, that means it stays null.
		if (notNull) {
			this.result = new DrillthroughResultDTO();
			this.result.readExternal(in);
		}
	}

	/**
	 * These three getters dereference result directly. Callers must make sure getResult() is
	 * non-null first, or a NullPointerException is thrown.
	 */
	public List<DrillthroughHeaderDTO> getHeaders() {
		return this.result.getHeaders();
	}

	public List<DrillthroughRowDTO> getRows() {
		return this.result.getRows();
	}

	public int getEstimatedTotalRowCount() {
		return this.result.getEstimatedTotalRowCount();
	}

	@Override
	public String toString() {
		// The text comes only from this class's appendToString. It starts with a space and the
		// event id, or with ", no drillthrough result" when there is no result.
		final StringBuilder sb = new StringBuilder();
		appendToString(sb);
		return sb.toString();
	}

}
