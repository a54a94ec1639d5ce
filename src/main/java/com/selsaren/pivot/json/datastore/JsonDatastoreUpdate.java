package com.selsaren.pivot.json.datastore;

import java.util.List;
import java.util.Map;

/**
 * JSON update of a store, on a branch: rows to add (all fields, by field order), rows to update
 * (field index to value; the key fields select the record), keys of rows to remove (key fields,
 * by key order), and the epoch the branch is expected to be at.
 *
 */
public class JsonDatastoreUpdate {

	protected String branch;
	/**
	 * A Long, so it stays null when no expected epoch is given.
	 */
	protected Long expectedEpochId;
	/**
	 * Each array holds every field of the store, in the store's field order.
	 */
	protected List<Object[]> rowsToAdd;
	/**
	 * Map keys are field indexes held as strings. Key-field entries select the record and the
	 * other entries give the new values.
	 */
	protected List<Map<String, Object>> rowsToUpdate;
	/**
	 * Each array holds only the key fields, in the order of the store's key fields.
	 */
	protected List<Object[]> rowsToRemove;

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public Long getExpectedEpochId() {
		return expectedEpochId;
	}

	public void setExpectedEpochId(Long expectedEpochId) {
		this.expectedEpochId = expectedEpochId;
	}

	public List<Object[]> getRowsToAdd() {
		return rowsToAdd;
	}

	public void setRowsToAdd(List<Object[]> rowsToAdd) {
		this.rowsToAdd = rowsToAdd;
	}

	public List<Map<String, Object>> getRowsToUpdate() {
		return rowsToUpdate;
	}

	public void setRowsToUpdate(List<Map<String, Object>> rowsToUpdate) {
		this.rowsToUpdate = rowsToUpdate;
	}

	public List<Object[]> getRowsToRemove() {
		return rowsToRemove;
	}

	public void setRowsToRemove(List<Object[]> rowsToRemove) {
		this.rowsToRemove = rowsToRemove;
	}

}
