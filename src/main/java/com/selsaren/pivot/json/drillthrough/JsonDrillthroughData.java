package com.selsaren.pivot.json.drillthrough;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.selsaren.pivot.json.JsonTabularData;
import com.selsaren.pivot.json.JsonTabularHeader;

import java.util.List;

/**
 * The JSON form of the result of a drillthrough: the epoch it comes from, its cube, the headers
 * of its columns and its rows.
 */
@JsonPropertyOrder({ "epoch", "cube", "headers", "rows" })
public class JsonDrillthroughData extends JsonTabularData {

	/** The epoch of the result */
	protected long epoch;

	/** The cube */
	protected String cube;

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
		// Headers and rows are fields of JsonTabularData. They are set directly here and held as
		// given, not copied.
		this.epoch = epoch;
		this.cube = cube;
		this.headers = headers;
		this.rows = rows;
	}

	// Primitive long, so it is 0 until set.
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

	@Override
	public String toString() {
		// Prints the fields in the same order as the JSON property order: epoch, cube, headers,
		// rows.
		return "JsonDrillthroughData [" + "epoch=" + epoch + ", " + "cube=" + cube + ", " + "headers=" + headers + ", " + "rows=" + rows + "]";
	}
}
