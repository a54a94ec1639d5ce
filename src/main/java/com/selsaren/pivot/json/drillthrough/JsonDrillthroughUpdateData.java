package com.selsaren.pivot.json.drillthrough;

import java.util.List;
import java.util.Map;

/**
 * The rows of a drillthrough that changed in an epoch: the added or updated rows by ordinal,
 * and the ordinals of the removed rows.
 */
public class JsonDrillthroughUpdateData {

	/** The epoch of the change */
	protected long epoch;

	/** The added or updated rows, by ordinal */
	protected Map<Integer, Object[]> addedOrUpdatedRows;

	/** The ordinals of the removed rows */
	protected List<Integer> removedRows;

	/** Constructor for serialization */
	public JsonDrillthroughUpdateData() {
	}

	/**
	 * Returns the epoch as set, or 0 when it was never set.
	 */
	public long getEpoch() {
		return epoch;
	}

	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	/**
	 * Returns the held map itself, so a change made through it changes this update.
	 */
	public Map<Integer, Object[]> getAddedOrUpdatedRows() {
		return addedOrUpdatedRows;
	}

	public void setAddedOrUpdatedRows(Map<Integer, Object[]> addedOrUpdatedRows) {
		this.addedOrUpdatedRows = addedOrUpdatedRows;
	}

	/**
	 * Returns the held list itself, or null when it was never set.
	 */
	public List<Integer> getRemovedRows() {
		return removedRows;
	}

	public void setRemovedRows(List<Integer> removedRows) {
		this.removedRows = removedRows;
	}

	@Override
	public String toString() {
		// Map.toString shows each Object[] row by its array identity, not by its values.
		return "JsonDrillthroughUpdateData [" + "epoch=" + epoch + ", " + "addedOrUpdatedRows=" + addedOrUpdatedRows + ", " + "removedRows=" + removedRows + "]";
	}
}
