package com.selsaren.pivot.json.drillthrough;

import com.selsaren.pivot.json.JsonTabularHeader;

import java.util.List;

/**
 * The JSON form of the result of a drillthrough: the epoch it comes from, its cube, the headers
 * of its columns and its rows.
 */
public class JsonDrillthroughData {

	/** The epoch of the result */
	protected long epoch;

	/** The cube */
	protected String cube;

	/** The headers of the columns */
	protected List<JsonTabularHeader> headers;

	/** The rows */
	protected List<Object[]> rows;

	/** Constructor for serialization */
	public JsonDrillthroughData() {
	}

	/**
	 * @param epoch the epoch of the result
	 * @param cube the cube
	 * @param headers the headers of the columns
	 * @param rows the rows
	 */
	public JsonDrillthroughData(long epoch, String cube, List<JsonTabularHeader> headers, List<Object[]> rows) {
		this.epoch = epoch;
		this.cube = cube;
		this.headers = headers;
		this.rows = rows;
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

	public List<JsonTabularHeader> getHeaders() {
		return headers;
	}

	public void setHeaders(List<JsonTabularHeader> headers) {
		this.headers = headers;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public void setRows(List<Object[]> rows) {
		this.rows = rows;
	}

	@Override
	public String toString() {
		return "JsonDrillthroughData [" + "epoch=" + epoch + ", " + "cube=" + cube + ", " + "headers=" + headers + ", " + "rows=" + rows + "]";
	}
}
