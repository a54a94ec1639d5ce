package com.selsaren.pivot.json.export;

/**
 * Where an export was written.
 */
public class JsonExportInfo {

	/** The absolute path of the written file */
	protected String path;

	/** Constructor for serialization */
	public JsonExportInfo() {
	}

	/**
	 * @param path the absolute path of the written file
	 */
	public JsonExportInfo(String path) {
		// ExportRestService.writeFile passes the absolute form of the path it wrote.
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "JsonExportInfo [" + "path=" + path + "]";
	}
}
