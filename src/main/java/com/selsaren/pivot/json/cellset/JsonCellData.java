package com.selsaren.pivot.json.cellset;

import java.util.List;

/**
 * The cells of an MDX result that changed in an epoch.
 */
public class JsonCellData {

	/** The epoch of the cells */
	protected long epoch;

	/** The cells */
	protected List<CellData> cells;

	/** Constructor for serialization */
	public JsonCellData() {
	}

	/**
	 * @param epoch the epoch of the cells
	 * @param cells the cells
	 */
	public JsonCellData(long epoch, List<CellData> cells) {
		this.epoch = epoch;
		this.cells = cells;
	}

	public long getEpoch() {
		return epoch;
	}

	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	/**
	 * These are only the cells that changed in the epoch, not the whole cell set.
	 */
	public List<CellData> getCells() {
		return cells;
	}

	public void setCells(List<CellData> cells) {
		this.cells = cells;
	}

	@Override
	public String toString() {
		return "JsonCellData [" + "epoch=" + epoch + ", " + "cells=" + cells + "]";
	}
}
