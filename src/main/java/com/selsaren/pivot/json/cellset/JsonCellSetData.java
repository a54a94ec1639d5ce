package com.selsaren.pivot.json.cellset;

import com.selsaren.pivot.json.discovery.DefaultMemberDiscovery;

import java.util.List;

/**
 * The JSON form of the result of an MDX query: the epoch it comes from, its cube, its axes,
 * its cells and the default members of the hierarchies on no axis.
 */
public class JsonCellSetData {

	/** The epoch of the result */
	protected long epoch;

	/** The cube of the result */
	protected String cube;

	/** The axes */
	protected List<AxisData> axes;

	/** The cells */
	protected List<CellData> cells;

	/** The default members */
	protected List<DefaultMemberDiscovery> defaultMembers;

	/** Constructor for serialization */
	public JsonCellSetData() {
	}

	/**
	 * @param epoch the epoch of the result
	 * @param cube the cube of the result
	 * @param axes the axes
	 * @param cells the cells
	 * @param defaultMembers the default members
	 */
	public JsonCellSetData(long epoch, String cube, List<AxisData> axes, List<CellData> cells, List<DefaultMemberDiscovery> defaultMembers) {
		// The epoch ties this result to the version it was computed from.
		this.epoch = epoch;
		this.cube = cube;
		this.axes = axes;
		this.cells = cells;
		this.defaultMembers = defaultMembers;
	}

	public long getEpoch() {
		return epoch;
	}

	public void setEpoch(long epoch) {
		this.epoch = epoch;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	public List<AxisData> getAxes() {
		return axes;
	}

	public void setAxes(List<AxisData> axes) {
		this.axes = axes;
	}

	public List<CellData> getCells() {
		return cells;
	}

	public void setCells(List<CellData> cells) {
		this.cells = cells;
	}

	/**
	 * These are the default members of the hierarchies on no axis. They are stored as given and
	 * may be null.
	 */
	public List<DefaultMemberDiscovery> getDefaultMembers() {
		return defaultMembers;
	}

	public void setDefaultMembers(List<DefaultMemberDiscovery> defaultMembers) {
		this.defaultMembers = defaultMembers;
	}

	@Override
	public String toString() {
		return "JsonCellSetData [" + "epoch=" + epoch + ", " + "cube=" + cube + ", " + "axes=" + axes + ", " + "cells=" + cells + ", " + "defaultMembers=" + defaultMembers + "]";
	}
}
