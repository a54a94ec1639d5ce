package com.selsaren.pivot.json;

import java.util.List;

/**
 * Tabular data: the headers of its columns and its rows.
 */
public class JsonTabularData {

	/** The headers of the columns */
	protected List<JsonTabularHeader> headers;

	/** The rows */
	protected List<Object[]> rows;

	/** Constructor for serialization */
	public JsonTabularData() {
	}

	public List<JsonTabularHeader> getHeaders() {
		return headers;
	}

	public void setHeaders(List<JsonTabularHeader> headers) {
		this.headers = headers;
	}

	/**
	 * The rows are stored as given. Nothing checks that a row's length matches the number of
	 * headers.
	 */
	public List<Object[]> getRows() {
		return rows;
	}

	public void setRows(List<Object[]> rows) {
		this.rows = rows;
	}

	@Override
	public String toString() {
		return "JsonTabularData [" + "headers=" + headers + ", " + "rows=" + rows + "]";
	}
}
