/*
 * Carries one drillthrough stream update: the rows added or updated and the rows removed, on top
 * of the stream id, event id, epoch and query id passed to the parent. writeExternal and
 * readExternal must stay in step. Each writes the parent fields first, then each list as an int
 * count followed by each row's own externalized form. A null list and an empty list both write a
 * count of 0. On reading, a count of 0 leaves the field unassigned, which is null after the empty
 * constructor.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.streaming.IDrillthroughUpdateEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Concrete implementation of the {@link IDrillthroughUpdateEvent}.
 */
public class DrillthroughUpdateEvent extends ActivePivotEvent implements IDrillthroughUpdateEvent {

	/** serialVersionUID */
	private static final long serialVersionUID = -787131345849533165L;

	/** Added rows.*/
	protected List<DrillthroughRowDTO> addedOrUpdated;

	/** Removed rows.*/
	protected List<DrillthroughRowDTO> removed;
	
	/** Empty constructor (for externalization) */
	public DrillthroughUpdateEvent() {}

	/**
	 * Constructor
	 * @param streamId stream id for the event
	 * @param id event id
	 * @param epoch epoch to which this update corresponds
	 * @param queryId query id
	 * @param addedOrUpdated rows added or updated
	 * @param removed rows removed
	 */
	public DrillthroughUpdateEvent(String streamId, long id, long epoch, String queryId,
			List<DrillthroughRowDTO> addedOrUpdated,
			List<DrillthroughRowDTO> removed) {
		super(streamId, id, epoch, queryId);
		// Both lists are stored as given, so either may be null.
		this.addedOrUpdated = addedOrUpdated;
		this.removed = removed;
	}

	@Override
	public List<DrillthroughRowDTO> getAddedOrUpdatedRows() {
		return addedOrUpdated;
	}
	
	public void setAddedOrUpdatedRows(List<DrillthroughRowDTO> addedOrUpdated) {
		this.addedOrUpdated = addedOrUpdated;
	}

	@Override
	public List<DrillthroughRowDTO> getRemovedRows() {
		return removed;
	}
	
	public void setRemovedRows(List<DrillthroughRowDTO> removed) {
		this.removed = removed;
	}

	@Override
	protected void appendToString(StringBuilder sb) {
		// Reports only the row counts, counting a null list as 0.
		sb.append(", addedRowCount=").append(addedOrUpdated != null ? addedOrUpdated.size() : 0).append(", ");
		sb.append("removed=").append(removed != null ? removed.size() : 0);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		// A null list is written as count 0, so the reader cannot tell it apart from an empty
		// list.
		int size = addedOrUpdated != null ? addedOrUpdated.size() : 0;
		out.writeInt(size);
		
		for (int i = 0; i < size; i++) {
			addedOrUpdated.get(i).writeExternal(out);
		}
		
		size = removed != null ? removed.size() : 0;
		out.writeInt(size);
		
		for (int i = 0; i < size; i++) {
			removed.get(i).writeExternal(out);
		}
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		// Reads in exactly the order writeExternal wrote. For counts 2 then 0, it builds a two-row
		// added list and leaves removed untouched.
		int size = in.readInt();
		if (size > 0) {
			addedOrUpdated = new ArrayList<>(size);
			
			for (int i = 0; i < size; i++) {
				// Each row is rebuilt with the empty constructor and then fills itself from the
				// stream.
				DrillthroughRowDTO update = new DrillthroughRowDTO();
				update.readExternal(in);
				addedOrUpdated.add(update);
			}
		}
		
		size = in.readInt();
		if (size > 0) {
			removed = new ArrayList<>(size);
			
			for (int i = 0; i < size; i++) {
				DrillthroughRowDTO removal = new DrillthroughRowDTO();
				removal.readExternal(in);
				removed.add(removal);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" ");
		sb.append(id);
		sb.append(" ");
		
		// Unlike appendToString, this prints every row. A null list's section is left out, while
		// an empty list prints only its header line.
		if (addedOrUpdated != null) {
			sb.append("added");
			sb.append("\n");
			for (DrillthroughRowDTO add : addedOrUpdated) {
				sb.append(add);
				sb.append("\n");
			}
		}
		if (removed != null) {
			sb.append("removed");
			sb.append("\n");
			for (DrillthroughRowDTO remove : removed) {
				sb.append(remove);
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
}
