package com.selsaren.pivot.json.query;

import java.util.Map;

/**
 * An MDX query with the context values it runs with.
 */
public class JsonMdxQuery {

	/** The MDX text */
	protected String mdx;

	/** The context values, by property */
	protected Map<String, String> context;

	/** Constructor for serialization */
	public JsonMdxQuery() {
	}

	/**
	 * @param mdx the MDX text
	 * @param context the context values, by property
	 */
	public JsonMdxQuery(String mdx, Map<String, String> context) {
		// The context map is kept as given, not copied.
		this.mdx = mdx;
		this.context = context;
	}

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public Map<String, String> getContext() {
		return context;
	}

	public void setContext(Map<String, String> context) {
		// A null context is kept as null.
		this.context = context;
	}

	@Override
	public String toString() {
		return "JsonMdxQuery [" + "mdx=" + mdx + ", " + "context=" + context + "]";
	}
}
