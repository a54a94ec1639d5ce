package com.selsaren.pivot.json.export;

import com.selsaren.pivot.json.query.JsonMdxQuery;

/**
 * An export request: the MDX query, the separator of the values and the path of the file to
 * write (relative to the export folder).
 */
public class JsonMdxQueryExport {

	/** The query */
	protected JsonMdxQuery jsonMdxQuery;

	/** The separator of the values */
	protected char separator;

	/** The path of the file */
	protected String path;

	/** Constructor for serialization */
	public JsonMdxQueryExport() {
	}

	/**
	 * @param jsonMdxQuery the query
	 * @param separator the separator of the values
	 * @param path the path of the file
	 */
	public JsonMdxQueryExport(JsonMdxQuery jsonMdxQuery, char separator, String path) {
		// A null path makes ExportRestService name the file from the current time.
		this.jsonMdxQuery = jsonMdxQuery;
		// With the serialization constructor the separator stays '\0' until set.
		this.separator = separator;
		// The path is resolved under the export folder and must stay inside it.
		this.path = path;
	}

	public JsonMdxQuery getJsonMdxQuery() {
		return jsonMdxQuery;
	}

	public void setJsonMdxQuery(JsonMdxQuery jsonMdxQuery) {
		this.jsonMdxQuery = jsonMdxQuery;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "JsonMdxQueryExport [" + "jsonMdxQuery=" + jsonMdxQuery + ", " + "separator=" + separator + ", " + "path=" + path + "]";
	}
}
